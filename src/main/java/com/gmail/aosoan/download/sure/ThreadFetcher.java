package com.gmail.aosoan.download.sure;

import app.base.TempDirectory;
import app.source.SiteRegistry;
import app.util.FileOps;

import java.net.URL;

/**
 * Downloads the log of one thread into the data cache. Each site has its own subclass; create
 * picks it.
 */
public abstract class ThreadFetcher {
	protected final RemoteFile thread;

	ThreadFetcher(RemoteFile thread) {
		this.thread = thread;
	}

	/**
	 * Site 1 (2ch) and 4 (outside boards) serve dat files, 2 (machi) offlaw.cgi, 3 (shitaraba)
	 * rawmode.cgi; any other site gives null.
	 */
	static ThreadFetcher create(RemoteFile thread) {
		switch (SiteRegistry.findByThread(thread).id) {
		case 1:
		case 4:
			return new DatDownloader(thread);
		case 2:
			return new OfflawDownloader(thread);
		case 3:
			return new RawModeDownloader(thread);
		default:
			return null;
		}
	}

	/**
	 * Cancels the request in progress.
	 */
	abstract void fetch();

	/**
	 * Called by ThreadLoader's task on its job thread. The result it returns is stored on the
	 * FileTask.
	 */
	abstract FetchResult fetchResult() throws InterruptedException;

	/**
	 * A new file name in the temp folder, so that parallel downloads never share a file.
	 */
	String getTempPath() {
		// Each call yields a fresh name, so one fetcher asking twice also gets two different
		// files.
		return TempDirectory.getTmpDir() + FileOps.uniqueName("thread");
	}

	public static class FetchResult {
		/**
		 * 0 saved, 1 failed, 2 nothing new (or 304), 3 downloaded data rejected.
		 */
		public int status;
		public String message;
		/**
		 * True when the new posts were appended to the stored log.
		 */
		public boolean cached;
		public boolean timedOut;
		/**
		 * Set by the subclasses in this package. Null means the server gave no redirect.
		 */
		URL redirectUrl;

		public boolean hasRedirect() {
			return redirectUrl != null;
		}

		public URL getRedirectUrl() {
			return redirectUrl;
		}
	}
}
