package app.ui.animation;

import android.content.res.Resources;
import android.view.View;

public class ViewDimensions extends AnimationConfig {
    public final float horizontalSpacing;
    public final float verticalSpacing;

    public ViewDimensions(View view) {
        super(view);
        Resources resources = view.getResources();
        // getDimension returns pixels as a float, already scaled for screen density.
        this.horizontalSpacing = resources.getDimension(v1.c_2.i);
        this.verticalSpacing = resources.getDimension(v1.c_2.j);
    }
}
