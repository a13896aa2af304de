/*
 * Splits the String in source.first lazily on any char from the delimiter array held in
 * source.second. Each piece is returned as an IntProgression of inclusive start and end indices,
 * not a substring. hasNext and next call computeNext only when state is -1. next hands over the
 * prepared range and resets state, so each piece is computed once.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class SplitIterator implements Iterator {
    /**
     * -1 means the next piece is not computed yet, 1 means range is ready, and 0 means the input
     * is used up.
     */
    public int state;
    public int start;
    /**
     * Set to -1 once the last piece has been produced, so the next computeNext call ends the
     * iteration.
     */
    public int searchFrom;
    public IntProgression range;
    public IterableHolder source;

    @Override public boolean hasNext() { if (this.state == -1) computeNext(); return this.state == 1; }
    @Override public Object next() { if (this.state == -1) computeNext(); if (this.state == 0) throw new NoSuchElementException(); IntProgression next = this.range; this.range = null; this.state = -1; return next; }
    public final void computeNext() {
        String input = (String) this.source.first;
        if (this.searchFrom < 0) { this.state = 0; this.range = null; return; }
        if (this.searchFrom > input.length()) {
            this.range = new IntProgression(this.start, input.length() - 1, 1);
            this.searchFrom = -1;
        } else {
            char[] delimiters = (char[]) ((ServerListFetcher) this.source.second).argument;
            int position = this.searchFrom;
            search: {
                // A single delimiter uses indexOf, while several delimiters scan the input one
                // char at a time until any of them matches.
                if (delimiters.length == 1) {
                    int length = delimiters.length;
                    if (length == 0) throw new NoSuchElementException("Array is empty.");
                    if (length != 1) { Preconditions.throwIllegalArgument("Array has more than one element."); return; }
                    position = input.indexOf(delimiters[0], position);
                } else {
                    if (position < 0) position = 0;
                    int last = input.length() - 1;
                    if (position <= last) {
                        while (true) {
                            char current = input.charAt(position);
                            for (char delimiter : delimiters) if (delimiter == current) break search;
                            if (position == last) break;
                            position++;
                        }
                    }
                    position = -1;
                }
            }
            // Tracing "a,b" with ",": the first call finds 1 and returns 0..0, then start becomes
            // 2. The second finds nothing and returns 2..2 with searchFrom -1, and the third sets
            // state 0. For "a," the second piece is 2..1, which is empty.
            Integer index = position >= 0 ? Integer.valueOf(position) : null;
            if (index == null) {
                this.range = new IntProgression(this.start, input.length() - 1, 1);
                this.searchFrom = -1;
            } else {
                int matchIndex = index.intValue();
                int matchLength = Integer.valueOf(1).intValue();
                int previousStart = this.start;
                // The range ends just before the match, so the delimiter itself is left out of
                // every piece.
                this.range = matchIndex <= Integer.MIN_VALUE ? IntProgression.EMPTY : new IntProgression(previousStart, matchIndex - 1, 1);
                this.start = matchIndex + matchLength;
                // Since matchLength is 1, the next search starts right after the delimiter, at the
                // new start.
                this.searchFrom = this.start + (matchLength == 0 ? 1 : 0);
            }
        }
        this.state = 1;
    }
    @Override public void remove() { throw new UnsupportedOperationException("Operation is not supported for read-only collection"); }
}
