/*
 * Checks that AoLog's debug and error calls reach Robolectric's shadowed android.util.Log under
 * the tag "Ciisaa", each led by the caller's stack frame, and that the same lines are kept in
 * AoLog's history, which dump writes out. A start line must already have been logged before the
 * test body runs.
 */
package com.gmail.aosoan.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** App.onCreate hands AoLog a LogHandler; log lines then reach android.util.Log and the history. */
@RunWith(RobolectricTestRunner.class)
public class AoLogTest {
    @Test
    public void linesGoToAndroidLogWithTheCallerAndToTheHistory() {
        // The first item under the tag must be the INFO start line, logged before any test code
        // runs, so no other AoLog call may come before this read.
        List<ShadowLog.LogItem> start = ShadowLog.getLogsForTag("Ciisaa");
        assertEquals(Log.INFO, start.get(0).type);
        assertTrue(start.get(0).msg, start.get(0).msg.endsWith("===== START ====="));

        AoLog.d("short debug");
        AoLog.error("short error");
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("Ciisaa");
        // The two calls above are the newest items, so they are taken from the end of the list; d
        // is the second to last.
        ShadowLog.LogItem d = items.get(items.size() - 2);
        ShadowLog.LogItem e = items.get(items.size() - 1);
        assertEquals(Log.DEBUG, d.type);
        assertEquals(Log.ERROR, e.type);
        // The caller's frame, with the root package cut off.
        assertTrue(d.msg, d.msg.startsWith("[.util.AoLogTest.linesGoToAndroidLogWithTheCallerAndToTheHistory(AoLogTest.java:"));
        assertTrue(e.msg, e.msg.endsWith("] short error"));

        StringWriter out = new StringWriter();
        AoLog.getHistory().dump(new PrintWriter(out));
        // In the history dump, the error line carries its level letter " E " ahead of the
        // bracketed caller frame.
        assertTrue(out.toString(), out.toString().contains(" E [.util.AoLogTest."));
    }
}
