/*
 * Walks an arithmetic progression of ints from start to last by step, yielding boxed Integers, and
 * does not support removal. The constructor decides up front whether the range is empty, and
 * next() ends the walk only when the current value equals last exactly.
 */
package app.range;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class IntProgressionIterator implements Iterator, z2.a_2 {
    public boolean hasMore;
    public final int last;
    public int nextValue;
    public final int step;

    public IntProgressionIterator(int start, int end, int step) {
        this.step = step;
        this.last = end;
        boolean z = true;
        if (step <= 0 ? start < end : start > end) {
            z = false;
        }
        this.hasMore = z;
        this.nextValue = z ? start : end;
    }

    @Override // java.util.Iterator
    public final boolean hasNext() {
        return this.hasMore;
    }

    @Override // java.util.Iterator
    public final Object next() {
        // Trace for start 1, end 5, step 2: this returns 1, 3, then 5 and clears hasMore, and the
        // next call throws. An empty range parks nextValue at last with hasMore false, so the
        // first call throws too.
        int i = this.nextValue;
        if (i == this.last) {
            if (!this.hasMore) {
                throw new NoSuchElementException();
            }
            this.hasMore = false;
        } else {
            this.nextValue = this.step + i;
        }
        return Integer.valueOf(i);
    }

    @Override // java.util.Iterator
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
