/*
 * Holds the parts of a layer transform (anchor point, position, scale, rotation, opacity, start
 * and end opacity, skew, skew angle and an auto-orient flag) and turns them into a Lottie
 * transform animation. The parts are fixed at construction, and only autoOrient can change later.
 * createAnimation() copies them into Lottie's own AnimatableTransform, rebuilding the anchor point
 * list as a path value, and wraps that in a TransformKeyframeAnimation. Any part may be null, and
 * the no-argument constructor leaves all of them null.
 */
package app.keyframes;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieDrawable;
import com.airbnb.lottie.animation.content.Content;
import com.airbnb.lottie.animation.keyframe.TransformKeyframeAnimation;
import com.airbnb.lottie.model.animatable.AnimatableFloatValue;
import com.airbnb.lottie.model.animatable.AnimatableIntegerValue;
import com.airbnb.lottie.model.animatable.AnimatablePathValue;
import com.airbnb.lottie.model.animatable.AnimatableScaleValue;
import com.airbnb.lottie.model.animatable.AnimatableValue;
import com.airbnb.lottie.model.content.ContentModel;
import com.airbnb.lottie.model.layer.BaseLayer;

public class AnimatableTransform implements ContentModel {
    public final AnimatableFloatValue rotation;
    /**
     * Kept as a keyframe list here; createAnimation() rebuilds it as an AnimatablePathValue over
     * the same keyframes, which is the type Lottie's transform takes.
     */
    public final SingleKeyframeList anchorPoint;
    /**
     * Typed as the general AnimatableValue, so it can hold a SplitDimensionKeyframes with separate
     * x and y values as well as a single keyframe list.
     */
    public final AnimatableValue position;
    /**
     * Starts false. Inside this class, only setAutoOrient changes it.
     */
    public boolean autoOrient = false;

    public final AnimatableFloatValue endOpacity;

    public final AnimatableIntegerValue opacity;

    public final AnimatableFloatValue skew;

    public final AnimatableFloatValue skewAngle;

    public final AnimatableFloatValue startOpacity;

    public final AnimatableScaleValue scale;

    /**
     * An empty transform: every part is null, and createAnimation() passes those nulls straight
     * through.
     */
    public AnimatableTransform() {
        this.rotation = null;
        this.anchorPoint = null;
        this.scale = null;
        this.endOpacity = null;
        this.opacity = null;
        this.position = null;
        this.skew = null;
        this.skewAngle = null;
        this.startOpacity = null;
    }

    /**
     * Parameter order differs from field order. Several arguments share type AnimatableFloatValue, so the compiler
     * won't catch swapped positions.
     */
    public AnimatableTransform(SingleKeyframeList anchorPoint, AnimatableValue position, AnimatableScaleValue scale, AnimatableFloatValue rotation, AnimatableIntegerValue opacity, AnimatableFloatValue startOpacity, AnimatableFloatValue endOpacity, AnimatableFloatValue skew, AnimatableFloatValue skewAngle) {
        this.rotation = rotation;
        this.anchorPoint = anchorPoint;
        this.scale = scale;
        this.endOpacity = endOpacity;
        this.opacity = opacity;
        this.position = position;
        this.skew = skew;
        this.skewAngle = skewAngle;
        this.startOpacity = startOpacity;
    }

    @Override
    public Content toContent(LottieDrawable host, LottieComposition composition, BaseLayer layer) {
        // Always returns null. createAnimation() is the way to get a transform animation built from this transform.
        return null;
    }

    /**
     * Builds new objects on each call, so two calls give two independent animations over the same
     * keyframe lists.
     */
    public TransformKeyframeAnimation createAnimation() {
        // Lottie's transform takes the same parts in the same order as this constructor.
        com.airbnb.lottie.model.animatable.AnimatableTransform transform = new com.airbnb.lottie.model.animatable.AnimatableTransform(
                anchorPoint == null ? null : new AnimatablePathValue(anchorPoint.keyframes),
                position, scale, rotation, opacity, startOpacity, endOpacity, skew, skewAngle);
        // The flag is copied at call time, so setting autoOrient afterwards doesn't change an
        // animation already created.
        transform.setAutoOrient(autoOrient);
        return new TransformKeyframeAnimation(transform);
    }

    public SingleKeyframeList getAnchorPoint() {
        return this.anchorPoint;
    }

    public AnimatableFloatValue getEndOpacity() {
        return this.endOpacity;
    }

    public AnimatableIntegerValue getOpacity() {
        return this.opacity;
    }

    public AnimatableValue getPosition() {
        return this.position;
    }

    public AnimatableFloatValue getRotation() {
        return this.rotation;
    }

    public AnimatableScaleValue getScale() {
        return this.scale;
    }

    public AnimatableFloatValue getSkew() {
        return this.skew;
    }

    public AnimatableFloatValue getStartOpacity() {
        return this.startOpacity;
    }

    public AnimatableFloatValue getSkewAngle() {
        return this.skewAngle;
    }

    public boolean isAutoOrient() {
        return this.autoOrient;
    }

    public void setAutoOrient(boolean autoOrient) {
        this.autoOrient = autoOrient;
    }
}
