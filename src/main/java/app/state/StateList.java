/*
 * Holds ItemState entries together with a revision snapshot and answers list-wide questions: which
 * entry belongs to a named site, and whether anything changed since the last reset. Elements are
 * cast to ItemState, so any other element type fails with ClassCastException.
 */
package app.state;

import app.source.BoardSite;
import app.util.IntSnapshot;

import java.util.ArrayList;

public class StateList extends ArrayList {
    public final IntSnapshot revision = new IntSnapshot(-1);

    public void reset() {
        int count = this.size();
        for (int i = 0; i < count; i++) {
            ItemState item = (ItemState) this.get(i);
            item.reset();
        }

        this.revision.save();
    }

    public int indexOfName(String name) {
        int count = this.size();
        for (int i = 0; i < count; i++) {
            ItemState item = (ItemState) this.get(i);
            BoardSite site = item.owner;
            // Entries without an owner are skipped and the first match wins; name must not be null
            // while any entry has an owner, because equals is called on it.
            if (site != null && name.equals(site.name)) {
                return i;
            }
        }

        return -1;
    }

    public boolean isModified() {
        int count = this.size();
        for (int i = 0; i < count; i++) {
            ItemState item = (ItemState) this.get(i);
            if (item.isModified()) {
                return true;
            }
        }

        // Items are checked first; the revision snapshot decides only when no item reports a
        // change.
        return this.revision.isChanged();
    }
}
