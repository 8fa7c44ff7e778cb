package com.gmail.aosoan.download.sure;

/**
 * Where the search stands in the list: the row, the field (ResView's view index) and the offset
 * in that field.
 */
class SearchFieldPosition {
    final int position;
    final int viewIndex;
    final int charOffset;

    SearchFieldPosition(int position, int viewIndex, int charOffset) {
        this.position = position;
        this.viewIndex = viewIndex;
        this.charOffset = charOffset;
    }
}
