/*
 * Turns a postfix bytecode program held in a ByteArrayBuilder into a Thompson-style NFA of
 * NfaState nodes. compile walks the program once. Operand opcodes read their inline operands and
 * push a Fragment (an entry state plus an exit state) onto fragStack. Operator opcodes pop one or
 * two fragments, link them and push the result. Fragments are recycled through the freeFrags pool,
 * and the flags (bit 1 folds letter case, bit 2 folds width forms) decide how literals and classes
 * expand. Anchors are encoded as the runes 0x110000 and 0x110001, just past the Unicode range,
 * which is why ordinary classes are clipped to 0..0x10FFFF.
 */
package regex;

import app.util.ByteArrayBuilder;
import app.util.CounterView;
import app.util.IntRangeSet;
import app.util.ObjectStack;
import app.util.SearchEngine;

import java.util.HashMap;

class RegexCompiler {

    /**
     * flags holds the active fold bits and pos is the read offset into prog. nodeStart is
     * NfaState.peekId() at the start of compile, so peekId() - nodeStart counts the states made
     * since then.
     */
    private int flags, pos, nodeStart;
    private final ByteArrayBuilder prog;
    /**
     * When true, compilation is held to 512 states, through copyFragment's budget and the check in
     * compile.
     */
    private final boolean hasLimit;
    /**
     * Saves flags for opcode 60 and restores them for 61, so flag groups nest.
     */
    private final CounterView flagStack = new CounterView();
    /**
     * fragStack is the operand stack of the postfix program; freeFrags pools released Fragment
     * objects for reuse by newFragment.
     */
    private final ObjectStack fragStack = new ObjectStack(), freeFrags = new ObjectStack();

    /**
     * A partially built NFA: start is the entry, and end is an exit state whose outgoing edge
     * stays unset until concat, alternate or compileUnary links it.
     */
    private static class Fragment {
        NfaState start, end;
        void setEnds(NfaState start, NfaState end) {
            this.start = start;
            this.end = end;
        }
    }

    RegexCompiler(ByteArrayBuilder prog, int flags, boolean hasLimit) {
        this.prog = prog;
        this.flags = flags;
        this.hasLimit = hasLimit;
    }

    /**
     * Adds left..right plus fold variants of every code point in it, so the cost grows with the
     * width of the range. With both bits set, 'a' adds 'A' through addUpperCase, then the width
     * variant of 'A', then in the second loop the width variant of 'a'.
     */
    private void addFoldedRange(IntRangeSet s, int left, int right) {
        s.addRange(left, right);
        boolean fold = (flags & 1) != 0;
        boolean fold2 = (flags & 2) != 0;
        if (fold) for (int i = left; i <= right; ++i) {
            int j = addUpperCase(s, i);
            if (j != i && fold2) {
                addFoldCase(s, j);
            }
        }
        if (fold2) for (int i = left; i <= right; ++i) {
            addFoldCase(s, i);
        }
    }

    /**
     * Reuses a pooled Fragment when one is free and clears its ends, so no stale states carry
     * over.
     */
    private Fragment newFragment() {
        Fragment f = freeFrags.size() > 0 ? (Fragment)freeFrags.pop() : new Fragment();
        f.setEnds(null, null);
        return f;
    }

    /**
     * Builds a split state with edges to both entries and joins both exits into one new match
     * state. a and b still point at the now-linked states, so callers release them only after this
     * returns.
     */
    private Fragment alternate(Fragment a, Fragment b) {
        NfaState split = new NfaState();
        NfaState match = new NfaState();
        split.link(a.start, b.start);
        a.end.setLeft(match);
        b.end.setLeft(match);
        Fragment f = newFragment();
        f.setEnds(split, match);
        return f;
    }

    /**
     * Compiles a character class. A newline in the set is compiled like a literal newline.
     * @param s a set of runes
     * @return the NFA fragment
     */
    private Fragment compileCharClass(IntRangeSet s) {
        // This branch handles sets where remove reports that no newline was present, so the whole
        // set compiles to one class state.
        if (!s.remove('\n')) {
            NfaState classMatch = new NfaState();
            NfaState classState = new NfaState(s, classMatch);
            Fragment f = newFragment();
            f.setEnds(classState, classMatch);
            return f;
        }
        // A set that held only a newline reduces to the newline fragment alone.
        if (s.isEmpty()) {
            return compileNotNewline();
        }
        NfaState classMatch = new NfaState();
        NfaState classState = new NfaState(s, classMatch);
        Fragment f1 = newFragment();
        f1.setEnds(classState, classMatch);
        Fragment f2 = compileNotNewline();
        // Otherwise the rest of the set and the newline fragment become two alternatives; for
        // example, a set of 'a' and newline becomes 'a' | newline.
        Fragment f3 = alternate(f1, f2);
        // These are released only after alternate has taken their states, because newFragment may
        // hand these same objects back.
        releaseFragment(f1);
        releaseFragment(f2);
        return f3;
    }

