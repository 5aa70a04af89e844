/*
 * Iterates an arithmetic progression of ints from first toward last by step, yielding last as the
 * final element. nextInt ends iteration only when the current value equals last, tracked by the
 * hasNext flag set in the constructor.
 */
package app.ranges;

import java.util.NoSuchElementException;

import app.collections.IntIterator;

public final class IntProgressionIterator extends IntIterator {
    private final int step;
    private int next;
    private final int last;
    private boolean hasNext;

    public IntProgressionIterator(int first, int last, int step) {
        this.step = step;
        this.last = last;

        boolean notEmpty;

        if (step > 0) {
            if (first <= last) {
                notEmpty = true;
            } else {
                notEmpty = false;
            }
        } else {
            if (first >= last) {
                notEmpty = true;
            } else {
                notEmpty = false;
            }
        }
        hasNext = notEmpty;

        // For an empty progression, such as first 5, last 3, step 1, next is set to last. The
        // first nextInt call then takes the equality branch and throws NoSuchElementException.
        if (!hasNext) {
            first = this.last;
        }
        next = first;
    }

    @Override
    public boolean hasNext() {
        return hasNext;
    }

    @Override
    public int nextInt() {
        int value = next;
        if (value == last) {
            if (!hasNext) {
                throw new NoSuchElementException();
            }
            hasNext = false;
        } else
            next += step;
        return value;
    }
}
