package com.gmail.aosoan.download.sure;

/**
 * What the list rows are given to keep the changes made on them.
 */
interface DisplayOptions extends RecordUpdater {
}
