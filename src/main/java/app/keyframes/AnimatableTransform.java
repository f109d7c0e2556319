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

/**
 * Holds the animatable parts of a transform. The no-argument constructor leaves every part null,
 * so getters can return null.
 */
public class AnimatableTransform implements ContentModel {
    public final AnimatableFloatValue anchor;
    public final SingleKeyframeList pathKeyframes;
    public final AnimatableValue keyframes;
    /**
     * Starts false. Inside this class, only setDirty changes it.
     */
    public boolean dirty = false;

    public final AnimatableFloatValue position;

    public final AnimatableIntegerValue rotation;

    public final AnimatableFloatValue opacity;

    public final AnimatableFloatValue scale;

    public final AnimatableFloatValue skew;

    public final AnimatableScaleValue shape;

    public AnimatableTransform() {
        this.anchor = null;
        this.pathKeyframes = null;
        this.shape = null;
        this.position = null;
        this.rotation = null;
        this.keyframes = null;
        this.opacity = null;
        this.scale = null;
        this.skew = null;
    }

    /**
     * Parameter order differs from field order. Several arguments share type AnimatableFloatValue, so the compiler
     * won't catch swapped positions.
     */
    public AnimatableTransform(SingleKeyframeList pathKeyframes, AnimatableValue keyframes, AnimatableScaleValue shape, AnimatableFloatValue anchor, AnimatableIntegerValue rotation, AnimatableFloatValue skew, AnimatableFloatValue position, AnimatableFloatValue opacity, AnimatableFloatValue scale) {
        this.anchor = anchor;
        this.pathKeyframes = pathKeyframes;
        this.shape = shape;
        this.position = position;
        this.rotation = rotation;
        this.keyframes = keyframes;
        this.opacity = opacity;
        this.scale = scale;
        this.skew = skew;
    }

    @Override
    public Content toContent(LottieDrawable host, LottieComposition composition, BaseLayer layer) {
        // Always returns null. createLayer() is the way to get a transform animation built from this transform.
        return null;
    }

    public TransformKeyframeAnimation createLayer() {
        // Lottie's transform takes the same parts in the same order as this constructor.
        com.airbnb.lottie.model.animatable.AnimatableTransform transform = new com.airbnb.lottie.model.animatable.AnimatableTransform(
                pathKeyframes == null ? null : new AnimatablePathValue(pathKeyframes.keyframes),
                keyframes, shape, anchor, rotation, skew, position, opacity, scale);
        transform.setAutoOrient(dirty);
        return new TransformKeyframeAnimation(transform);
    }

    public SingleKeyframeList getPathKeyframes() {
        return this.pathKeyframes;
    }

    public AnimatableFloatValue getPosition() {
        return this.position;
    }

    public AnimatableIntegerValue getRotation() {
        return this.rotation;
    }

    public AnimatableValue getKeyframes() {
        return this.keyframes;
    }

    public AnimatableFloatValue getAnchor() {
        return this.anchor;
    }

    public AnimatableScaleValue getShape() {
        return this.shape;
    }

    public AnimatableFloatValue getOpacity() {
        return this.opacity;
    }

    public AnimatableFloatValue getSkew() {
        return this.skew;
    }

    public AnimatableFloatValue getScale() {
        return this.scale;
    }

    public boolean isDirty() {
        return this.dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }
}
