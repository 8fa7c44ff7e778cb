/*
 * Removes a downloaded post's stored data. With auto sync on, it first drops cached images under
 * the file's base name. It removes the Samba entry for the file's folder when that folder is
 * neither in the board profiles nor a known thread. Finally, it deletes the entry from the
 * thread's cache.
 */
package com.gmail.aosoan.download.sure;

import com.gmail.aosoan.forum.post.PostStore;
import com.gmail.aosoan.colortheme.pref.AppPrefs;
import com.gmail.aosoan.subjects.SubjectList;

import app.cache.DataCache;
import app.transfer.ImageCache;

import java.io.IOException;

public abstract class PostActions {
    public static void handlePost(RemoteFile aRemoteFile) throws IOException {
        if (AppPrefs.isAutoSync()) {
            ImageCache.getInstance().removeAllOf(aRemoteFile.getBaseName());
        }

        String folder = aRemoteFile.getFolder();
        SubjectList boards = DataCache.getBoardProfilesData();
        ThreadList threads = DataCache.getSureProfiles();

        if (!boards.contains(folder) && !threads.containsThread(folder)) {
            PostStore.removeSambaEntry(folder);
        }

        DataCache.getCacheForThread(aRemoteFile).deleteRes(aRemoteFile);
    }
}
