/*
 * Shares one instance of each common animation interpolator and provides float and int linear
 * interpolation, where lerpClamped maps an input range onto an output range by clamping first and
 * then calling lerp.
 */
package animation;

import android.animation.TimeInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import androidx.interpolator.view.animation.FastOutLinearInInterpolator;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

public abstract class AnimUtils {
    /**
     * Each interpolator is built once when the class loads and the same object is handed to every
     * caller.
     */
    public static final TimeInterpolator LINEAR_INTERPOLATOR = new LinearInterpolator();
    public static final TimeInterpolator FAST_OUT_SLOW_IN_INTERPOLATOR = new FastOutSlowInInterpolator();
    public static final TimeInterpolator LINEAR_OUT_SLOW_IN_INTERPOLATOR = new LinearOutSlowInInterpolator();
    public static final TimeInterpolator FAST_OUT_LINEAR_IN_INTERPOLATOR = new FastOutLinearInInterpolator();
    public static final TimeInterpolator DECELERATE_INTERPOLATOR = new DecelerateInterpolator();

    /**
     * Not clamped: fraction of 0 gives start, 1 gives end, and values outside 0..1 extrapolate.
     * Example: lerp(10, 20, 0.25) = 12.5.
     */
    public static float lerp(float start, float end, float fraction) {
        return start + (fraction * (end - start));
    }

    /**
     * Returns value1 for value at or below a, value2 at or above b, else lerp with fraction (value
     * - a) / (b - a); with a == b every value takes an early return, so no division by zero
     * occurs. Example: (0, 100, 10, 20, 15) gives fraction 0.5 and returns 50.
     */
    public static float lerpClamped(float value1, float value2, float a, float b, float value) {
        if (value <= a) {
            return value1;
        } else if (value >= b) {
            return value2;
        }
        return lerp(value1, value2, (value - a) / (b - a));
    }

    public static int lerpInt(int start, int end, float fraction) {
        // Only the offset is rounded, with Math.round rounding halves up: lerpInt(10, 20, 0.25) is
        // 10 + round(2.5) = 13.
        return start + Math.round(fraction * (end - start));
    }
}
