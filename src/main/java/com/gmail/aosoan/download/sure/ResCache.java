package com.gmail.aosoan.download.sure;

import app.cache.DataCache;
import com.gmail.aosoan.util.AoLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The records of one thread: marks the posts that the user hid, and saves their numbers when one
 * changes.
 */
class ResCache implements DisplayOptions {
    private final RemoteFile thread;
    private final ResList master;

    ResCache(RemoteFile thread, ResList master) {
        this.thread = thread;
        this.master = master;
    }

    /**
     * Sets the hidden bit on the posts whose numbers were saved.
     */
    void load() {
        List nos;
        try {
            nos = DataCache.getCacheForThread(thread).readResNos(thread);
        } catch (RuntimeException e) {
            // no saved numbers yet
            return;
        }
        if (nos == null) {
            return;
        }
        for (Object no : nos) {
            int index = master.indexOfNumber((Integer) no);
            if (index >= 0) {
                master.get(index).status |= 1;
            }
        }
    }

    @Override
    public void updateRecord(SureItem item) {
        List nos = new ArrayList();
        for (SureItem r : master) {
            if ((r.status & 1) != 0) {
                nos.add(r.resNo);
            }
        }
        try {
            DataCache.getCacheForThread(thread).saveAbnResNos(thread, nos);
        } catch (IOException e) {
            AoLog.logError(e.toString());
        }
    }
}
