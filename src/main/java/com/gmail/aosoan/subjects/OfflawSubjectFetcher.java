package com.gmail.aosoan.subjects;

import java.net.URL;

/**
 * Fetcher that reads subjects through offlaw.cgi on the same host, with the subject URL path
 * appended.
 */
class OfflawSubjectFetcher extends SubjectFetcher {

    OfflawSubjectFetcher(SubjectInfo subject) {
        super(subject);
    }

    @Override
    protected String getSubjectPath() {
        URL url = subject.getUrl();
        StringBuilder sb = new StringBuilder();
        sb.append("http://");
        sb.append(url.getHost());
        sb.append("/bbs/offlaw.cgi");
        sb.append(url.getPath());
        return sb.toString();
    }
}
