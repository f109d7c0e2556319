package app.keyframes;

import G0.I_2;

import J0.p_2;

import M0.b_2;
import M0.d_2;
import M0.g_2;
import M0.m_2;

/**
 * Holds the animatable parts of a transform. The no-argument constructor leaves every part null,
 * so getters can return null.
 */
public class AnimatableTransform implements N0.c_2 {
    public final b_2 anchor;
    public final SingleKeyframeList pathKeyframes;
    public final m_2 keyframes;
    /**
     * Starts false. Inside this class, only setDirty changes it.
     */
    public boolean dirty = false;

    public final b_2 position;

    public final d_2 rotation;

    public final b_2 opacity;

    public final b_2 scale;

    public final b_2 skew;

    public final g_2 shape;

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
     * Parameter order differs from field order. Several arguments share type b_2, so the compiler
     * won't catch swapped positions.
     */
    public AnimatableTransform(SingleKeyframeList pathKeyframes, m_2 keyframes, g_2 shape, b_2 anchor, d_2 rotation, b_2 skew, b_2 position, b_2 opacity, b_2 scale) {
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
    public I0.c_2 a(I_2 host, G0.j_2 composition, O0.b_2 layer) {
        // Always returns null. createLayer() is the way to get a p_2 built from this transform.
        return null;
    }

    public p_2 createLayer() {
        return new p_2(this);
    }

    public SingleKeyframeList getPathKeyframes() {
        return this.pathKeyframes;
    }

    public b_2 getPosition() {
        return this.position;
    }

    public d_2 getRotation() {
        return this.rotation;
    }

    public m_2 getKeyframes() {
        return this.keyframes;
    }

    public b_2 getAnchor() {
        return this.anchor;
    }

    public g_2 getShape() {
        return this.shape;
    }

    public b_2 getOpacity() {
        return this.opacity;
    }

    public b_2 getSkew() {
        return this.skew;
    }

    public b_2 getScale() {
        return this.scale;
    }

    public boolean isDirty() {
        return this.dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }
}
