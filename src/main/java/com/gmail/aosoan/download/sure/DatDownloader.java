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

/**
 * Fetches the dat file of a 2ch-style thread, <board>dat/<key>.dat: whole at first, then only the
 * bytes after the stored log, which are appended to it.
 */
class DatDownloader extends ThreadFetcher {
	protected final CachingClient httpClient = new CachingClient();

	DatDownloader(RemoteFile thread) {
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
		String tmpFilePath = getTempPath();
		final int start = cache.getResFileSize(thread);
		CachingClient.CachedResponse response = httpClient.fetchRange(buildUrl(), tmpFilePath, props, start);

		if (response.getState() != 0) {
			result.message = response.getErrorMessage();
			if (response.getStatusCode() == 304) {
				result.status = 2;
			}
			FileOps.deleteFileByPath(tmpFilePath);
			return result;
		}
		if (new File(tmpFilePath).length() == 0 || !cache.isValidThread(tmpFilePath)) {
			FileOps.deleteFileByPath(tmpFilePath);
			result.status = 3;
			return result;
		}
		if (Thread.interrupted()) {
			FileOps.deleteFileByPath(tmpFilePath);
			throw new InterruptedException();
		}

		try {
			props.setLong("lastDownloaded", System.currentTimeMillis());
			if (start > 0) {
				cache.saveResource(thread, tmpFilePath, props);
				result.cached = true;
			} else {
				cache.saveResFile(thread, tmpFilePath, props);
			}
		} catch (IOException e) {
			AoLog.logError(e.toString());
			result.message = ContextStrings.getString(ResourceIds.FILE_IO_ERROR) + "\n" + e.getMessage();
			return result;
		} finally {
			FileOps.deleteFileByPath(tmpFilePath);
		}

		result.status = 0;
		return result;
	}

	protected String buildUrl() {
		URL boardUrl = thread.getUrl();
		int dot = thread.fileName.lastIndexOf('.');
		String key = (dot < 0) ? thread.fileName : thread.fileName.substring(0, dot);
		return boardUrl.getProtocol() + "://" + boardUrl.getHost() + boardUrl.getPath() + "dat/" + key + ".dat";
	}
}
