package regex;

import app.util.IntRangeSet;

/**
 * This class contains a cached DFA state.
 * <p>
 * The pseudo char 0x110000 marks the start of a line and the
 * pseudo char 0x110001 marks the end of a line.
 */
class DfaState {

    /**
     * The cache where this state belongs.
     */
    private final StateCache owner;

    /**
     * The NFA nodes where this state represents.
     */
    private final StateSet nodes;

    /**
     * The range table containing the state transition table for
     * this state.
     */
    private final RangeTable table;


    /**
     * <code>true</code> if this state is accepting.
     */
    private final boolean accepting;

    /**
     * Creates a state with the specified cache and matching nodes.
     * @param owner the cache where this state belongs.
     * @param nodes the NFA state set that this state represents.
     */
    DfaState(StateCache owner, StateSet nodes) {
        this.owner = owner;
        this.nodes = nodes;
        IntRangeSet intRanges = new IntRangeSet();
        boolean isAccepting = false;
        int size = nodes.size();
        // A state accepts if any of its NFA nodes is a leaf; the ranges of all its nodes are
        // joined into one table.
        for (int i = 0; i < size; i++) {
            NfaState n = nodes.get(i);
            n.emitRanges(intRanges);
            if (!isAccepting && n.isLeaf()) {
                isAccepting = true;
            }
        }
        // Every range starts with a null target; targets are built lazily on first lookup.
        table = new RangeTable(intRanges);
        accepting = isAccepting;
    }

    /**
     * Builds this state for the char.
     * @param ch The char to probe for in this state.
     * @return the resulting DFA state.
     */
    private DfaState buildState(int ch) {
        StateSet nextNodes = new StateSet();
        StateSet sn = nodes;
        for (int i = 0, mx = sn.size(); i < mx; i++) {
            NfaState n = sn.get(i);
            NfaState n1 = n.nextFor(ch);
            if (n1 != null && !nextNodes.contains(n1)) {
                nextNodes.insert(n1);
            }
        }
        // A fresh copy is used as the key, so the set stored with a new state is never shared with
        // the loop's working set.
        StateSet sub = new StateSet();
        nextNodes.copyTo(sub);
        DfaState sn1 = owner.getState(sub);
        if (sn1 != null) {
            return sn1;
        } else {
            return owner.addState(sub);
        }
    }

    /**
     * Returns the statt that this state jumps to when receiving
     * the specified char.
     * @param in the receiving state.
     * @param ch the char.
     * @return the new state.
     */
    private static DfaState lookupTarget(DfaState in, int ch) {
        Range r = null;
        RangeTable us = in.table;
        // Checking min and max first rejects chars outside every range without searching. An empty
        // table uses 0..0x7fffffff, so the binary search over zero ranges returns null.
        if (ch < us.min || us.max < ch) {
            return null;
        }
        int i = -1;
        Range[] rages = us.ranges;
        // Binary search the ranges for char range.
        int l = 0, m, h = us.count;
        while (l < h) {
            m = (l + h) >> 1;
            r = rages[m];
            if (ch < r.start) {
                h = m;
            } else if (r.end < ch) {
                l = m + 1;
            } else {
                i = m;
                break;
            }
        }
        if (i < 0) { // No matching ranges found
            return null;
        }
        DfaState target = us.getRange(i).target;
        if (target == null) {
            // The target is built for this single char, not the whole range, because chars in one
            // range may lead to different NFA sets. setTarget() then splits the range around ch.
            target = in.buildState(ch);
            // Determine if the same ch can be added to a range
            // with previous or next char range.
            us.setTarget(i, ch, target);
        }
        return target;
    }

    /**
     * @return the underlying NFA state set.
     */
    StateSet getNodes() {
        return nodes;
    }

