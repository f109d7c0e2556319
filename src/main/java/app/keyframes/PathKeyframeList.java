/*
 * Keyframe list for gradient colors. Before the list is stored, each keyframe whose start and end
 * gradients have a different number of stops is replaced by one whose two gradients share the
 * merged stop positions, so both ends line up stop for stop. The list then backs a
 * GradientColorKeyframeAnimation.
 */
package app.keyframes;

import com.airbnb.lottie.animation.keyframe.BaseKeyframeAnimation;
import com.airbnb.lottie.animation.keyframe.GradientColorKeyframeAnimation;
import com.airbnb.lottie.model.content.GradientColor;
import com.airbnb.lottie.value.Keyframe;

import java.util.Arrays;
import java.util.List;

public class PathKeyframeList extends KeyframeList {

    public PathKeyframeList(List list) {
        // Normalizes in place: the list passed in is modified and then kept, not copied.
        super(normalizeKeyframes(list));
    }

    // When start and end carry a different number of stops, both are resampled at the merged positions.
    public static Keyframe normalizeKeyframe(Keyframe keyframe) {
        GradientColor start = (GradientColor) keyframe.startValue;
        GradientColor end = (GradientColor) keyframe.endValue;
        // Keyframes with a null start, a null end, or equal stop counts come back unchanged, as
        // the same object.
        if (start != null && end != null && start.getPositions().length != end.getPositions().length) {
            float[] mergedPositions = unionSortedFloats(start.getPositions(), end.getPositions());
            return keyframe.copyWith(start.copyWithPositions(mergedPositions), end.copyWithPositions(mergedPositions));
        }
        return keyframe;
    }

    public static List normalizeKeyframes(List list) {
        for (int i = 0; i < list.size(); i++) {
            list.set(i, normalizeKeyframe((Keyframe) list.get(i)));
        }
        return list;
    }

    // Merges both arrays into one sorted array without duplicate values.
    public static float[] unionSortedFloats(float[] first, float[] second) {
        float[] merged = new float[first.length + second.length];
        System.arraycopy(first, 0, merged, 0, first.length);
        System.arraycopy(second, 0, merged, first.length, second.length);
        Arrays.sort(merged);
        // NaN equals nothing, so the first value is always kept; after that a value is written
        // back only if it differs from the one before, which drops duplicates because the array is
        // sorted. E.g. {0, 0.5, 1} and {0, 1} give {0, 0.5, 1}.
        float last = Float.NaN;
        int count = 0;
        for (float value : merged) {
            if (value != last) {
                merged[count] = value;
                count++;
                last = value;
            }
        }
        return Arrays.copyOfRange(merged, 0, count);
    }

    @Override
    public BaseKeyframeAnimation createAnimation() {
        return new GradientColorKeyframeAnimation(this.keyframes);
    }
}