    private Fragment concat(Fragment a, Fragment b) {
        // a.end is read before newFragment and a.start after it. So a must not be released
        // beforehand, or the pool could return a itself with its ends cleared.
        a.end.setLeft(b.start);
        Fragment f = newFragment();
        f.setEnds(a.start, b.end);
        return f;
    }

    /**
     * Builds startCp | (endCp followed by flags2), so either the first rune alone or the two-rune
     * sequence matches; no case folding is applied.
     */
    private Fragment compileRangeCombo(int startCp, int endCp, int flags2) {
        Fragment a = compileRune(startCp);
        Fragment b = compileRune(endCp);
        Fragment c = compileRune(flags2);
        Fragment d = concat(b, c);
        releaseFragment(b);
        releaseFragment(c);
        Fragment e = alternate(a, d);
        releaseFragment(a);
        releaseFragment(d);
        return e;
    }

    /**
     * Compiles a newline, optionally preceded and followed by an anchor pseudo-rune
     * @return the NFA fragment
     */
    private Fragment compileNotNewline() {
        // Built as (0x110001)? newline (0x110000)?. The rune compileBoundary uses for a non-end
        // anchor may come before the newline, and the end-anchor rune may follow it; both use the
        // ? form of compileUnary.
        Fragment a = compileRune(0x110001);
        Fragment a1 = compileUnary(20, a);
        releaseFragment(a);
        Fragment b = compileRune('\n');
        Fragment c = compileRune(0x110000);
        Fragment c1 = compileUnary(20, c);
        releaseFragment(c);
        Fragment d = concat(a1, b);
        releaseFragment(a1);
        releaseFragment(b);
        Fragment e = concat(d, c1);
        releaseFragment(d);
        releaseFragment(c1);
        return e;
    }

    /**
     * Compiles a single rune
     * @param cp a rune
     * @return the NFA fragment
     */
    private Fragment compileRune(int cp) {
        // A one-rune class. It serves anchors and kana pieces as well as newline, so it never
        // folds case.
        IntRangeSet s = new IntRangeSet();
        s.add(cp);
        NfaState match = new NfaState();
        NfaState classState = new NfaState(s, match);
        Fragment f = newFragment();
        f.setEnds(classState, match);
        return f;
    }

    /**
     * Compiles a repetition. It is implemented by creating {@code n} independent NFAs
     * @param f an NFA fragment
     * @param from range repeat start
     * @return the NFA fragment
     */
    private Fragment compileRepeat(Fragment f, int from) throws RegexException {
        // Requires from >= 1, because the first pop needs one copy; compileRepeatRange only calls
        // it with from of 1 or more.
        ObjectStack frames = new ObjectStack();
        for (int i = 0; i < from; ++i) {
            frames.push(copyFragment(f));
        }
        // For from = 3, copies c1, c2 and c3 are pushed; base starts as c3, becomes c3 c2, then c3
        // c2 c1. The copies are identical, so the reversed order does not matter, and f itself is
        // not linked in.
        Fragment base = (Fragment)frames.pop();
        while (!frames.isEmpty()) {
            Fragment c = (Fragment)frames.pop();
            Fragment c2 = concat(base, c);
            releaseFragment(base);
            releaseFragment(c);
            base = c2;
        }
        return base;
    }

    /**
     * Compiles one of {@code ?*+} (20, 21, 22)
     * @param nodeType one of {@code ?*+}
     * @param f an NFA fragment
     * @return the modified NFA fragment
     */
    private Fragment compileUnary(int nodeType, Fragment f) {
        NfaState start = new NfaState();
        NfaState match = new NfaState();
        // For 21 and 22 the exit loops back to the entry; for 20 its first target is null. The
        // exit's other target is the new match state.
        NfaState next = nodeType == 21 || nodeType == 22 ? f.start : null;
        f.end.link(next, match);
        // For 20 and 21, start also gets an edge straight to match, so f can be skipped; for 22
        // that target is null, so f is entered at least once.
        next = nodeType == 20 || nodeType == 21 ?  match : null;
        start.link(f.start, next);
        Fragment f2 = newFragment();
        f2.setEnds(start, match);
        return f2;
    }

