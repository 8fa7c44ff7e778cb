/*
 * Base class for downloading a site's board list. create picks a subclass by site id: 1 for move
 * detection, 2 for the plain fetcher, and null for any other id. Subclasses give the URL and may
 * adjust the cache properties. fetch downloads through CachingClient into a uniquely named temp
 * file, then has the site's DataCache load that file. reset cancels the client, which ends a
 * download in progress.
 */
package com.gmail.aosoan.ciisaa.boardlists;

import app.base.ResourceIds;
import app.base.TempDirectory;
import app.cache.DataCache;
import app.http2.BaseHttpClient;
import app.resources.ContextStrings;
import app.source.BoardSite;
import app.util.FileOps;

import com.gmail.aosoan.util.AoLog;

import http.CachingClient;
import prefs.PrefsStore;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;

/**
 * Downloads the board list of a site into its cache.
 */
abstract class BoardFetcher {

    protected final BoardSite source;
    protected final CachingClient client;


    BoardFetcher(BoardSite source) {
        super();
        this.source = source;
        this.client = new CachingClient();
    }

    static BoardFetcher create(BoardSite source) {
        switch (source.id) {
        case 1:
            return new MoveDetectingFetcher(source);
        case 2:
            return new PlainFetcher(source);
        default:
            return null;
        }
    }

    /**
     * Cancels the running request.
     */
    void reset() {
        this.client.cancel();
    }

    FetchResult fetch() throws InterruptedException {
        FetchResult result = new FetchResult();
        // The status starts as error and becomes 0 only after the cache has loaded the file.
        result.status = 1;

        String url = this.getUrl();

        String cachePath = TempDirectory.getTmpDir() + FileOps.uniqueName("boardLists");

        DataCache cache = DataCache.getCacheForSite(this.source);
        // These properties go to fetchCached with the request; subclasses change them by
        // overriding openCache.
        PrefsStore props = this.openCache(cache);

        BaseHttpClient.HttpResponse bhr = this.client.fetchCached(url, cachePath, props);
        if (bhr.getState() != 0) {
            result.message = bhr.getErrorMessage();
            // Any failed response gives status 1 with the client's message, except HTTP 304, which
            // is reported as status 2.
            if (bhr.getStatusCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
                result.status = 2;
            }

            return result;
        }

        // Thread.interrupted clears the flag; the downloaded file is deleted before the
        // interruption is passed up.
        if (Thread.interrupted()) {
            FileOps.delete(cachePath);
            throw new InterruptedException();
        }

        try {
            cache.loadBoardLists(cachePath, props);
        }
        catch (IOException e) {
            AoLog.logError(e.toString());
            // On a load failure the temp file is removed and the message joins the localized text
            // with the exception's message.
            FileOps.delete(cachePath);
            result.message = ContextStrings.getString(ResourceIds.boardListsLoadFailed) + "\n" + e.getMessage();
            return result;
        }

        result.status = 0;
        return result;
    }

    /**
     * Request properties for the download; subclasses may adjust them.
     */
    protected PrefsStore openCache(DataCache cache) {
        return cache.getBoardListsProps();
    }

    protected abstract String getUrl();

    static class FetchResult {
        public String message;

        //detected board moves
        public List items;

        //0: success, 1: error, 2: not modified
        public int status = 0;
    }
}
