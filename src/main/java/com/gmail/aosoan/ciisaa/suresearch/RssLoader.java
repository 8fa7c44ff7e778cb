/*
 * Downloads the RSS search results for one query into a unique temporary file, parses it, and
 * returns the outcome in a LoadResult. load() drives the whole sequence: requestFeed saves the
 * response body to the file, then the file is parsed and always deleted afterwards. A single
 * GetRequest is kept for the loader's life, so close() can cancel whatever request is running.
 */
package com.gmail.aosoan.ciisaa.suresearch;

import base.Strings;
import app.base.TempDirectory;
import com.gmail.aosoan.util.AoLog;
import http.GetRequest;
import app.http2.BaseHttpClient.HttpResponse;
import app.http2.BaseHttpClient.RequestConfig;
import app.http.ParameterList;
import app.resources.ContextStrings;
import app.util.FileOps;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

class RssLoader {

	/**
	 * Outcome of one load. A status of 0 means success and items is set. Any other value means
	 * failure, and error holds a message when one is known.
	 */
	static class LoadResult {
		int		status = 0;
		String	error;
		List	items;
	}

	private final String		query;
	private final GetRequest	client;


	RssLoader(String query)
	{
		this.query = query;
		client = new GetRequest();
	}


	/**
	 * Sets status to 1 up front, so any early exit leaves the result marked as failed. Status
	 * returns to 0 only when the response state is 0. The response body goes to the file at path
	 * rather than into memory.
	 */
	private void requestFeed(String path, LoadResult result) throws InterruptedException
	{
		result.status = 1;

		String src;
		try {
			// Encodes the query for use in a URL, so "a b" becomes "a+b". UTF-8 is a charset every
			// Java runtime must support, so the catch is not expected to run.
			src = URLEncoder.encode(query, "UTF-8");
		} catch(UnsupportedEncodingException exc) {
			AoLog.d(exc.toString());
			throw new RuntimeException(exc);
		}

		String url = "https://ff2ch.syoboi.jp/?q=" + src + "&alt=rss";
		RequestConfig config = client.resetRequestConfig();
		// The body is written to the temporary file, which load() then reads.
		config.setFilePath(path);
		ParameterList headers = config.getHeaders();

		headers.set("Accept", "application/rss+xml; charset=UTF-8");
		headers.set("Accept-Encoding", "gzip");

		HttpResponse response = client.executeString(url);
		if(response.getState() != 0)
			result.error = response.getErrorMessage();
		else
			result.status = 0;
	}


	void close()
	{
		client.cancel();
	}


	LoadResult load() throws InterruptedException
	{
		LoadResult result = new LoadResult();
		// Each call gets its own file name, so two loads do not write to the same file.
		String path = TempDirectory.getTmpDir() + FileOps.uniqueName("rss1");

		requestFeed(path, result);
		if(result.status != 0)
			return result;

		// Thread.interrupted() also clears the interrupt flag. The downloaded file is deleted
		// before the exception is rethrown.
		if(Thread.interrupted()) {
			FileOps.delete(path);
			throw new InterruptedException();
		}

		// The result is marked as failed again and stays that way unless parsing returns a list.
		result.status = 1;
		FileInputStream strm = null;
		RssParser src = null;
		List items = null;

		try {
			try {
				strm = new FileInputStream(path);
				src = new RssParser(strm, 100);
				items = src.parse();
			} catch(IOException exc) {
				AoLog.d(exc.toString());
			} finally {
				try {
					// Only one of the two is closed: the parser when it was built, otherwise the
					// bare stream when only it was opened.
					if(src != null)
						src.close();
					else if(strm != null)
						strm.close();
				} catch(IOException exc) {
					AoLog.d(exc.toString());
				}
			}
		} finally {
			// The downloaded feed is only kept while it is parsed
			FileOps.delete(path);
		}

		// If an IOException occurred, items is still null, so the result keeps status 1 and gets
		// the localized read-failure message.
		if(items != null) {
			result.status = 0;
			result.items = items;
		}
		else
			result.error = ContextStrings.getString(Strings.FailureToReadRss);
		return result;
	}

}