    /**
     * Concatenates from optional copies of f, so it matches between zero and from occurrences;
     * from = 2 gives f? f?. compileRepeatRange uses it for the part above the lower bound, and it
     * requires from >= 1.
     */
    private Fragment compileAtLeast(Fragment f, int from) throws RegexException {
        ObjectStack frames = new ObjectStack();
        for (int i = 0; i < from; ++i) {
            Fragment c1 = copyFragment(f);
            Fragment c2 = compileUnary(20, c1);
            releaseFragment(c1);
            frames.push(c2);
        }
        Fragment base = (Fragment)frames.pop();
        while (!frames.isEmpty()) {
            Fragment c = (Fragment)frames.pop();
            Fragment c2 = concat(base, c);
            releaseFragment(base);
            releaseFragment(c);
            base = c2;
        }
        return base;
    }

    private Fragment copyFragment(Fragment fragment1) throws RegexException {
        // The remaining state budget: with 500 states made since compile began, lim is 12; without
        // a limit it is unbounded.
        int lim = hasLimit ? 512 - (NfaState.peekId() - nodeStart) : Integer.MAX_VALUE;
        HashMap<NfaState, NfaState> map = new HashMap<>();
        // map collects original-to-copy pairs during the copy, which is how the copied exit state
        // is found.
        NfaState start = fragment1.start.copyGraph(map, lim);
        NfaState end = map.get(fragment1.end);
        Fragment fragment2 = newFragment();
        fragment2.setEnds(start, end);
        return fragment2;
    }

    /**
     * Returns only the Fragment holder to the pool; its NfaStates stay in the graph, and the
     * caller must not use the holder afterwards.
     */
    private void releaseFragment(Fragment fragment1) {
        freeFrags.push(fragment1);
    }

    private void alternateTop() {
        // The top of the stack is the right operand, so popping b first keeps a | b in program
        // order.
        Fragment b = (Fragment)fragStack.pop(), a = (Fragment)fragStack.pop();
        Fragment c = alternate(a, b);
        releaseFragment(a);
        releaseFragment(b);
        fragStack.push(c);
    }

    private void compileAnyExceptNewline() {
        // Complements the set holding only newline and clips it to 0..0x10FFFF, so the anchor
        // pseudo-runes are excluded; no fold flags apply.
        IntRangeSet set = new IntRangeSet();
        set.add('\n');
        set.invert();
        set.retainRange(0, 0x10FFFF);
        pushCharClass(set);
    }

    /**
     * Compiles an anchor as a single pseudo-rune beyond the Unicode range
     * @param isEnd selects rune {@code 0x110000}; if {@code false}, {@code 0x110001}
     */
    private void compileBoundary(boolean isEnd) {
        Fragment f = compileRune(isEnd ? 0x110000 : 0x110001);
        fragStack.push(f);
    }

    private void compileLiteral() {
        Fragment f = null;
        // The operand is a 4-byte code point that follows the opcode.
        int cp = prog.readInt(pos);
        pos += 4;

        // A literal newline gets the same anchor-tolerant form as a newline inside a class.
        if (cp == '\n') {
            f = compileNotNewline();
        }
        else if ((flags & 2) != 0) {
            // a kana may also match its base followed by a half-width (semi-)voiced sound mark
            int cp2 = SearchEngine.voicedBase(cp);
            if (cp2 > 0) {
                // Matches cp alone or its base cp2 followed by 65438; the next branch does the
                // same with 65439.
                f = compileRangeCombo(cp, cp2, 65438);
            }
            else if ((cp2 = SearchEngine.semiVoicedBase(cp)) > 0) {
                f = compileRangeCombo(cp, cp2, 65439);
            }
        }
        // Used when no earlier branch built a fragment: the code point plus its fold variants
        // under the active flags.
        if (f == null) {
            IntRangeSet set = new IntRangeSet();
            addFoldedRange(set, cp, cp);
            NfaState match = new NfaState();
            NfaState classState = new NfaState(set, match);
            f = newFragment();
            f.setEnds(classState, match);
        }
        fragStack.push(f);
    }

    private void compileEscape() {
        // One operand byte selects the named class.
        int type = (int)prog.byteAt(pos++);
        IntRangeSet set = new IntRangeSet();
        addNamedClass(set, type);
        pushCharClass(set);
    }

    private void pushCharClass(IntRangeSet set) {
        Fragment f = compileCharClass(set);
        fragStack.push(f);
    }