    /**
     * Matches the subject against this DFA, and returns
     * the length of the match, if any, or a negative value if there
     * is no match.
     *
     * @param chars the char array to match.
     * @param begin the position in the char array to begin at.
     * @param end the end offset to match up to.
     * @return the length of the match found, or -n if no match was found,
     *         where n - 1 is the number of chars scanned before the
     *         scan stopped.
     */
    int longestMatch(char[] chars, int begin, int end) {
        // The start of the array counts as following a newline, so 0x110000 (line start) can fire
        // at offset 0.
        int prev = (begin==0) ? '\n' : chars[begin-1];
        int limit = chars.length;
        // The match end also counts as a line end when it is the array end or sits just before a
        // newline.
        boolean textEnd = end==limit || end<limit && chars[end]=='\n';
        int i;

        for (;;) {
            DfaState state;
            boolean lineStart;
            // The first pass takes the line-start transition; if that finds nothing, the loop
            // retries from the plain root.
            if (prev=='\n' && (state = lookupTarget(this, 0x110000)) != null) {
                lineStart = true;
            } else {
                state = this;
                lineStart = false;
            }
            i = begin;
            int lastMatch = i;
            boolean late = false;
            boolean early = false;

            while (i < end) {
                int c = chars[i];
                int inc = 1;

                // A surrogate pair is read as one code point and advances by 2. A lone surrogate
                // is matched as its own char value.
                if (Character.isHighSurrogate(chars[i])) {
                    int j = i + 1;
                    if (j < end && Character.isLowSurrogate(chars[j])) {
                        c = Character.toCodePoint(chars[i], chars[j]);
                        inc = 2;
                    }
                }
                // Before a newline is consumed, the line-end pseudo char is tried, so a pattern
                // ending at a line end can accept at position i.
                if (c == '\n') {
                    DfaState n = lookupTarget(state, 0x110001);
                    if (n != null) {
                        if (n.accepting) {
                            lastMatch = i;
                            early = true;
                        }
                        state = n;
                    }
                }
                DfaState newState = lookupTarget(state, c);
                if (newState == null) {
                    break;
                }
                i += inc;
                if (newState.accepting) {
                    lastMatch = i;
                }
                // After a newline, the line-start pseudo char is applied, so line-start anchors in
                // the middle of the text can match.
                if (c == '\n') {
                    DfaState n = lookupTarget(newState, 0x110000);
                    if (n != null) {
                        if (n.accepting) {
                            lastMatch = i;
                            late = true;
                        }
                        state = n;
                        continue;
                    }
                }
                state = newState;
            }

            if (i == end && textEnd) {
                DfaState n = lookupTarget(state, 0x110001);
                if (n != null) {
                    if (n.accepting) {
                        lastMatch = i;
                    }
                    state = n;
                }
            }
            int len = lastMatch - begin;
            // A zero-length match still counts if the final state accepts or an anchor accepted.
            if (len > 0 || state.accepting || late || early) {
                return len;
            }
            // Ends after one failed pass without the line-start transition; otherwise the loop
            // retries once with prev set so the line-start branch is not taken.
            if (!lineStart) {
                break;
            }
            // Retry without the line start transition
            prev = 0x110000;
        }
        // For example, with begin=5 and a stop at i=8, this returns -4; a scan that stops at once
        // returns -1, which is never 0.
        return -(i - begin + 1);
    }

    /**
     * Sets each state range table target to null.
     */
    void clearTargets() {
        RangeTable t = this.table;
        Range[] ranges = t.ranges;
        for (int i = 0, mx = t.count; i < mx; i++) {
            ranges[i].target = null;
        }
    }

// ===========================================================

    /**
     * Searches this DFA backward from <code>subject</code>'s
     * current position.
     * @param subject the subject to search
     * @return the match span or null if there is no match.
     */
    Regex.Span searchBackward(Regex.Subject subject) {
        char[] chars = subject.chars;
        int limit = chars.length;
        int end = subject.end, begin = subject.offset;
        int start = subject.position;
        // prev is the char before the candidate start and decides whether the line-start
        // transition applies.
        int prev = (start==0)? '\n' : chars[start - 1];

        boolean textEnd = end==limit || end < limit && chars[end]=='\n';

        // Each candidate start is scanned forward to end; start moves back by one char until a
        // match is found or it falls below begin.
        while (start >= begin) {
            DfaState state;
            boolean lineStart;
            if (prev=='\n' && (state = lookupTarget(this, 0x110000)) != null) {
                lineStart = true;
            } else {
                state = this;
                lineStart = false;
            }
            boolean late = false;
            boolean early = false;
            int prevMatch = start;
            int i = start;

            while (i < end) {
                int c = chars[i];
                int inc = 1;

                if (Character.isHighSurrogate(chars[i])) {
                    int j = i + 1;
                    if (j < end && Character.isLowSurrogate(chars[j])) {
                        c = Character.toCodePoint(chars[i], chars[j]);
                        inc = 2;
                    }
                }

                if (c == '\n') {
                    DfaState n = lookupTarget(state, 0x110001);
                    if (n != null) {
                        if (n.accepting) {
                            prevMatch = i;
                            early = true;
                        }
                        state = n;
                    }
                }
                DfaState newState = lookupTarget(state, c);
                if (newState == null) {
                    break;
                }
                i += inc;
                if (newState.accepting) {
                    prevMatch = i;
                }
                if (c == '\n' && (state = lookupTarget(newState, 0x110000)) != null) {
                    if (state.accepting) {
                        prevMatch = i;
                        late = true;
                    }
                } else {
                    state = newState;
                }

            }

            if (i==end && textEnd) {
                DfaState n = lookupTarget(state, 0x110001);
                if (n != null) {
                    if (!n.accepting) {
                        // If the line-end state does not accept, i falls back to the last accepted
                        // position, so this assignment keeps the earlier match end.
                        i = prevMatch;
                    }
                    state = n;
                    prevMatch = i;
                }
            }

            if (prevMatch > start || state.accepting || late || early) {
                return new Regex.Span(start, prevMatch);
            } else if (lineStart) {
                // Retry without the line start transition
                prev = 0x110000;
            } else {
                start--;
                if (start > 0) {
                    char c = chars[start];
                    // If start lands on a low surrogate with a high surrogate before it, start
                    // moves back once more so a pair is never split.
                    if (c >= '\udc00' && c <= '\udfff') {
                        if (Character.isHighSurrogate(chars[start-1])) {
                            start--;
                        }
                    }
                }
                if (start == 0) {
                    prev = '\n';
                }  else if (start > 0) {
                    prev = chars[start-1];
                }
            }
        }
        return null;
    }

// ===========================================================

