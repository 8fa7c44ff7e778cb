/*
 * Describes a file at a URL, with its name, an id derived from the name by
 * DottedNumbers.parseLeadingLong, and a tag. It is written to a Parcel as the URL string, the name
 * and the tag. The folder, title, file title and base name are computed lazily through the site
 * that SiteRegistry.findByThread returns, then cached. setUrl clears all four caches so they are
 * rebuilt for the new URL. The methods that read the URL or the caches are synchronized on the
 * instance.
 */
package com.gmail.aosoan.download.sure;

import android.os.Parcel;
import android.os.Parcelable;

import app.helpers.DottedNumbers;
import app.source.SiteRegistry;

import com.gmail.aosoan.util.AoLog;

import java.net.MalformedURLException;
import java.net.URL;

public class RemoteFile implements Parcelable {

    public static final Creator<RemoteFile> CREATOR = new Creator<RemoteFile>() {
        @Override
        public RemoteFile createFromParcel(Parcel in) {
            return new RemoteFile(in);
        }

        @Override
        public RemoteFile[] newArray(int size) {
            return new RemoteFile[size];
        }
    };

    public final String fileName;
    public final long fileId;
    protected URL url;
    private String urlString;
    protected String tag;

    private String cachedFolder;
    private String cachedTitle;
    private String cachedStem;
    private String cachedBaseName;

    public RemoteFile(URL url, String fileName) {
        // Uses an empty tag.
        this(url, fileName, "");
    }

    public RemoteFile(URL url, String fileName, String tag) {
        setUrl(url);
        this.fileName = fileName;
        fileId = DottedNumbers.parseLeadingLong(fileName);
        // A null tag is stored as empty, so this constructor never leaves tag null.
        this.tag = (tag == null)? "" : tag;
    }

    /**
     * Reads the fields in the order writeToParcel writes them: URL string, file name, tag. An
     * unparsable URL string ends in a RuntimeException, so no object is built.
     */
    private RemoteFile(Parcel in) {
        urlString = in.readString();
        try {
            url = new URL(urlString);
        } catch (MalformedURLException e) {
            AoLog.d(e.toString());
            throw new RuntimeException(e);
        }
        cachedFolder = null;
        cachedStem = null;
        fileName = in.readString();
        fileId = DottedNumbers.parseLeadingLong(fileName);
        tag = in.readString();
    }

    public synchronized String getFolder() {
        String folder = cachedFolder;
        if (folder != null) return folder;
        // The folder is stored so that later calls, including getBaseName, skip the registry
        // lookup until setUrl resets it.
        cachedFolder = folder = SiteRegistry.findByThread(this).folderFor(url);
        return folder;
    }

    public synchronized String getTitle() {
        String title = cachedTitle;
        if (title != null) return title;
        cachedTitle = title = SiteRegistry.findByThread(this).titleFor(url);
        return title;
    }

    /**
     * リモートファイルへの URL <br>
     *
     * @return このリモートファイルを特定するURL <br>
     */
    public synchronized URL getUrl() {
        return url;
    }

    public synchronized String getUrlString() {
        return urlString;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * フォルダ名と, 拡張子を除いたファイル名をつなげたもの.<br>
     *
     * @return フォルダ名 + 拡張子なしのファイル名<br>
     */
    public synchronized String getBaseName() {
        String folder;
        String stem = cachedStem;

        if (stem != null) return stem;
        folder = getFolder();
        // Only the last dot is cut. Folder "abc" with file "12.jpg" gives "abc12", and a name
        // without a dot is appended whole.
        int suffixIndex = fileName.lastIndexOf('.');
        cachedStem = stem = folder + (
                suffixIndex < 0 ? fileName : fileName.substring(0, suffixIndex));

        return stem;
    }

    /**
     * タグ情報を取得する.
     */
    public String getTag() {
        return tag;
    }

    /**
     * サイトごとの規則で決まるファイルのタイトル.<br>
     *
     * @return ファイルのタイトル<br>
     */
    public synchronized String getFileTitle() {
        String title = cachedBaseName;
        if (title != null) return title;
        // The file title is cached in cachedBaseName, while the value from getBaseName is cached
        // in cachedStem.
        cachedBaseName = title = SiteRegistry.findByThread(this).fileTitleFor(url, fileName);
        return title;
    }

    // clear cache
    public synchronized void setUrl(URL url) {
        this.url = url;
        // url must be non-null, since its string form is taken here. url and urlString are always
        // replaced together.
        urlString = url.toString();

        cachedFolder = null;
        cachedTitle = null;
        cachedBaseName = null;
        cachedStem = null;
    }

    /**
     * タグ情報をセットする.
     */
    void setTag(String tag) {
        this.tag = tag;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor.
        dest.writeString(urlString);
        dest.writeString(fileName);
        dest.writeString(tag);
    }
}