    /**
     * Reads sub-opcodes until 43: 40 carries one 4-byte code point, 41 carries two as a range, and
     * 42 carries one class-type byte.
     */
    private void compileBracket(boolean comp) {
        IntRangeSet set = new IntRangeSet();
        PARSE_BRACKET:
        while (true) {
            switch (prog.byteAt(pos++)) {
                case 40:
                    int left = prog.readInt(pos);
                    pos += 4;
                    addFoldedRange(set, left, left);
                    continue;
                case 41:
                    left = prog.readInt(pos);
                    pos += 4;
                    int right = prog.readInt(pos);
                    pos += 4;
                    // A reversed range such as 0x7A..0x61 is swapped to 0x61..0x7A rather than
                    // rejected.
                    if (left > right) {
                        int tmp = left;
                        left = right;
                        right = tmp;
                    }
                    addFoldedRange(set, left, right);
                    continue;
                case 42:
                    int type = (int)prog.byteAt(pos++);
                    addNamedClass(set, type);
                    continue;
                case 43:
                    // The complement is taken after folding, so fold variants are excluded too. It
                    // is clipped to 0x10FFFF so the anchor pseudo-runes never match a negated
                    // class.
                    if (comp) {
                        set.invert();
                        set.retainRange(0, 0x10FFFF);
                    }
                    pushCharClass(set);
                    break PARSE_BRACKET;
            }
        }
    }

    private void concatTop() {
        Fragment b = (Fragment)fragStack.pop();
        Fragment a = (Fragment)fragStack.pop();
        Fragment c = concat(a, b);
        releaseFragment(a);
        releaseFragment(b);
        fragStack.push(c);
    }

    private void compileUnaryOp(int type) {
        // Replaces the top fragment with its ?, * or + form; type is the opcode 20, 21 or 22.
        Fragment src = (Fragment)fragStack.pop();
        Fragment dest = compileUnary(type, src);
        releaseFragment(src);
        fragStack.push(dest);
    }

    private void compileRepeatRange() throws RegexException {
        // The bounds are two 2-byte values that follow opcode 23.
        int from = prog.readShort(pos);
        pos += 2;
        int to = prog.readShort(pos);
        pos += 2;
        if (from == 0 && to == 0) {
            return;
        }
        // An upper bound below the lower one is raised to it, so {3,1} acts as {3}.
        if (to < from) to = from;
        if (from == to) {
            switch (from) {
                // {1} leaves the operand on the stack unchanged.
                case 1: return;
            }
            Fragment src = (Fragment)fragStack.pop();
            Fragment dest = compileRepeat(src, from);
            releaseFragment(src);
            fragStack.push(dest);
        }
        else {
            Fragment src = (Fragment)fragStack.pop();
            Fragment right;

            // 0x7FFF stands for an open upper bound
            if (to == 0x7FFF) {
                // For {2,}, right is a starred copy and left is two more copies, giving f f f*.
                Fragment tmp = copyFragment(src);
                right = compileUnary(21, tmp);
                releaseFragment(tmp);
            }
            else {
                // For {2,4}, right is f? f? and left is f f, giving two to four occurrences; to -
                // from is at least 1 here.
                right = compileAtLeast(src, to - from);
            }
            Fragment combined;
            // With a zero lower bound only the optional part is kept, so {0,3} becomes f? f? f?.
            if (from == 0) {
                combined = right;
            }
            else {
                Fragment left = compileRepeat(src, from);
                combined = concat(left, right);
                releaseFragment(left);
                releaseFragment(right);
            }
            fragStack.push(combined);
            // src is released only after both copies are made; its own states are not linked into
            // combined.
            releaseFragment(src);
        }
    }

