/*
 * Keeps the Windows-31J checks and thread storage of ShiftJisDatCache for an OutsideSite, but
 * board menu parsing and board list loading both throw UnsupportedOperationException.
 */
package app.cache;

import app.source.OutsideSite;
import prefs.PrefsStore;

public class ReadOnlyDatCache extends ShiftJisDatCache {
    
    @Override
    protected BoardParser openSubjectReader(String dataFile) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void loadBoardLists(String datFile, PrefsStore store) {
        throw new UnsupportedOperationException();
    }

    protected ReadOnlyDatCache(OutsideSite site) {
        super(site);
    }
}