    /**
     * Searches this DFA forward from <code>subject</code>'s
     * current offset position.
     * @param subject the subject to search
     * @return the match span or null if there is no match.
     */
    Regex.Span searchForward(Regex.Subject subject) {
        char[] chars = subject.chars;
        int limit = chars.length;
        int end = subject.end, begin = subject.offset;
        int start = begin, to = subject.position;
        int prev = (start==0)? '\n' : chars[start - 1];

        boolean textEnd = end==limit || end < limit && chars[end]=='\n';

        // Candidate starts run from offset up to position inclusive; the first start that matches
        // wins, taking the longest match from that start.
        while (start <= to) {
            DfaState state;
            boolean lineStart;
            if (prev=='\n' && (state = lookupTarget(this, 0x110000)) != null) {
                lineStart = true;
            } else {
                state = this;
                lineStart = false;
            }
            boolean late = false;
            boolean early = false;
            int prevMatch = start;
            int i = start;

            while (i < end) {
                int c = chars[i];
                int inc = 1;

                if (Character.isHighSurrogate(chars[i])) {
                    int j = i+1;
                    if (j < end && Character.isLowSurrogate(chars[j])) {
                        inc = 2;
                        c = Character.toCodePoint(chars[i], chars[j]);
                    }
                }

                if (c == '\n') {
                    DfaState n = lookupTarget(state, 0x110001);
                    if (n != null) {
                        if (n.accepting) {
                            prevMatch = i;
                            early = true;
                        }
                        state = n;
                    }
                }
                DfaState newState = lookupTarget(state, c);
                if (newState == null) {
                    break;
                }
                i += inc;
                if (newState.accepting) {
                    prevMatch = i;
                }
                if (c == '\n' && (state = lookupTarget(newState, 0x110000)) != null) {
                    if (state.accepting) {
                        prevMatch = i;
                        late = true;
                    }
                } else {
                    state = newState;
                }

            }

            if (i==end && textEnd) {
                DfaState n = lookupTarget(state, 0x110001);
                if (n != null) {
                    if (!n.accepting) {
                        i = prevMatch;
                    }
                    state = n;
                    prevMatch = i;
                }
            }

            if (prevMatch > start || state.accepting || late || early) {
                return new Regex.Span(start, prevMatch);
            } else if (lineStart) {
                // Retry without the line start transition
                prev = 0x110000;
            } else {
                // The char at the old start becomes prev for the next start; the bounds check
                // guards the final step past the array.
                if (start < limit) {
                    prev = chars[start];
                }
                start++;
            }
        }
        return null;
    }


// ===============================================================

    /**
     * A range of chars with its target state.
     */
    private static class Range {
        /**
         * The start of the range.
         */
        int start;

        /**
         * The end of the range.
         */
        int end;

        /**
         * The range target.
         */
        DfaState target;

        /**
         * Creates a new Range.
         * @param start the start.
         * @param end the end.
         * @param target the target of the range.
         */
        Range(int start, int end, DfaState target) {
            this.start=start;
            this.end=end;
            this.target=target;
        }
    }

// =================================================================

    /**
     * A table of Range objects.
     */
    private static class RangeTable {

        /**
         * The underlying storage for the tables elements.
         */
        Range[] ranges = new Range[4];

        /**
         * The number of elements in this table.
         */
        int count;

        /**
         * The minimum char covered by this range table.
         */
        final int min;

        /**
         * The maximum char covered by this range table.
         */
        final int max;

