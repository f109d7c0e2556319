package app.ui.animation;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.view.View;

public abstract class AnimationConfig {
    public final View view;
    public final TimeInterpolator interpolator;
    public final int duration;
    public final int mediumDuration;
    public final int shortDuration;

    /**
     * Everything is read once here into final fields, so an existing instance never sees later
     * theme changes.
     */
    public AnimationConfig(View view) {
        this.view = view;
        Context context = view.getContext();
        this.interpolator = M1.d_2.g(context, v1.a_2.I, U.a_2.a(0.0f, 0.0f, 0.0f, 1.0f));
        // The medium and short durations are separate lookups, not fractions of duration.
        this.duration = M1.d_2.f(context, v1.a_2.A, 300);
        this.mediumDuration = M1.d_2.f(context, v1.a_2.D, 150);
        this.shortDuration = M1.d_2.f(context, v1.a_2.C, 100);
    }
}
