/*
 * Animates a point from two separate float values, one for x and one for y, by combining their own
 * animations into a SplitDimensionPathKeyframeAnimation.
 */
package app.keyframes;

import com.airbnb.lottie.animation.keyframe.BaseKeyframeAnimation;
import com.airbnb.lottie.animation.keyframe.SplitDimensionPathKeyframeAnimation;
import com.airbnb.lottie.model.animatable.AnimatableFloatValue;
import com.airbnb.lottie.model.animatable.AnimatableValue;

import java.util.List;

public class SplitDimensionKeyframes implements AnimatableValue {
    public final AnimatableFloatValue xPath;
    public final AnimatableFloatValue yPath;

    public SplitDimensionKeyframes(AnimatableFloatValue xPath, AnimatableFloatValue yPath) {
        this.xPath = xPath;
        this.yPath = yPath;
    }

    @Override
    public BaseKeyframeAnimation createAnimation() {
        return new SplitDimensionPathKeyframeAnimation(this.xPath.createAnimation(), this.yPath.createAnimation());
    }

    @Override
    public List getKeyframes() {
        // There is no single keyframe list to return; keyframes can only be reached through xPath
        // and yPath.
        throw new UnsupportedOperationException("Cannot call getKeyframes on AnimatableSplitDimensionPathValue.");
    }

    @Override
    public boolean isStatic() {
        // Static only if both axes are static; one moving axis makes the whole point animated.
        return this.xPath.isStatic() && this.yPath.isStatic();
    }
}
