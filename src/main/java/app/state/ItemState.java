/*
 * Tracks an item's current x and y next to a saved copy, so a caller can move it with setPosition
 * and later ask isModified whether it has left the position recorded by the last reset.
 */
package app.state;

import app.source.BoardSite;

public class ItemState {
    private boolean dirty;
    private int savedX;
    private int savedY;

    public final BoardSite owner;
    private int x;
    private int y;

    public ItemState(BoardSite owner, int x, int y) {
        this.owner = owner;
        this.x = x;
        this.y = y;
        // Taking the baseline here makes a new item report unmodified until it is moved.
        this.reset();
    }

    public void reset() {
        this.dirty = false;
        this.savedX = this.x;
        this.savedY = this.y;
    }

    public int getX() {
        return this.x;
    }

    public int getY() {
        return this.y;
    }

    public boolean isModified() {
        // Moving an item away and back to its saved position reads as unmodified, since only the
        // values are compared.
        return this.dirty || this.x != this.savedX || this.y != this.savedY;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public String toString() {
        return this.owner.label;
    }
}
