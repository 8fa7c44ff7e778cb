package com.gmail.aosoan.download.sure;

import app.helpers.DottedNumbers;
import app.json.JsonObject;
import app.source.BoardSite;
import app.source.SiteRegistry;
import app.util.IntRangeSet;

import java.net.URL;

/**
 * A thread kept in the sure profiles: the board URL, the thread key, its title, the numbers of the
 * last stored and last read replies, status flags (2 read error, 8 new replies, 16 not available,
 * 32 ochi) and the list position. The file name is the key plus the site's file extension.
 */
public class ThreadItem extends RemoteFile {
    public final String key;
    public final long timestamp;
    private final String title;
    private int lastResNo;
    private int maxReadResNo;
    private int flags;
    private int fromPos;
    private int toPos;
    private JsonObject board;
    private IntRangeSet extras = new IntRangeSet();
    private boolean changed;

    public ThreadItem(URL url, String key, String title, int lastResNo, int maxReadResNo, int flags, int topIndex, int topOffset) {
        // The file name is the key plus the site's file extension. When no site matches the URL
        // the extension is empty and the name is the bare key.
        super(url, key + extensionOf(url), title);
        this.key = key;
        // The timestamp is taken from the leading number of the key.
        this.timestamp = DottedNumbers.parseLeadingLong(key);
        // Only this field is defaulted to "", so getDisplayName never returns null even when the
        // profile has no title.
        this.title = (title == null) ? "" : title;
        this.lastResNo = lastResNo;
        this.maxReadResNo = maxReadResNo;
        this.flags = flags;
        // getFromPos and getToPos return the constructor's topIndex and topOffset.
        this.fromPos = topIndex;
        this.toPos = topOffset;
        // An item just read from the profiles counts as saved.
        changed = false;
    }

    private static String extensionOf(URL url) {
        BoardSite site = SiteRegistry.findByUrl(url);
        return (site == null) ? "" : site.getFileExtension();
    }

    public String getKey() {
        return key;
    }

    /** The same thread gives the same id in the sure profiles and in favorites. */
    public String getId() {
        return getBaseName();
    }

    /** The thread's title as stored in the sure profiles. */
    public synchronized String getDisplayName() {
        return title;
    }

    public String getBoardUrl() {
        return getUrlString();
    }

    public synchronized int getLastResNo() {
        return lastResNo;
    }

    public synchronized void setLastResNo(int lastResNo) {
        this.lastResNo = lastResNo;
        changed = true;
    }

    public synchronized int getMaxReadResNo() {
        return maxReadResNo;
    }

    public synchronized void setMaxReadResNo(int maxReadResNo) {
        this.maxReadResNo = maxReadResNo;
        changed = true;
    }

    public synchronized int getFlags() {
        return flags;
    }

    public synchronized void setFlags(int flags) {
        // Only a real change marks the item unsaved, so calling markPending on a thread already
        // pending leaves it clean.
        if (this.flags != flags) {
            this.flags = flags;
            changed = true;
        }
    }

    /** A new log was stored: the thread now has replies not yet read. */
    public void markPending() {
        setFlags(getFlags() | 8);
    }

    public synchronized int getFromPos() {
        return fromPos;
    }

    public synchronized int getToPos() {
        return toPos;
    }

    public synchronized void setPos(int fromPos, int toPos) {
        this.fromPos = fromPos;
        this.toPos = toPos;
        changed = true;
    }

    public synchronized IntRangeSet getExtras() {
        return extras;
    }

    synchronized void clearExtras() {
        // This swaps in a new set rather than emptying the old one, so sets already obtained from
        // getExtras keep their contents. The changed flag is not set.
        extras = new IntRangeSet();
    }

    public synchronized JsonObject getBoard() {
        return board;
    }

    /** The stored JSON now matches this thread. */
    public synchronized void setBoard(JsonObject board) {
        this.board = board;
        // After this, the stored JSON is taken as the saved form of the item, so pending edits no
        // longer count.
        changed = false;
    }

    public synchronized boolean isChanged() {
        return changed;
    }

    @Override
    public synchronized void setUrl(URL url) {
        super.setUrl(url);
        // Moving a board changes the saved URL, so the item must be written again.
        changed = true;
    }
}
