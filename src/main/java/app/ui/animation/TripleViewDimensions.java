/*
 * Adds three size limits to the theme motion values: separate horizontal limits for shrinking and
 * for growing, and one vertical limit, each read once when the object is built.
 */
package app.ui.animation;

import android.content.res.Resources;
import android.view.View;

public class TripleViewDimensions extends AnimationConfig {
    public final float maxScaleXDistanceShrink;
    public final float maxScaleXDistanceGrow;
    public final float maxScaleYDistance;

    public TripleViewDimensions(View view) {
        super(view);
        // Read from the view's own resources, so the values follow that view's configuration, such
        // as screen density.
        Resources resources = view.getResources();
        // Pixels from getDimension.
        this.maxScaleXDistanceShrink = resources.getDimension(com.google.android.material.R.dimen.m3_back_progress_side_container_max_scale_x_distance_shrink);
        this.maxScaleXDistanceGrow = resources.getDimension(com.google.android.material.R.dimen.m3_back_progress_side_container_max_scale_x_distance_grow);
        this.maxScaleYDistance = resources.getDimension(com.google.android.material.R.dimen.m3_back_progress_side_container_max_scale_y_distance);
    }
}
