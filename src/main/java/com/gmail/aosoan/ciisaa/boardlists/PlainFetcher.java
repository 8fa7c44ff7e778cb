/*
 * Fetcher for site id 2 that downloads from the secondary board-list URL and keeps the base
 * download steps unchanged.
 */
package com.gmail.aosoan.ciisaa.boardlists;

import app.source.BoardSite;

import com.gmail.aosoan.colortheme.pref.AppPrefs;

class PlainFetcher extends BoardFetcher {

    PlainFetcher(BoardSite source) {
        super(source);
    }

    protected String getUrl() {
        return AppPrefs.getSecondaryBoardListUrl();
    }
}
