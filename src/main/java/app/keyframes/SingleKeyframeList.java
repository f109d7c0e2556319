/*
 * Point keyframe list, used by AnimatableTransform for its anchor point, whose animation kind
 * depends on the first keyframe: a static first keyframe gives a PointKeyframeAnimation, otherwise
 * a PathKeyframeAnimation.
 */
package app.keyframes;

import com.airbnb.lottie.animation.keyframe.BaseKeyframeAnimation;
import com.airbnb.lottie.animation.keyframe.PathKeyframeAnimation;
import com.airbnb.lottie.animation.keyframe.PointKeyframeAnimation;
import com.airbnb.lottie.model.animatable.AnimatableValue;
import com.airbnb.lottie.value.Keyframe;

import java.util.List;

public class SingleKeyframeList implements AnimatableValue {
    public final List keyframes;

    public SingleKeyframeList(List list) {
        this.keyframes = list;
    }

    @Override
    public BaseKeyframeAnimation createAnimation() {
        // Needs at least one keyframe; an empty list throws here, while isStatic() just returns
        // false for it.
        if (((Keyframe) this.keyframes.get(0)).isStatic()) {
            return new PointKeyframeAnimation(this.keyframes);
        }
        return new PathKeyframeAnimation(this.keyframes);
    }

    @Override
    public List getKeyframes() {
        return this.keyframes;
    }

    @Override
    public boolean isStatic() {
        return this.keyframes.size() == 1 && ((Keyframe) this.keyframes.get(0)).isStatic();
    }
}
