/*
 * An animation interpolator that computes 1 − e^(−t/amplitude)·cos(frequency·t), which starts at 0
 * and swings around 1 with shrinking amplitude.
 */
package helpers;

import android.view.animation.Interpolator;

/** A damped spring: overshoots the end value and settles on it, faster for a smaller amplitude. */
public class SpringInterpolator implements Interpolator {
    private final double amplitude;
    private final double frequency;

    public SpringInterpolator(double amplitude, double frequency) {
        this.amplitude = amplitude;
        this.frequency = frequency;
    }

    @Override
    public float getInterpolation(float time) {
        // At t = 0 the result is exactly 0. At t = 1 with amplitude 0.5 and frequency 10, e^−2 ≈
        // 0.135 and cos 10 ≈ −0.839, so the result is ≈ 1.114, an overshoot; the value at 1 is
        // near 1 but not exactly 1.
        return (float) (1 - Math.exp(-time / amplitude) * Math.cos(frequency * time));
    }
}
