/*
 * Yields ints from start toward end in steps of step, and includes end only when the sequence
 * lands on it exactly.
 */
package chars;

import kotlin.collections.IntIterator;

import java.util.NoSuchElementException;

public final class IntRangeIterator extends IntIterator {
    public final int end;
    public boolean hasMore;
    public int next;
    public final int step;

    public IntRangeIterator(int start, int end, int step) {
        this.step = step;
        // The last value the steps land on, so that nextInt stops there: start 0, end 5, step 2
        // gives 4.
        this.end = end - (int) (((long) end - start) % step);
        this.hasMore = this.step > 0 ? start <= end : start >= end;
        // For an empty range, next is set to end with hasMore false, so nextInt() throws at once.
        this.next = this.hasMore ? start : this.end;
    }

    @Override
    public int nextInt() {
        int value = this.next;
        // Reaching end returns it once and clears hasMore. For example, start 0, end 4, step 2
        // yields 0, 2, 4.
        if (value == this.end) {
            if (!this.hasMore) {
                throw new NoSuchElementException();
            }
            this.hasMore = false;
        } else {
            this.next = this.step + value;
        }
        return value;
    }

    @Override
    public boolean hasNext() {
        return this.hasMore;
    }
}
