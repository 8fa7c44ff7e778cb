/*
 * Clears a thread's cached data for a refresh, keeping its samba entry while the thread is still
 * listed in the download profiles.
 */
package com.gmail.aosoan.subjects;

import app.cache.DataCache;
import com.gmail.aosoan.forum.post.PostStore;

public abstract class ThreadActions {
  public static void refreshThread( SubjectInfo subjectInfo ){
    String threadPath = subjectInfo.resolveCachedPath();
    // The samba entry is removed only when no download profile refers to this thread path.
    if( !DataCache.getSureProfiles().contains( threadPath ) ){
      PostStore.removeSambaEntry( threadPath );
    }
    // The cache is chosen per subject, so the deletion targets the store that holds this thread.
    DataCache cache = DataCache.getCacheForSubject( subjectInfo );
    cache.deleteSubject( subjectInfo );
  }
}
