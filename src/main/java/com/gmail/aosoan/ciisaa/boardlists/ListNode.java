/*
 * Node of the flattened board list tree. It holds a type (1 for a board and 2 for a subject in the
 * row view), a value, a parent link, a checked state and a highlight range. clear empties a node
 * for the pool and reuse fills it again.
 */
package com.gmail.aosoan.ciisaa.boardlists;

class ListNode {

    int type;
    private Object value;
    //parent node, or null
    private ListNode next;

    private boolean checked;

    //highlighted range of the row text
    int selectionStart = -1;
    int selectionEnd = -1;

    ListNode(int type, Object entry, ListNode nextLimb) {
        this.type = type;
        this.value = entry;
        this.next = nextLimb;
    }

    void clear() {
        this.type = 0;
        this.value = null;
        this.next = null;
        this.checked = false;
        this.selectionStart = this.selectionEnd = -1;
    }

    void resetSelection() {
        this.selectionStart = this.selectionEnd = -1;
    }

    Object getValue() {
        return this.value;
    }

    int depth() {
        // Counts the parent links recursively; for example, a subject whose parent has a parent of
        // its own has depth 2.
        return (this.next == null) ? (0) : (1 + this.next.depth());
    }

    ListNode getNext() {
        return this.next;
    }

    boolean isChecked() {
        return this.checked;
    }

    void reuse(int type, Object entry, ListNode parentCat) {
        this.type = type;
        this.value = entry;
        this.next = parentCat;
        // Checked state and selection are reset so that a pooled node carries nothing over from
        // its last use.
        this.checked = false;
        this.selectionStart = this.selectionEnd = -1;
    }

    /**
     * Sets the checked state; ignored unless this node is of type 1.
     */
    void setChecked(boolean state) {
        if (this.type != 1) return;
        this.checked = state;
    }

}
