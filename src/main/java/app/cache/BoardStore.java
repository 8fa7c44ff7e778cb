/*
 * Persists an active and an inactive thread list, plus the selected index, as one JSON document.
 * load turns each entry into a ThreadItem and hands both lists and a clamped selection to the
 * shared ThreadList. It skips entries that lack a key or whose board URL is invalid or unknown to
 * SiteRegistry. save rebuilds the document only when the list reports unsaved changes, and writes
 * it through a temporary file. Each ThreadItem keeps the JSON object it was read from or last
 * encoded to, so an unchanged item is written back as that same object.
 */
package app.cache;

import com.gmail.aosoan.util.AoLog;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class BoardStore {
    /**
     * The single list that load fills and save writes; callers reach it through getCache.
     */
    private final com.gmail.aosoan.download.sure.ThreadList cache = new com.gmail.aosoan.download.sure.ThreadList();

    /**
     * Returns null for any entry it cannot use; numbers are read as longs and narrowed to int.
     */
    private com.gmail.aosoan.download.sure.ThreadItem parseBoard(app.json.JsonObject item) {
        String boardUrl = item.getString("boardUrl", null);
        if (boardUrl == null) {
            return null;
        }

        URL url;
        try {
            url = new URL(boardUrl);
        } catch (MalformedURLException e) {
            AoLog.d(e.toString());
            url = null;
        }

        if (url == null) {
            return null;
        } else if (app.source.SiteRegistry.findByUrl(url) == null) {
            return null;
        } else {
            String key = item.getString("key", null);
            if (key == null) {
                return null;
            } else {
                String title = item.getString("title", "");
                int lastResNo = (int)item.getLong("lastResNo", 0L);
                int maxReadResNo = (int)item.getLong("maxReadResNo", 0L);
                // Status booleans map to bits: readError 2, hasNewReses 8, notAvailable 16, ochi
                // 32. For example readError and ochi both true give 34.
                int flags = 0;
                app.json.JsonObject status = item.getObject("status");
                if (status != null) {
                    if (status.getBoolean("readError", false)) {
                        flags = 2;
                    }

                    if (status.getBoolean("hasNewReses", false)) {
                        flags |= 8;
                    }

                    if (status.getBoolean("notAvailable", false)) {
                        flags |= 16;
                    }

                    if (status.getBoolean("ochi", false)) {
                        flags |= 32;
                    }
                }

                int topIndex = (int)item.getLong("topIndex", 0L);
                int topOffset = (int)item.getLong("topOffset", 0L);
                com.gmail.aosoan.download.sure.ThreadItem thread = new com.gmail.aosoan.download.sure.ThreadItem(url, key, title, lastResNo, maxReadResNo, flags, topIndex, topOffset);
                // Keeps the source object so encodeBoard can reuse it while the item is unchanged.
                thread.setBoard(item);
                return thread;
            }
        }
    }

    private app.json.JsonObject encodeBoard(com.gmail.aosoan.download.sure.ThreadItem thread) {
        // An unchanged item with a stored object is returned as is, keeping any keys this code
        // does not read.
        if (!thread.isChanged()) {
            app.json.JsonObject stored = thread.getBoard();
            if (stored != null) {
                return stored;
            }
        }

        app.json.JsonObject item = new app.json.JsonObject();
        item.putString("boardUrl", thread.getBoardUrl());
        item.putString("key", thread.key);
        item.putString("title", thread.getDisplayName());
        item.putLong("lastResNo", thread.getLastResNo());
        item.putLong("maxReadResNo", thread.getMaxReadResNo());
        // Only bits 2, 8, 16 and 32 are written; the status object is always present, possibly
        // empty.
        app.json.JsonObject status = new app.json.JsonObject();
        int flags = thread.getFlags();
        if ((flags & 2) != 0) {
            status.putBoolean("readError", true);
        }

        if ((flags & 8) != 0) {
            status.putBoolean("hasNewReses", true);
        }

        if ((flags & 16) != 0) {
            status.putBoolean("notAvailable", true);
        }

        if ((flags & 32) != 0) {
            status.putBoolean("ochi", true);
        }

        item.putObject("status", status);
        // getFromPos is stored as topIndex and getToPos as topOffset, the keys parseBoard reads
        // them back from.
        item.putLong("topIndex", thread.getFromPos());
        item.putLong("topOffset", thread.getToPos());
        // Stores the new object so later saves reuse it until the item changes again.
        thread.setBoard(item);
        return item;
    }

    public com.gmail.aosoan.download.sure.ThreadList getCache() {
        return this.cache;
    }

    /**
     * A missing or malformed file yields empty lists; any other read error is rethrown unchecked.
     */
    void load(String path) {
        app.json.JsonObject root;
        try {
            root = app.json.JsonReader.readFile(path);
        } catch (FileNotFoundException e) {
            root = new app.json.JsonObject();
        } catch (IOException e) {
            AoLog.d(e.toString());
            throw new RuntimeException(e);
        } catch (app.json.JsonException e) {
            AoLog.d(e.toString());
            root = new app.json.JsonObject();
        }

        List active = new ArrayList();
        app.json.JsonArray items = root.getArray("items");
        if (items == null) {
            items = new app.json.JsonArray();
            root.putArray("items", items);
        }

        int count = items.size();

        com.gmail.aosoan.download.sure.ThreadItem thread;
        for(int index = 0; index < count; ++index) {
            app.json.JsonObject item = items.getObject(index);
            if (item != null) {
                thread = this.parseBoard(item);
                if (thread != null) {
                    active.add(thread);
                }
            }
        }

        // Clamp the stored selection to the loaded items; -1 when there are none.
        count = active.size();
        if (count == 0) {
            count = -1;
        } else {
            // With three loaded items, a stored index of 5 becomes 2, and a missing or negative
            // one becomes 0.
            int currentIndex = (int)root.getLong("currentIndex", -1L);
            if (currentIndex < 0) {
                count = 0;
            } else {
                if (count <= currentIndex) {
                    --count;
                } else {
                    count = currentIndex;
                }

            }
        }

        List inactive = new ArrayList();
        items = root.getArray("inactiveItems");
        if (items == null) {
            items = new app.json.JsonArray();
            root.putArray("inactiveItems", items);
        }

        int inactiveCount = items.size();

        for(int index = 0; index < inactiveCount; ++index) {
            app.json.JsonObject item = items.getObject(index);
            if (item != null) {
                thread = this.parseBoard(item);
                if (thread != null) {
                    inactive.add(thread);
                }
            }
        }

        // The lists are installed before the selection is set, so the index refers to the new
        // active list.
        this.cache.replaceThreads(active, inactive);
        this.cache.setSelectedIndex(count);
        this.cache.commitSelection();
    }

    /**
     * Returns false without touching the disk when there is nothing to save, and true once the
     * target file has been replaced.
     */
    boolean save(String targetDir, String tempDir, String fileName) throws IOException {
        com.gmail.aosoan.download.sure.ThreadList list = this.cache;
        if (!list.hasUnsavedChanges()) {
            return false;
        } else {
            app.json.JsonObject root = new app.json.JsonObject();
            app.json.JsonArray items = new app.json.JsonArray();
            int count = list.getActiveCount();

            int index;
            for(index = 0; index < count; ++index) {
                com.gmail.aosoan.download.sure.ThreadItem thread = list.getActiveThread(index);
                items.addObject(this.encodeBoard(thread));
            }

            root.putArray("items", items);
            root.putLong("currentIndex", list.getSelectedIndex());
            items = new app.json.JsonArray();
            count = list.getArchivedCount();

            for(index = 0; index < count; ++index) {
                com.gmail.aosoan.download.sure.ThreadItem thread = list.getArchivedThread(index);
                items.addObject(this.encodeBoard(thread));
            }

            root.putArray("inactiveItems", items);
            // Paths are plain concatenations, so both directory arguments need a trailing
            // separator.
            String targetPath = targetDir + fileName;
            String tempPath = tempDir + app.util.FileOps.uniqueName(null);
            boolean failed = false;

            // Written to a temporary file first, then moved over the target.
            try {
                // failed is set before writing so that an exception from the write or the move
                // deletes the temporary file. commitSelection runs only after the move has
                // succeeded.
                failed = true;
                app.json.JsonOutput.writeFile(tempPath, root);
                app.util.FileOps.moveFile(tempPath, targetPath);
                list.commitSelection();
                failed = false;
            } finally {
                if (failed) {
                    app.util.FileOps.deleteFile(tempPath);
                }
            }

            return true;
        }
    }
}