        /**
         * Creates a new range table that contains the ranges
         * represented by intRanges.
         * @param intRanges the ranges to store in this table.
         */
        RangeTable(IntRangeSet intRanges) {
            int limit = intRanges.size();
            for (int i = 0; i < limit; i++) {
                IntRangeSet.IntRange r = intRanges.get(i);
                addRange(new Range(r.getStart(), r.getEnd(), null));
            }
            int min2, max2;
            if (count == 0) {
                min2 = 0;
                max2 = 0x7fffffff;
            } else {
                min2 = ranges[0].start;
                max2 = ranges[count - 1].end;
            }
            min = min2;
            max = max2;
        }

        /**
         * Adds the range at the end of this table.
         * @param r the range.
         */
        private void addRange(Range r) {
            // Doubling the needed size keeps appends amortized constant.
            if (count + 1 > ranges.length) {
                ensureCapacity((count + 1) << 1);
            }
            ranges[count++] = r;
        }

        /**
         * Inserts the range at offset.
         * @param offset the offset.
         * @param r the range.
         */
        private void insertRange(int offset, Range r) {
            if (count == ranges.length) {
                ensureCapacity(count << 1);
            }
            for (int i = count - 1; i >= offset; i--) {
                ranges[i + 1] = ranges[i];
            }
            ranges[offset] = r;
            count++;
        }

        /**
         * Ensures that this table can hold n number of
         * elements.
         * @param n the capacity.
         */
        private void ensureCapacity(int n) {
            if (ranges.length >= n) return;
            Range[] rs = new Range[n];
            if (count > 0) {
                System.arraycopy(ranges, 0, rs, 0, count);
            }
            ranges = rs;
        }

        /**
         * Removes the element at pos.
         * @param pos the offset.
         */
        private void removeRange(int pos) {
            for (--count; pos < count; pos++) {
                ranges[pos] = ranges[pos + 1];
            }
            int len = ranges.length;
            // Shrinks to half when at most a third of the slots are used; a table with count 0 is
            // halved down toward size 0 over repeated removals, and the next insert grows it
            // again.
            if (len - count >= count<<1) {
                ensureCapacity(len >> 1);
            }
        }

        /**
         * Returns the int range at pos.
         * @param pos the offset.
         * @return the int range at pos.
         */
        Range getRange(int pos) {
            return ranges[pos];
        }

        /**
         * Sets the specified range to the new specified target
         * state. Tries to merge neighbouring range with the
         * new range.
         * @param pos position of the range to change
         * @param ch the char to change the ranges for.
         * @param target th new target state.
         */
        void setTarget(int pos, int ch, DfaState target) {
            Range[] rs = this.ranges;
            Range r = rs[pos];
            // A ch outside this range, or a target already set, leaves the table unchanged.
            if (!(r.start <= ch && ch <= r.end)) {
                return;
            } else  if (r.target == target) {
                return;
            } else if (r.start == r.end) { // single char
                r.target = target;
                if (pos + 1 < count) {
                    Range r1 = rs[pos + 1];
                    // Try to merge with successor
                    if (ch+1 == r1.start && r1.target == target) {
                        r.end = r1.end;
                        removeRange(pos + 1);
                    }
                }
                if (pos > 0) {
                    r = rs[pos - 1];
                    // Try to merge with predessor
                    if (r.end + 1 == rs[pos].start && r.target == target) {
                        r.end = rs[pos].end;
                        removeRange(pos);
                    }
                }
                return;
            }
            // When ch is at an edge of a wider range, it moves to a matching neighbour instead of
            // splitting, which keeps the table small.
            if (ch == r.start && pos > 0) {
                // Try to merge with predessor
                Range before = rs[pos - 1];
                if (before.end + 1 == ch && before.target == target) {
                    before.end = ch;
                    r.start = ch + 1;
                    return;
                }
            } else if (ch == r.end && pos + 1 < count) {
                // Try to merge with successor
                Range after = rs[pos + 1];
                if (ch + 1 == after.start && after.target == target) {
                    r.end = ch - 1;
                    after.start = ch;
                    return;
                }
            }
            // Otherwise the range splits into up to three parts. The upper part is inserted first
            // so pos still points at r when the lower part is inserted before it; r ends up
            // holding only ch.
            if (ch < r.end) { // add single range to new offset
                insertRange(pos + 1, new Range(ch + 1, r.end, r.target));
            }
            if (r.start < ch) { // add single range to current offset
                insertRange(pos, new Range(r.start, ch - 1, r.target));
            }
            r.start = r.end = ch;
            r.target = target;
        }

    }
}
