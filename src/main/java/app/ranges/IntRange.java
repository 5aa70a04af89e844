/*
 * A closed int range first..last with step 1, built on IntProgression, whose equals and hashCode
 * treat every empty range as the same value. A single shared empty instance, 1..0, is returned by
 * getEmptyRange and by the Companion's getEmpty.
 */
package app.ranges;

import app.internal.ConstructorMarker;

public final class IntRange extends IntProgression {

    private static final IntRange EMPTY_RANGE = new IntRange(1, 0);

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof IntRange) {
            // Bounds are compared only when at least one side is non-empty, so 1..0 equals 5..2.
            if (!isEmpty() || !((IntRange) obj).isEmpty()) {
                if (getFirst() != ((IntRange) obj).getFirst()) return false;
                if (getLast() != ((IntRange) obj).getLast()) return false;
            }
            return true;
        }
        return false;
    }

    public boolean containsInt(int value) {
        return getFirst() <= value && value <= getLast();
    }

    @Override
    public boolean isEmpty() {
        return getFirst() > getLast();
    }

    @Override
    public int hashCode() {
        // Every empty range hashes to -1 to agree with equals. Example: 2..5 hashes to 31*2+5 =
        // 67.
        return isEmpty() ? -1 : 31 * getFirst() + getLast();
    }

    public Integer getStart() {
        return getFirst();
    }

    public Integer getEndInclusive() {
        return getLast();
    }

    @Override
    public String toString() {
        // Empty ranges print their raw bounds, for example "1..0".
        return getFirst() + ".." + getLast();
    }

    public IntRange(int start, int endInclusive) {
        super(start, endInclusive, 1);
    }

    public static final class Companion {
        public final IntRange getEmpty() {
            return IntRange.getEmptyRange();
        }

        private Companion() {
        }

        public Companion(ConstructorMarker marker) {
            this();
        }
    }

    public static final Companion Companion = new Companion(null);


    public static final IntRange getEmptyRange() {
        return EMPTY_RANGE;
    }
}
