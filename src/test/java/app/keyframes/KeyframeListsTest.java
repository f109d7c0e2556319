/*
 * Checks the keyframe list types in app.keyframes under Robolectric. The tests cover when each
 * list counts as static, how gradient stops are merged, which animation class each list creates,
 * and how AnimatableTransform passes its parts into a TransformKeyframeAnimation. The helpers
 * build static keyframes with one value and moving keyframes with a start and an end.
 */
package app.keyframes;

import static org.junit.Assert.*;

import android.graphics.PointF;
import android.view.animation.LinearInterpolator;

import com.airbnb.lottie.animation.keyframe.GradientColorKeyframeAnimation;
import com.airbnb.lottie.animation.keyframe.PathKeyframeAnimation;
import com.airbnb.lottie.animation.keyframe.PointKeyframeAnimation;
import com.airbnb.lottie.animation.keyframe.SplitDimensionPathKeyframeAnimation;
import com.airbnb.lottie.animation.keyframe.TransformKeyframeAnimation;
import com.airbnb.lottie.model.animatable.AnimatableFloatValue;
import com.airbnb.lottie.model.animatable.AnimatableIntegerValue;
import com.airbnb.lottie.model.content.GradientColor;
import com.airbnb.lottie.value.Keyframe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KeyframeListsTest {
    /**
     * Returns a mutable ArrayList, since Arrays.asList alone cannot grow.
     */
    private static <T> List<Keyframe<T>> list(Keyframe<T>... keyframes) {
        return new ArrayList<>(Arrays.asList(keyframes));
    }

    private static <T> Keyframe<T> moving(T start, T end) {
        // A keyframe from frame 0 to 10 with a linear interpolator and no composition; with
        // distinct start and end values, it is not static.
        return new Keyframe<>(null, start, end, new LinearInterpolator(), 0f, 10f);
    }

    private static AnimatableFloatValue floats(float value) {
        // A one-value keyframe, the static case, wrapped as a float value.
        return new AnimatableFloatValue(list(new Keyframe<>(value)));
    }

    @Test
    public void staticRules() {
        // An empty path list counts as static, but an empty SingleKeyframeList two lines down does
        // not.
        assertTrue(new PathKeyframeList(new ArrayList()).isStatic());
        assertTrue(new PathKeyframeList(list(new Keyframe<>(new GradientColor(new float[]{0f}, new int[]{1})))).isStatic());
        assertFalse(new SingleKeyframeList(new ArrayList()).isStatic());
        assertTrue(new SingleKeyframeList(list(new Keyframe<>(new PointF(1, 2)))).isStatic());
        // A keyframe that moves from (0,0) to (1,1) makes the list non-static.
        assertFalse(new SingleKeyframeList(list(moving(new PointF(0, 0), new PointF(1, 1)))).isStatic());
        AnimatableFloatValue moved = new AnimatableFloatValue(list(moving(0f, 1f)));
        // Split dimensions are static only when both parts are; one moving part is enough to make
        // them non-static.
        assertTrue(new SplitDimensionKeyframes(floats(1f), floats(2f)).isStatic());
        assertFalse(new SplitDimensionKeyframes(floats(1f), moved).isStatic());
        // Split dimensions have no single keyframe list, so asking for one throws.
        assertThrows(UnsupportedOperationException.class, () -> new SplitDimensionKeyframes(moved, moved).getKeyframes());
    }

    @Test
    public void gradientStopsAreResampledAtTheMergedPositions() {
        // The start stops at 0, 0.3 and 1, and the end stops at 0, 0.5, 0.8 and 1, have different
        // counts.
        GradientColor start = new GradientColor(new float[]{0f, 0.3f, 1f}, new int[]{1, 2, 3});
        GradientColor end = new GradientColor(new float[]{0f, 0.5f, 0.8f, 1f}, new int[]{4, 5, 6, 7});
        Keyframe<GradientColor> keyframe = (Keyframe<GradientColor>) new PathKeyframeList(list(moving(start, end))).getKeyframes().get(0);
        // The sorted union of both position sets, where 0.3 comes from the start and 0.5 and 0.8
        // come from the end. Both sides are resampled to these five stops so they can be blended
        // stop by stop.
        float[] merged = {0f, 0.3f, 0.5f, 0.8f, 1f};
        assertArrayEquals(merged, keyframe.startValue.getPositions(), 0f);
        assertArrayEquals(merged, keyframe.endValue.getPositions(), 0f);
    }

    @Test
    public void eachListCreatesItsAnimation() {
        // A static gradient gives a gradient animation, a static point gives a point animation, a
        // moving point follows a path, and split dimensions get their own animation.
        assertTrue(new PathKeyframeList(list(new Keyframe<>(new GradientColor(new float[]{0f}, new int[]{1})))).createAnimation() instanceof GradientColorKeyframeAnimation);
        assertTrue(new SingleKeyframeList(list(new Keyframe<>(new PointF(1, 2)))).createAnimation() instanceof PointKeyframeAnimation);
        assertTrue(new SingleKeyframeList(list(moving(new PointF(0, 0), new PointF(1, 1)))).createAnimation() instanceof PathKeyframeAnimation);
        assertTrue(new SplitDimensionKeyframes(floats(1f), floats(2f)).createAnimation() instanceof SplitDimensionPathKeyframeAnimation);
    }

    @Test
    public void transformAnimationIsBuiltFromItsParts() {
        // A static opacity of 40 must reach the animation unchanged.
        AnimatableIntegerValue opacity = new AnimatableIntegerValue(list(new Keyframe<>(40)));
        AnimatableTransform transform = new AnimatableTransform(new SingleKeyframeList(list(new Keyframe<>(new PointF(3, 4)))),
                null, null, floats(45f), opacity, floats(10f), floats(90f), floats(0f), floats(0f));
        TransformKeyframeAnimation animation = transform.createAnimation();
        assertEquals(40, (int) animation.getOpacity().getValue());
        // The sixth and seventh arguments, floats(10f) and floats(90f), come out as the start and
        // end opacity.
        assertEquals(10f, animation.getStartOpacity().getValue(), 0f);
        assertEquals(90f, animation.getEndOpacity().getValue(), 0f);
        // toContent gives null here, even with every argument null.
        assertNull(transform.toContent(null, null, null));
    }
}
