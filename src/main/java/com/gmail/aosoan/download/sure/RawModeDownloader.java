/*
 * Fetches a thread first through the inherited flow. Because buildUrl is overridden, that request
 * goes to rawmode.cgi. When the first attempt ends with status 1 or 3, it falls back to the
 * board's storage page. That page is fetched into one temp file and converted by DictConverter
 * into a second. The second file is then validated and saved as a full replacement of the cached
 * thread.
 */
package com.gmail.aosoan.download.sure;

import app.base.ResourceIds;
import app.cache.DataCache;
import app.cache.DictConverter;
import app.http2.BaseHttpClient;
import prefs.PrefsStore;
import app.resources.ContextStrings;
import app.util.FileOps;
import com.gmail.aosoan.util.AoLog;

import java.io.IOException;
import java.net.URL;

class RawModeDownloader extends OfflawDownloader {
	RawModeDownloader(RemoteFile thread) {
		super(thread);
	}

	private ThreadFetcher.FetchResult downloadStorage()
	throws InterruptedException {
		ThreadFetcher.FetchResult result = new ThreadFetcher.FetchResult();
		result.status = 1;

		final DataCache cache = DataCache.getCacheForThread(thread);
		PrefsStore props = cache.readThreadProps(thread);
		String url = storageUrl();
		String tmpFilePath = getTempPath();

		BaseHttpClient.HttpResponse response = httpClient.fetchCached(url, tmpFilePath, props);

		// Unlike the parent, any fetch failure here, including a 304, ends with status 1 and the
		// response's message.
		if (response.getState() == 0) {
		} else {
			result.message = response.getErrorMessage();
			return result;
		}

		String tmpFilePath2 = getTempPath();

		try {
			DictConverter.convert(tmpFilePath, tmpFilePath2);
		} catch (IOException e) {
			AoLog.logError(e.toString());
			FileOps.deleteFile(tmpFilePath2);
			result.message = ContextStrings.getString(ResourceIds.FILE_IO_ERROR);
			return result;
		} finally {
			// The raw page file is deleted whether or not conversion succeeds; only the converted
			// copy goes on to validation.
			FileOps.deleteFile(tmpFilePath);
		}

		if (!cache.isValidThread(tmpFilePath2)) {
			FileOps.deleteFile(tmpFilePath2);
			// Content the cache rejects leaves status at 1 here, not 3 as in the parent.
			return result;
		}

		if (Thread.interrupted()) {
			FileOps.deleteFile(tmpFilePath2);
			throw new InterruptedException();
		}

		try {
			// ダウンロードするとき必ずこの値をセットすること
			props.setLong("lastDownloaded", System.currentTimeMillis());
			cache.saveResFile(thread, tmpFilePath2, props);
			result.cached = false;
		} catch (IOException e) {
			AoLog.logError(e.toString());
			FileOps.deleteFile(tmpFilePath2);
			result.message = ContextStrings.getString(ResourceIds.FILE_IO_ERROR) + "\n" + e.getMessage();
			return result;
		}

		// Only this storage path sets timedOut on success, so its result differs from a success
		// through rawmode.cgi.
		result.timedOut = true;
		result.status = 0;
		return result;
	}

	private String storageUrl() {
		URL threadUrl = thread.getUrl();
		return "http://" + threadUrl.getHost() + threadUrl.getPath() + "storage/" + thread.fileName + ".html";
	}

	@Override
	ThreadFetcher.FetchResult fetchResult()
	throws InterruptedException {
		ThreadFetcher.FetchResult result = super.fetchResult();
		int status = result.status;
		// Statuses 0 and 2 are returned unchanged; the storage fallback runs only for 1 and 3.
		if (status == 1
		 || status == 3) {
		} else {
			return result;
		}
		return downloadStorage();
	}

	@Override
	protected String buildUrl() {
		URL threadUrl = thread.getUrl();
		return "http://" + threadUrl.getHost() + "/bbs/rawmode.cgi" + threadUrl.getPath() + thread.fileName + "/";
	}
}
