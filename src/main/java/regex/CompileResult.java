/*
 * Pairs the entry state of a compiled NFA with the number of states created while compiling it.
 */
package regex;

class CompileResult {

    private final NfaState start;
    private final int size;

    CompileResult(NfaState start, int size) {
        this.start = start;
        this.size = size;
    }

    int getSize() {
        return size;
    }

    NfaState getStart() {
        return start;
    }
}
