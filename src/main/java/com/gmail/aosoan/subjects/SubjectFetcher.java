/*
 * Downloads a board's subject.txt through a CachingClient into a temp file, using the request
 * properties already cached for that board. After the download, fetch checks the file and saves it
 * into the DataCache. The result is reported as a FetchResult status: 0 for saved, 1 for failed
 * and 2 for not modified. create picks the fetcher type from the site id. Subclasses can change
 * the request path through getSubjectPath and react to permanent failures through onFetchFailed,
 * and cancel stops the HTTP client mid-request.
 */
package com.gmail.aosoan.subjects;

import app.base.ResourceIds;
import app.cache.DataCache;
import app.resources.ContextStrings;
import app.source.BoardSite;
import app.source.SiteRegistry;
import app.util.FileOps;
import com.gmail.aosoan.util.AoLog;
import http.CachingClient;
import prefs.PrefsStore;

import java.io.IOException;
import java.net.URL;

public class SubjectFetcher {
	protected SubjectInfo subject;
    protected final CachingClient httpClient;
    
    public static class FetchResult {
        /**
         * Status values set by fetch: 0 means saved, 1 means failed and 2 means the server
         * answered 304.
         */
        public int status = 0;
        
        private URL url;
        
        public String message;
        
        public URL getUrl() {
            return url;
        }
        
        public boolean hasUrl() {
            return url != null;
        }
        
        public void setUrl(URL url) {
            this.url = url;
        }
    }
    
    SubjectFetcher(SubjectInfo subject) {
        this.subject = subject;
        httpClient = new CachingClient();
    }
    
    public static SubjectFetcher create(SubjectInfo subject) {
        BoardSite category 
        		= SiteRegistry.findBySubject(subject);
        // Ids 1 and 2 get dedicated subclasses, ids 3 and 4 use this base class, and any other id
        // yields null.
        switch (category.id) {
        case 1:
            return new RedirectingSubjectFetcher(subject);
        case 2:
            return new OfflawSubjectFetcher(subject);
        case 3:
        case 4:
            return new SubjectFetcher(subject);
        default:
            return null;
        }
    }
    
    public void cancel() {
        httpClient.cancel();
    }
    
    /**
     * Hook called on 404, 301 or 302 responses and on content that fails validation; it does
     * nothing here.
     */
    protected void onFetchFailed(FetchResult res) 
    		throws InterruptedException {
    }
    
    public FetchResult fetch() 
    		throws InterruptedException {
    	FetchResult result = new FetchResult();
        // The status starts as failure, so every early return below reports failure unless it sets
        // another status.
        result.status = 1;
        String requestUrl = getSubjectPath();
        DataCache cache 
        		= DataCache.getCacheForSubject(subject);
        PrefsStore props 
        		= cache.readSubjectProps(subject);
        String tmpPath = DataCache.getTempDir() 
        		+ FileOps.tempName("subject");
        CachingClient.CachedResponse response 
        		= httpClient.fetchCached(requestUrl, 
        				tmpPath, props);
        int errorType = response.getState();
        if (errorType != 0) {
            result.message = response.getErrorMessage();
            // Retryable errors return at once with status 1 and without calling the failure hook.
            if (response.isRetryable()) {
                return result;
            }
            int statusCode = response.getStatusCode();
            // Not modified leaves the cached copy in place and reports status 2.
            if (statusCode == 304) {
                result.status = 2;
                return result;
            }
            if (statusCode == 404 
            		|| statusCode == 301 
            		|| statusCode == 302) {
                onFetchFailed(result);
            }
            return result;
        }
        // Content that fails validation is deleted from the temp path and never reaches the cache.
        boolean valid = cache.isValidBoard(tmpPath);
        if (!valid) {
            FileOps.deleteFile(tmpPath);
            onFetchFailed(result);
            return result;
        }
        // Thread.interrupted also clears the flag; the check sits before the save so that a
        // cancelled fetch never overwrites the cached subject list.
        if (Thread.interrupted()) {
            FileOps.deleteFile(tmpPath);
            throw new InterruptedException();
        }
        try {
            cache.saveSubjectText(subject, 
            		tmpPath, props);
        } catch (IOException e) {
            AoLog.logError(e.toString());
            FileOps.deleteFile(tmpPath);
            // The message joins a resource string and the exception text on two lines; status
            // stays 1.
            result.message = ContextStrings
            		.getString(ResourceIds.A2)
                    + "\n" + e.getMessage();
            return result;
        }
        result.status = 0;
        return result;
    }
    
    protected String getSubjectPath() {
        // "subject.txt" is appended with no separator added between it and the URL string.
        return subject.getUrlString() 
        		+ "subject.txt";
    }
}
