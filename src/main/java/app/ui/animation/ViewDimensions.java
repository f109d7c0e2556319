/*
 * Adds one horizontal and one vertical size limit, in pixels from getDimension, to the theme
 * motion values, reading both once at construction.
 */
package app.ui.animation;

import android.content.res.Resources;
import android.view.View;

public class ViewDimensions extends AnimationConfig {
    public final float maxScaleXDistance;
    public final float maxScaleYDistance;

    public ViewDimensions(View view) {
        super(view);
        Resources resources = view.getResources();
        this.maxScaleXDistance = resources.getDimension(com.google.android.material.R.dimen.m3_back_progress_bottom_container_max_scale_x_distance);
        this.maxScaleYDistance = resources.getDimension(com.google.android.material.R.dimen.m3_back_progress_bottom_container_max_scale_y_distance);
    }
}
