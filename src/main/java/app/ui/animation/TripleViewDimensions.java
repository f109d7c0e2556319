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
        // Pixels from getDimension. Note that startSpacing reads l and middleSpacing reads k, so
        // resource order differs from field order.
        this.startSpacing = resources.getDimension(v1.c_2.l);
        this.middleSpacing = resources.getDimension(v1.c_2.k);
        this.endSpacing = resources.getDimension(v1.c_2.m);
    }
}
