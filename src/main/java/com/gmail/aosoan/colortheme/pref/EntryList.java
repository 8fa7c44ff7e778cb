package com.gmail.aosoan.colortheme.pref;

import app.util.ModTrackingList;

/**
 * List of ProfileEntry.
 */
public class EntryList extends ModTrackingList<ProfileEntry> {
    /**
     * Retrieves index of first entry with specified id.
     *
     * @param id Id.
     * @return index of first entry with specified id or -1 if not found.
     */
    int indexOfId(final String id) {
        // Linear scan; returns the first match, so with duplicate ids later entries are never
        // found.
        final int size = size();
        for (int i = 0; i < size; i++) {
            final String candId = ((ProfileEntry) get(i)).id;
            if (candId == null) {
                // A null candidate id matches only a null argument.
                if (candId == id) {
                    return i;
                }
            } else {
                if (candId.equals(id)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Retrieves index of first entry with specified name.
     *
     * @param name Name.
     * @return index of first entry with specified name or -1 if not found.
     */
    int indexOfName(final String name) {
        return indexOfNameExcluding(name, -1);
    }

    /**
     * Retrieves index of first entry with specified name.
     *
     * @param name Name.
     * @param ignoreIndex Index to be ignored.
     * @return index of first entry with specified name
     *          or -1 if not found or name is null.
     */
    int indexOfNameExcluding(final String name, final int ignoreIndex) {
        // A null name never matches, so a null-named entry cannot be found by name.
        if (name == null) {
            return -1;
        }
        final int size = size();
        for (int i = 0; i < size; i++) {
            // An ignoreIndex of -1 excludes nothing, which is how indexOfName searches the whole
            // list.
            if (i == ignoreIndex) {
                continue;
            }
            final String candName = ((ProfileEntry) get(i)).name;
            // Matching is case-sensitive; an entry with a null name never matches.
            if (name.equals(candName)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Retrieves ProfileEntry with specified id.
     *
     * @param id Id.
     * @return ProfileEntry with specified id or null if not found.
     */
    ProfileEntry findById(final String id) {
        final int index = indexOfId(id);
        if (index >= 0) {
            return (ProfileEntry) get(index);
        }
        return null;
    }

    /**
     * Retrieves ProfileEntry with specified name.
     *
     * @param name Name.
     * @return ProfileEntry with specified name
     *                      or null if not found or name is null.
     */
    ProfileEntry findByName(final String name) {
        final int index = indexOfName(name);
        if (index >= 0) {
            return (ProfileEntry) get(index);
        }
        return null;
    }
}