    /**
     * Types: 50 whitespace, 52 ASCII letters, 53 digits, 55 hex digits, 56 digits, letters and
     * underscore. 51, 54 and 57 are the complements of 50, 53 and 56. With flag bit 2 each class
     * gets extra code points before any complement is taken, and an unknown type adds nothing.
     */
    private void addNamedClass(IntRangeSet s, int type) {
        switch (type) {
            case 50:
            case 51:
                s.add('\t');
                s.add('\n');
                s.add('\f');
                s.add('\r');
                s.add(' ');
                if ((flags & 2) != 0) {
                    s.add(12288);
                }
                if (type != 51) break;
                s.invert();
                s.retainRange(0, 0x10FFFF);
                break;
            case 52:
                s.addRange('A', 'Z');
                s.addRange('a', 'z');
                if ((flags & 2) != 0) {
                    s.addRange(65313, 65338);
                    s.addRange(65345, 65370);
                }
                break;
            case 53:
            case 54:
                s.addRange('0', '9');
                if ((flags & 2) != 0) {
                    s.addRange(65296, 65305);
                }
                if (type != 54) break;
                s.invert();
                s.retainRange(0, 0x10FFFF);
                break;
            case 55:
                s.addRange('0', '9');
                s.addRange('A', 'F');
                s.addRange('a', 'f');
                if ((flags & 2) != 0) {
                    s.addRange(65296, 65305);
                    s.addRange(65313, 65318);
                    s.addRange(65345, 65350);
                }
                break;
            case 56:
            case 57:
                s.addRange('0', '9');
                s.addRange('A', 'Z');
                s.addRange('a', 'z');
                s.add('_');
                if ((flags & 2) != 0) {
                    s.addRange(65296, 65305);
                    s.addRange(65313, 65338);
                    s.addRange(65345, 65370);
                    s.add(65343);
                }
                if (type != 57) break;
                s.invert();
                s.retainRange(0, 0x10FFFF);
                break;
        }
    }

    /**
     * Adds only one case partner: the upper-case form if it differs, otherwise the lower-case
     * form. 'a' adds and returns 'A', 'A' adds and returns 'a', and '1' adds nothing and returns
     * '1'. addFoldedRange uses the returned value to width-fold the partner too.
     */
    private int addUpperCase(IntRangeSet keys, int c) {
        int c2 = Character.toUpperCase(c);
        if (c2 != c) {
            keys.add(c2);
            return c2;
        }
        c2 = Character.toLowerCase(c);
        if (c2 != c) {
            keys.add(c2);
            return c2;
        }
        return c;
    }

    /**
     * Same pattern for width forms through SearchEngine; reverseWidthVariant is tried only when
     * widthVariant returns c unchanged.
     */
    private int addFoldCase(IntRangeSet keys, int c) {
        int c2 = SearchEngine.widthVariant(c);
        if (c2 != c) {
            keys.add(c2);
            return c2;
        }
        c2 = SearchEngine.reverseWidthVariant(c);
        if (c2 != c) {
            keys.add(c2);
            return c2;
        }
        return c;
    }

    /**
     * The result is the fragment left on top of fragStack after the last opcode.
     */
    synchronized CompileResult compile() throws RegexException {
        // Taken before any state is created, so the final size counts only this compile's states.
        nodeStart = NfaState.peekId();
        pos = 0;

        ByteArrayBuilder buf = prog;
        // Becomes true once any repeat opcode runs; from then on, the 512-state check runs after
        // every opcode.
        boolean added = false;
        for (int len = buf.getSize(); pos < len;) {
            byte b = buf.byteAt(pos++);
            // each opcode is followed by its operands in the program
            switch (b) {
                case 1: compileLiteral(); break;
                case 3: compileBracket(false); break;
                case 4: compileBracket(true); break;
                case 31: alternateTop(); break;
                case 5: compileEscape(); break;
                case 2: compileAnyExceptNewline(); break;
                case 30: concatTop(); break;
                case 10: compileBoundary(true); break;
                case 11: compileBoundary(false); break;
                case 20:
                case 21:
                case 22: compileUnaryOp(b); break;
                case 60: {
                    // save the flags, then clear the high-half bits and set the low-half bits
                    flagStack.push(flags);
                    int newBits = prog.readInt(pos);
                    // Example: with flags 1 and newBits 0x00010002, (1 | 2) & ~1 = 2, which turns
                    // on width folding and turns off case folding. A bit named in both halves ends
                    // up cleared, because clearing is applied last.
                    flags = (flags | newBits & 0xFFFF) & ~(newBits >> 16 & 0xFFFF);
                    pos += 4;
                    break;
                }
                case 61: {
                    // restore the saved flags
                    flags = flagStack.pop();
                    break;
                }
                case 23: {
                    compileRepeatRange();
                    added = true;
                    break;
                }
            }
            // Error code 7 is raised when the states made by this compile exceed 512.
            if (added && hasLimit && NfaState.peekId() - nodeStart > 512) {
                throw new RegexException(7);
            }
        }
        // pos stays 0 only for an empty program, which compiles to one lone state of size 1.
        if (pos == 0) {
            return new CompileResult(new NfaState(), 1);
        }
        Fragment fragment1 = (Fragment)fragStack.pop();
        CompileResult result = new CompileResult(fragment1.start, NfaState.peekId() - nodeStart);
        releaseFragment(fragment1);
        return result;
    }
}
