/*
 * Sets up start-up by hand in the app's order: files path, then CrashReport.init, then a
 * CrashHandler as the JVM's default handler. It then lets a thread die of an uncaught exception
 * and checks the report file and the marker written under files/crash. A second CrashReport.init
 * stands for the next start and must remove the marker.
 */
package crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.base.StoragePaths;

import com.gmail.aosoan.util.AoLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start-up order of AppLifecycle: files path, CrashReport.init, then CrashHandler as default handler. */
@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {
    @Test
    public void anUncaughtExceptionLeavesAReportAndAMarkerUntilTheNextStart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StoragePaths.initFilesPath(app);
        CrashReport.init();
        // The previous default handler is put back in the finally block, so later tests in the
        // same JVM do not run with CrashHandler installed.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
        try {
            // Logged before the crash, so the assertions below can show that the report includes
            // recent log lines.
            AoLog.logInfo("before the crash");
            Thread t = new Thread(() -> {
                throw new IllegalStateException("boom");
            });
            t.start();
            // join returns only after the dying thread's uncaught handler has run, so the report
            // exists before the assertions read it.
            t.join();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }

        File dir = new File(app.getFilesDir(), "crash");
        File[] logs = dir.listFiles((d, name) -> name.endsWith(".log"));
        // Exactly one .log report is expected; if the crash folder was never made, listFiles
        // returns null and this line fails.
        assertEquals(1, logs.length);
        String report = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(report, report.contains("packageName: com.gmail.aosoan.ciisaa"));
        assertTrue(report, report.contains("Stack Trace:\njava.lang.IllegalStateException: boom"));
        assertTrue(report, report.contains("CrashHandlerTest"));
        assertTrue(report, report.contains("before the crash"));
        assertTrue(new File(dir, "crashed").exists());

        // The marker lasts only until this second init, which clears it as at the next start.
        CrashReport.init();
        assertFalse(new File(dir, "crashed").exists());
    }
}
