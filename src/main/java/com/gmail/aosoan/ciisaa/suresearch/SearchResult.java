/*
 * Holds one search hit with title, link, author, board and count. It is parceled as five strings
 * in a fixed order, so result lists survive in a saved-state Bundle.
 */
package com.gmail.aosoan.ciisaa.suresearch;

import android.os.Parcel;
import android.os.Parcelable;

import com.gmail.aosoan.util.AoLog;

import java.net.MalformedURLException;
import java.net.URL;

class SearchResult implements Parcelable {
    final String title;
    final URL url;
    final String author;
    final String board;
    final String count;

    SearchResult(String title, URL url, String author, String board, String count) {
        this.title = title;
        this.url = url;
        this.author = author;
        this.board = board;
        this.count = count;
    }

    public static final Parcelable.Creator<SearchResult> CREATOR = new Parcelable.Creator<SearchResult>() {
        public SearchResult createFromParcel(Parcel source) {
            return new SearchResult(source);
        }

        public SearchResult[] newArray(int size) {
            return new SearchResult[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    /**
     * Reads fields in the same order writeToParcel writes them; a URL string that fails to parse
     * is logged and then aborts the read with a RuntimeException.
     */
    private SearchResult(Parcel source) {
        title = source.readString();
        String urlSpec = source.readString();
        try {
            url = new URL(urlSpec);
        } catch (MalformedURLException e) {
            AoLog.logError(e.toString());
            throw new RuntimeException(e);
        }
        author = source.readString();
        board = source.readString();
        count = source.readString();
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        // The URL is stored as its string form and parsed again when read back.
        dest.writeString(url.toString());
        dest.writeString(author);
        dest.writeString(board);
        dest.writeString(count);
    }
}
