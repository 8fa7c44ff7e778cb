/*
 * Fetches a subject and follows a URL carried by the result once: the subject is replaced by one
 * at the new URL with the same name, fetched again, and the new URL is set on the returned result.
 */
package com.gmail.aosoan.subjects;

import java.net.URL;

public class RedirectingSubjectFetcher extends SubjectFetcher {

	/**
	 * Constructors
	 */

	public RedirectingSubjectFetcher(SubjectInfo subject) {
		super(subject);
	}

	/**
	 * Overrides
	 */

	@Override
	public void cancel() {
		super.cancel();
	}

	@Override
	protected void onFetchFailed(FetchResult result) throws InterruptedException {
		// Stores the resolved URL on the result, which is the sign fetch treats as a move.
		result.setUrl(UrlResolver.resolve(subject.getUrl()));
	}

	@Override
	public FetchResult fetch() throws InterruptedException {
		FetchResult result = super.fetch();
		if (!result.hasUrl()) {
			return result;
		}

		URL targetUrl = result.getUrl();

		this.subject = new SubjectInfo(targetUrl, subject.getName());
		result = super.fetch();
		// Set so callers can see where the subject now lives.
		result.setUrl(targetUrl);
		return result;
	}

	/**
	 * Public
	 */

	public boolean checkSubjectExists(String name) throws InterruptedException {
		// Returns true only when the client's state is 0.
		String path = getSubjectPath();
		int status = httpClient.fetch(path, name).getState();
		return status == 0;
	}
}
