package com.gmail.aosoan.download.sure;

import java.net.URL;

/**
 * A thread URL taken apart by a site: the board part (boardId, then threadId, each a path segment
 * of the board URL; boardId may be null), the thread's file stem and the reply number (0 if none).
 * BoardSite.toThreadUrl turns it back into a RemoteFile.
 */
public class ThreadUrl {
    public final URL url;
    public final String boardId;
    public final String threadId;
    public final String fileStem;
    public final int resNo;

    public ThreadUrl(URL url, String threadId, String fileStem, int resNo) {
        // This is the board-less form: boardId stays null.
        this(url, null, threadId, fileStem, resNo);
    }

    public ThreadUrl(URL url, String boardId, String threadId, String fileStem, int resNo) {
        this.url = url;
        this.boardId = boardId;
        this.threadId = threadId;
        this.fileStem = fileStem;
        // resNo is 0 when the URL names no reply. The parts are kept exactly as given; none is
        // checked here.
        this.resNo = resNo;
    }
}
