/*
 * Wraps the search pattern history so it can be saved to a file and carried through a Parcel. The
 * history's dirty flag marks unsaved edits: SearchProfileStore checks hasPatterns before writing
 * and calls save afterwards to mark the history clean.
 */
package com.gmail.aosoan.ciisaa.suresearch;

import android.os.Parcel;
import android.os.Parcelable;

import app.helpers.ParcelableState;
import app.util.StringHistory;

public class SearchProfile implements Parcelable {
    private final StringHistory patterns;

    public SearchProfile(StringHistory patterns) {
        this.patterns = patterns;
        // Starts clean, so a history that was just loaded or restored is not written back until it
        // is edited.
        save();
    }

    void save() {
        patterns.clearDirty();
    }

    void load() {
        // Empties the whole history; the revert menu item in SureSearchActivity calls this.
        patterns.clear();
    }

    StringHistory getPatterns() {
        return patterns;
    }

    boolean hasPatterns() {
        return patterns.isDirty();
    }

    /* implements Parcelable */

    public static final Parcelable.Creator<SearchProfile> CREATOR = new Parcelable.Creator<SearchProfile>() {
        public SearchProfile createFromParcel(Parcel source) {
            return new SearchProfile(source);
        }

        public SearchProfile[] newArray(int size) {
            return new SearchProfile[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    private SearchProfile(Parcel source) {
        // Must read back the single ParcelableState that writeToParcel writes.
        ParcelableState state = (ParcelableState)source.readParcelable(ParcelableState.class.getClassLoader());
        patterns = new StringHistory(state);
    }

    public void writeToParcel(Parcel dest, int flags) {
        ParcelableState state = new ParcelableState(patterns);
        dest.writeParcelable(state, 0);
    }
}
