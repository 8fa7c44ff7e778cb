package com.gmail.aosoan.download.sure;

/**
 * A range of reply numbers, as an anchor ">>start-end" names it.
 */
class ResRange {
    final int start;
    final int end;

    ResRange(int start, int end) {
        this.start = start;
        this.end = end;
    }
}
