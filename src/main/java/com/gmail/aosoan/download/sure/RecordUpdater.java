package com.gmail.aosoan.download.sure;

/**
 * Keeps a post's changed status (hidden or not).
 */
interface RecordUpdater {
    void updateRecord(SureItem item);
}
