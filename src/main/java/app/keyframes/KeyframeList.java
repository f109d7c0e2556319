/*
 * Base for keyframe-backed animatable values: it stores the list it is given, returns it from
 * getKeyframes(), and decides whether it is static from the list's length and first entry, while
 * subclasses supply createAnimation().
 */
package app.keyframes;

import com.airbnb.lottie.model.animatable.AnimatableValue;
import com.airbnb.lottie.value.Keyframe;

import java.util.Arrays;
import java.util.List;

public abstract class KeyframeList implements AnimatableValue {
    public final List keyframes;

    public KeyframeList(List list) {
        this.keyframes = list;
    }

    @Override
    public List getKeyframes() {
        return this.keyframes;
    }

    @Override
    public boolean isStatic() {
        // An empty list counts as static, and so does a single static keyframe.
        return this.keyframes.isEmpty() || (this.keyframes.size() == 1 && ((Keyframe) this.keyframes.get(0)).isStatic());
    }

    /**
     * Gives an empty string for an empty list, otherwise "values=" followed by the keyframes
     * printed as an array.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (!this.keyframes.isEmpty()) {
            sb.append("values=");
            sb.append(Arrays.toString(this.keyframes.toArray()));
        }
        return sb.toString();
    }
}
