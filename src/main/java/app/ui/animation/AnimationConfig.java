/*
 * Resolves motion values from the view's theme once, at construction: a progress interpolator and
 * three durations, each falling back to a built-in value when the theme doesn't define it.
 * Subclasses add size limits read from resources.
 */
package app.ui.animation;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.view.View;

import androidx.core.view.animation.PathInterpolatorCompat;

import com.google.android.material.motion.MotionUtils;

public abstract class AnimationConfig {
    public final View view;
    public final TimeInterpolator progressInterpolator;
    public final int hideDurationMax;
    public final int hideDurationMin;
    public final int cancelDuration;

    public AnimationConfig(View view) {
        this.view = view;
        Context context = view.getContext();
        // The fallback curve, with control points (0,0) and (0,1), starts fast and eases out, a
        // decelerating shape.
        this.progressInterpolator = MotionUtils.resolveThemeInterpolator(context, com.google.android.material.R.attr.motionEasingStandardDecelerateInterpolator, PathInterpolatorCompat.create(0.0f, 0.0f, 0.0f, 1.0f));
        // The three durations are separate lookups, not fractions of one another.
        this.hideDurationMax = MotionUtils.resolveThemeDuration(context, com.google.android.material.R.attr.motionDurationMedium2, 300);
        this.hideDurationMin = MotionUtils.resolveThemeDuration(context, com.google.android.material.R.attr.motionDurationShort3, 150);
        this.cancelDuration = MotionUtils.resolveThemeDuration(context, com.google.android.material.R.attr.motionDurationShort2, 100);
    }
}
