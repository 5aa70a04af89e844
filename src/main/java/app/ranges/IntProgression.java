/*
 * Stores an arithmetic run of ints as first, step and a precomputed last. The constructor snaps
 * endInclusive onto the last element the step reaches. After that, isEmpty and the iterator work
 * only from first, last and step, and Companion.fromClosedRange is a second way into the same
 * constructor.
 */
package app.ranges;

import app.collections.IntIterator;
import app.internal.ConstructorMarker;

/**
 * first, first+step, ... while not past endInclusive. last is the final element actually reached,
 * so (1, 6, 2) has last 5.
 */
public class IntProgression implements Iterable<Integer> {
    private final int first;
    private final int last;
    private final int step;

    public IntProgression(int start, int endInclusive, int step) {
        this.first = start;
        this.step = step;
        // Rising example (1, 6, 2): mod(6,2)=0, mod(1,2)=1, mod(-1,2)=1, so last = 6-1 = 5.
        // Falling example (10, 2, -3): mod(10,3)=1, mod(2,3)=2, mod(-1,3)=2, so last = 2+2 = 4,
        // giving 10, 7, 4. When start is already past the end, last is endInclusive unchanged and
        // isEmpty reports the run as empty.
        if (step > 0)
            this.last = start >= endInclusive ? endInclusive : endInclusive - mod(mod(endInclusive, step) - mod(start, step), step);
        else
            this.last = start <= endInclusive ? endInclusive : endInclusive + mod(mod(start, -step) - mod(endInclusive, -step), -step);
    }

    /**
     * A remainder kept in [0, b) for positive b: -1 % 2 is -1, so 2 is added to give 1.
     */
    private static int mod(int a, int b) {
        int m = a % b;
        return m >= 0 ? m : m + b;
    }

    public final int getFirst() {
        return first;
    }

    public final int getLast() {
        return last;
    }

    /**
     * Compares first with last in the step's direction: (5, 3, 1) keeps last 3, and 5 > 3 makes it
     * empty.
     */
    public boolean isEmpty() {
        return step > 0 ? first > last : first < last;
    }

    @Override
    public IntIterator iterator() {
        return new IntProgressionIterator(first, last, step);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(ConstructorMarker marker) {
            this();
        }

        public final IntProgression fromClosedRange(int rangeStart, int rangeEnd, int step) {
            return new IntProgression(rangeStart, rangeEnd, step);
        }
    }

    /**
     * The marker argument is null, and the marker constructor only forwards to the private one.
     */
    public static final Companion Companion = new Companion(null);
}
