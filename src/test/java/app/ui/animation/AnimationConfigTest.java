/*
 * Builds the side and bottom animation configs on a view themed with Material 3. The test checks
 * that their durations equal the theme's motion attributes and that their distances equal
 * Material's back-progress dimens.
 */
package app.ui.animation;

import static org.junit.Assert.*;

import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.View;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnimationConfigTest {
    @Test
    public void configsReadTheThemeAndTheDistanceDimens() {
        // A Material 3 theme is needed for the motionDuration attributes to resolve.
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                com.google.android.material.R.style.Theme_Material3_DayNight_NoActionBar);
        View view = new View(context);
        TripleViewDimensions side = new TripleViewDimensions(view);
        ViewDimensions bottom = new ViewDimensions(view);
        TypedValue value = new TypedValue();
        // With resolveRefs true, value.data holds the resolved integer duration, which the config
        // must use as its shortest hide duration.
        context.getTheme().resolveAttribute(com.google.android.material.R.attr.motionDurationShort3, value, true);
        assertEquals(value.data, side.hideDurationMin);
        // The longest hide duration comes from the medium motion attribute, reusing the same
        // TypedValue.
        context.getTheme().resolveAttribute(com.google.android.material.R.attr.motionDurationMedium2, value, true);
        assertEquals(value.data, side.hideDurationMax);
        assertTrue(side.maxScaleXDistanceShrink > 0 && side.maxScaleXDistanceGrow > 0 && side.maxScaleYDistance > 0);
        // The shrink distance and the bottom y distance must equal Material's dimens in pixels
        // exactly, with zero tolerance.
        assertEquals(view.getResources().getDimension(com.google.android.material.R.dimen.m3_back_progress_side_container_max_scale_x_distance_shrink), side.maxScaleXDistanceShrink, 0f);
        assertEquals(view.getResources().getDimension(com.google.android.material.R.dimen.m3_back_progress_bottom_container_max_scale_y_distance), bottom.maxScaleYDistance, 0f);
        assertNotNull(bottom.progressInterpolator);
    }
}
