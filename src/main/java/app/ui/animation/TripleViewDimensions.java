package app.ui.animation;

import android.content.res.Resources;
import android.view.View;

public class TripleViewDimensions extends AnimationConfig {
    public final float startSpacing;
    public final float middleSpacing;
    public final float endSpacing;

    public TripleViewDimensions(View view) {
        super(view);
        Resources resources = view.getResources();
        // Pixels from getDimension. startSpacing reads the shrink distance and middleSpacing the grow
        // distance, so resource order differs from field order.
        this.startSpacing = resources.getDimension(com.google.android.material.R.dimen.m3_back_progress_side_container_max_scale_x_distance_shrink);
        this.middleSpacing = resources.getDimension(com.google.android.material.R.dimen.m3_back_progress_side_container_max_scale_x_distance_grow);
        this.endSpacing = resources.getDimension(com.google.android.material.R.dimen.m3_back_progress_side_container_max_scale_y_distance);
    }
}
