/*
 * Holds a subject's URL and name and can be passed through an Android Parcel. setUrl makes the URL
 * end with '/' and clears the two lazily computed paths. resolveCachedPath and resolveStoragePath
 * fill those paths from the BoardSite that SiteRegistry finds for this subject. The accessors are
 * synchronized, so the cache fields are read and written under the instance lock.
 */
package com.gmail.aosoan.subjects;

import android.os.Parcel;
import android.os.Parcelable;

import com.gmail.aosoan.util.AoLog;
import app.source.BoardSite;
import app.source.SiteRegistry;

import java.net.MalformedURLException;
import java.net.URL;

public class SubjectInfo implements Parcelable {
    private String cachedStoragePath;
    private String cachedPath;

    protected URL url;
    protected String name;
    private String urlString;

    /**
     * setUrl runs first, so the URL is normalized even for new objects.
     */
    public SubjectInfo(URL url, String name) {
        setUrl(url);
        this.name = name;
    }

    /**
     * Reads fields in the order writeToParcel writes them. The URL string was normalized before it
     * was written, so it is not normalized again. A malformed string is logged and becomes a
     * RuntimeException.
     */
    private SubjectInfo(Parcel in) {
        urlString = in.readString();
        try {
            url = new URL(urlString);
        } catch (MalformedURLException e) {
            AoLog.logError(e.toString());
            throw new RuntimeException(e);
        }
        cachedPath = null;
        name = in.readString();
    }

    /**
     * Computed once and cached until setUrl; getId returns this value. With no matching site it
     * throws NullPointerException carrying the URL string.
     */
    public synchronized String resolveCachedPath() {
        if (cachedPath != null) {
            return cachedPath;
        }

        BoardSite boardSite = SiteRegistry.findBySubject(this);

        if (boardSite == null) {
            throw new NullPointerException(urlString);
        }

        return cachedPath = boardSite.getHostAndPath(url);
    }

    public synchronized String resolveStoragePath() {
        if (cachedStoragePath != null) {
            return cachedStoragePath;
        }

        BoardSite boardSite = SiteRegistry.findBySubject(this);
        return cachedStoragePath = boardSite.getBoardPath(url);
    }

    public String getId() {
        return resolveCachedPath();
    }

    public synchronized String getName() {
        return name;
    }

    public synchronized URL getUrl() {
        return url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public synchronized String getUrlString() {
        return urlString;
    }

    public synchronized void setUrl(URL url) {
        this.url = url;
        urlString = url.toString();

        if (!urlString.endsWith("/")) {
            urlString = urlString + "/";
            try {
                this.url = new URL(urlString);
            } catch (MalformedURLException e) {
                throw new RuntimeException(e);
            }
        }

        cachedPath = null;
        cachedStoragePath = null;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(urlString);
        out.writeString(name);
    }

    public static final Creator<SubjectInfo> CREATOR = new Creator<SubjectInfo>() {
        @Override
        public SubjectInfo createFromParcel(Parcel in) {
            return new SubjectInfo(in);
        }

        @Override
        public SubjectInfo[] newArray(int size) {
            return new SubjectInfo[size];
        }
    };
}
