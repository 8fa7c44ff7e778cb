/*
 * Keeps a store of key settings read from an INI-style file at PostStore's mona path, in one
 * static PrefsStore. load must be called before isUnavailable, setKey, reset or delete, because
 * they use the store without a null check. Writes go to a temporary file in the post root
 * directory that is then moved over the target, and the temporary file is deleted when the write
 * or move fails.
 */
package com.gmail.aosoan.forum.post;

import com.gmail.aosoan.util.AoLog;

import app.util.FileOps;
import prefs.IniReader;
import prefs.IniWriter;
import prefs.PrefsStore;

import java.io.File;
import java.io.IOException;

public abstract class MonaKeyStore {

    private static PrefsStore store;

    public static void delete() {
        String path = PostStore.getMonaPropsPath();
        FileOps.delete(path);
        // Clears the in-memory store too, so later reads see no values until the next load.
        store.clear();
    }

    public static void load() {
        store = read();
    }

    public static boolean isMissing() {
        String path = PostStore.getMonaPropsPath();
        // Checks only the file on disk, so it works before load.
        return !new File(path).exists();
    }

    public static boolean isUnavailable() {
        return store.getBoolean("unavailableMonaKey", false);
    }

    private static PrefsStore read() {
        String path = PostStore.getMonaPropsPath();
        try {
            return IniReader.open(path);
        }
        catch (IOException e) {
            AoLog.logError(e.toString());
            throw new RuntimeException(e);
        }
    }

    static void reset() {
        setKey("00000000-0000-0000-0000-000000000000");
    }

    private static void writeStore(PrefsStore store) {

        String from = PostStore.getMonaPropsPath();
        // 一時ファイルに書き込んでから置き換える。
        String to = PostDirectory.getRootDir() + FileOps.tempFileName("mona");
        boolean success = false;

        try {
            IniWriter.writeToFile(to, store);
            FileOps.move(to, from);
            success = true;
        }
        catch (IOException e) {
            AoLog.logError(e.toString());
            throw new RuntimeException(e);
        }
        finally {
            if (!success) {
                FileOps.delete(to);
            }
        }
    }

    static void setKey(String key) {
        store.setString("monaKey", key);
        writeStore(store);
    }
}
