/*
 * Static helpers that clamp int and long values to a lower bound, an upper bound or both, and that
 * build a progression or range between two ints.
 */
package app.ranges;

abstract class RangesKt extends RangesBase {

    public static int coerceAtLeast(int value, int minimumValue) {
        return value < minimumValue ? minimumValue : value;
    }

    public static long coerceAtLeastLong(long value, long minimumValue) {
        return value < minimumValue ? minimumValue : value;
    }

    public static int coerceAtMost(int value, int maximumValue) {
        return value > maximumValue ? maximumValue : value;
    }

    public static long coerceAtMostLong(long value, long maximumValue) {
        return value > maximumValue ? maximumValue : value;
    }

    /**
     * Example: coerceIn(15, 0, 10) returns 10 and coerceIn(-3, 0, 10) returns 0. A minimum equal
     * to the maximum is allowed and always yields that value.
     */
    public static int coerceIn(int value, int minimumValue, int maximumValue) {
        if (minimumValue > maximumValue)
            throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + maximumValue + " is less than minimum " + minimumValue + ".");
        return value < minimumValue ? minimumValue : value > maximumValue ? maximumValue : value;
    }

    public static long coerceInLong(long value, long minimumValue, long maximumValue) {
        if (minimumValue > maximumValue)
            throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + maximumValue + " is less than minimum " + minimumValue + ".");
        return value < minimumValue ? minimumValue : value > maximumValue ? maximumValue : value;
    }

    // descending progression from `from` down to `to`, step -1
    public static IntProgression until(int from, int to) {
        return IntProgression.Companion.fromClosedRange(from, to, -1);
    }

    public static IntRange rangeUntil(int from, int to) {
        // The end is exclusive: rangeUntil(2, 5) gives 2..4. For to equal to Integer.MIN_VALUE, to
        // - 1 would overflow to Integer.MAX_VALUE, so the shared empty range is returned instead.
        return (to <= Integer.MIN_VALUE ? IntRange.Companion.getEmpty() : new IntRange(from, to - 1));
    }
}
