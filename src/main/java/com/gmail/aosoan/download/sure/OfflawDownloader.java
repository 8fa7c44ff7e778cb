/*
 * Downloads a thread through offlaw.cgi into a temp file, checks the file, and hands it to the
 * thread's DataCache, reporting the outcome in a FetchResult. When the stored props hold a
 * lastResNo, only the later responses are requested and appended; otherwise the whole file
 * replaces the cached one. status starts at 1 and is set to 2 on a 304 or an empty append, to 3
 * when the cache rejects the content, and to 0 after a save.
 */
package com.gmail.aosoan.download.sure;

import app.base.ResourceIds;
import app.cache.DataCache;
import http.CachingClient;
import prefs.PrefsStore;
import app.resources.ContextStrings;
import app.util.FileOps;
import com.gmail.aosoan.util.AoLog;

import java.io.File;
import java.io.IOException;
import java.net.URL;

class OfflawDownloader extends ThreadFetcher {
	protected final CachingClient httpClient = new CachingClient();

	OfflawDownloader(RemoteFile thread) {
		super(thread);
	}

	@Override
	void fetch() {
		httpClient.cancel();
	}

	@Override
	ThreadFetcher.FetchResult fetchResult()
	throws InterruptedException {
		ThreadFetcher.FetchResult result = new ThreadFetcher.FetchResult();
		result.status = 1;

		final DataCache cache = DataCache.getCacheForThread(thread);
		PrefsStore props = cache.readThreadProps(thread);
		boolean append = false;
		String url = buildUrl();

		// With lastResNo 50, the URL gains "51-", which asks only for responses from 51 onward.
		final int lastResNo = props.getInt("lastResNo", 0);
		if (lastResNo > 0) {
			url = url + (lastResNo + 1) + "-";
			append = true;
		}

		String tmpFilePath2 = getTempPath();
		CachingClient.CachedResponse response = httpClient.fetchCached(url, tmpFilePath2, props);

		if (response.getState() != 0) {
			result.message = response.getErrorMessage();
			if (response.isRetryable()) {
				return result;
			} else if (response.getStatusCode() == 304) {
				result.status = 2;
			}
			return result;
		} else {
			// An empty body counts as no new data only when appending; for a full download it
			// stays status 1.
			if ((int)new File(tmpFilePath2).length() == 0) {
				result.status = lastResNo > 0 ? 2: 1;
				FileOps.deleteFile(tmpFilePath2);
				return result;
			}
		}

		if (!cache.isValidThread(tmpFilePath2)) {
			FileOps.deleteFile(tmpFilePath2);
			result.status = 3;
			return result;
		}

		// This is checked before saving, so an interrupted fetch leaves the cache untouched and
		// removes the temp file.
		if (Thread.interrupted()) {
			FileOps.deleteFile(tmpFilePath2);
			throw new InterruptedException();
		}

		try {
			// ダウンロードするとき必ずこの値をセットすること
			props.setLong("lastDownloaded", System.currentTimeMillis());

			if (append) {
				cache.saveResource(thread, tmpFilePath2, props);
				result.cached = true;
			} else {
				cache.saveResFile(thread, tmpFilePath2, props);
				result.cached = false;
			}
		} catch (IOException e) {
			AoLog.logError(e.toString());
			result.message = ContextStrings.getString(ResourceIds.FILE_IO_ERROR) + "\n" + e.getMessage();
			return result;
		} finally {
			// The temp file is removed on every path out of the save, including an IOException.
			FileOps.deleteFile(tmpFilePath2);
		}

		result.status = 0;
		return result;
	}

	protected String buildUrl() {
		URL threadUrl = thread.getUrl();
		return "http://" + threadUrl.getHost() + "/bbs/offlaw.cgi" + threadUrl.getPath() + thread.fileName + "/";
	}
}
