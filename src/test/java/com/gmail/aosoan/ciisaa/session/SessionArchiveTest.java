/*
 * Drives the session export and import screens under Robolectric, reaching each through the main
 * screen's menu with fromMenu. document() registers one content Uri whose streams read and write a
 * temporary file and whose cursor reports a display name, so the picker's answer resolves like a
 * real document. The first test writes a post file, exports only post data, checks the zip
 * entries, deletes the file, imports the archive and then runs ImportPropsLoader to apply the
 * staged data. The other tests cover a folder with no entry of its own, a file that is not an
 * archive, a cancelled export and a stream that cannot be written. The tests share the files under
 * PostDirectory.getBasePath() and the shadow resolver's registrations, and document() has to run
 * before a screen is handed the Uri.
 */
package com.gmail.aosoan.ciisaa.session;

import static app.base.TestScreens.mainScreen;
import static app.base.TestScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.CheckBox;

import com.gmail.aosoan.forum.post.PostDirectory;
import com.gmail.aosoan.subjects.SubjectsActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import app.base.ViewIds;
import app.helpers.LineBuffer;
import importer.ImportPropsLoader;

/**
 * Export of the app's data to an archive and its import, from the main screen's menu, with the
 * system document picker answering a document of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionArchiveTest {

    /** The document the picker hands back: its name, and its bytes in a file. */
    static Uri document(File file) {
        // Every call returns the same Uri and registers it again. A later
        // registerOutputStreamSupplier call for it, as in the cancel and write-failure tests,
        // replaces the file-backed writer.
        Uri uri = Uri.parse("content://picker/ciisaa.csn");
        ShadowContentResolver r = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
        // Each open makes a new FileOutputStream, which truncates the file, so every export starts
        // from an empty document. The checked exception is wrapped because the supplier cannot
        // throw it.
        r.registerOutputStreamSupplier(uri, () -> {
            try {
                return new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                throw new RuntimeException(e);
            }
        });
        // Each open gets a fresh stream from the start of the file, so every read of the document
        // sees the same bytes, including the archive an earlier export just wrote.
        r.registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                throw new RuntimeException(e);
            }
        });
        // Only DISPLAY_NAME maps to a column, index 0, and every other column is -1. getString
        // returns the same name for any column, moveToFirst always reports a row, and close does
        // nothing, so the cursor still answers after the screen has closed it.
        r.setCursor(uri, new BaseCursor() {
            boolean first;
            @Override public int getColumnIndex(String name) { return MediaStore.MediaColumns.DISPLAY_NAME.equals(name) ? 0 : -1; }
            @Override public boolean moveToFirst() { return first = true; }
            @Override public String getString(int column) { return "ciisaa.csn"; }
            @Override public void close() { }
        });
        return uri;
    }

    /**
     * Grants both storage permissions to the application before the main screen is built. The
     * intent the menu item started is returned so the test can build the target screen with
     * exactly those extras.
     */
    static Intent fromMenu(int item) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE");
        SubjectsActivity a = mainScreen().get();
        a.onOptionsItemSelected(new RoboMenuItem(item));
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void exportedPostDataComesBackAfterImportAndRestart() throws Exception {
        Intent intent = fromMenu(ViewIds.opt_export_session);
        assertEquals(SessionExportActivity.class.getName(), intent.getComponent().getClassName());
        // The one live file the export must carry. Its entry is expected as "post/keep.txt", and
        // its content "draft" is checked again after the import.
        File saved = new File(PostDirectory.getBasePath(), "keep.txt");
        Files.write(saved.toPath(), "draft".getBytes("UTF-8"));
        File archive = File.createTempFile("session", ".csn");
        Uri uri = document(archive);

        SessionExportActivity ex = Robolectric.buildActivity(SessionExportActivity.class, intent).setup().get();
        // With all four parts unchecked the OK button has to be disabled. Checking post data alone
        // then means the archive may hold post entries but no "log/" entry.
        for (int id : new int[] { ViewIds.exportLogCheck, ViewIds.exportNgDataCheck, ViewIds.exportPostDataCheck, ViewIds.exportSearchDataCheck }) {
            ((CheckBox) ex.findViewById(id)).setChecked(false);
        }
        assertFalse(ex.findViewById(ViewIds.okButton).isEnabled());
        ((CheckBox) ex.findViewById(ViewIds.exportPostDataCheck)).setChecked(true);
        // The click must ask for ACTION_CREATE_DOCUMENT. receiveResult answers that request with
        // the registered Uri, as if the user had chosen it, and the export writes through the
        // file-backed stream.
        ex.findViewById(ViewIds.okButton).performClick();
        Intent pick = shadowOf(ex).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.getAction());
        shadowOf(ex).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(uri));
        // The test waits until the activity is finishing before it reads the toast or opens the
        // archive.
        waitFor(() -> ex.isFinishing());
        assertEquals("Exported", ShadowToast.getTextOfLatestToast());
        try (ZipFile zip = new ZipFile(archive)) {
            assertTrue(zip.getEntry("post/keep.txt") != null);
            assertTrue(zip.getEntry("log/") == null);
        }

        // With the live file gone, the content check at the end can pass only if import and
        // ImportPropsLoader put it back.
        saved.delete();
        intent = fromMenu(ViewIds.opt_import_session);
        assertEquals(SessionImportActivity.class.getName(), intent.getComponent().getClassName());
        SessionImportActivity im = Robolectric.buildActivity(SessionImportActivity.class, intent).setup().get();
        im.findViewById(ViewIds.u4).performClick();
        pick = shadowOf(im).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        // The same Uri is now read through the input supplier, so the import sees the archive
        // written above.
        shadowOf(im).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(uri));
        // Only the parts the archive holds can be checked.
        assertFalse(im.findViewById(ViewIds.w4).isEnabled());
        assertTrue(im.findViewById(ViewIds.y4).isEnabled());
        ((CheckBox) im.findViewById(ViewIds.y4)).setChecked(true);
        im.findViewById(ViewIds.f2).performClick();
        waitFor(() -> im.isFinishing());
        assertEquals(1, shadowOf(im).getResultCode());

        // After the restart the staged part replaces the live one.
        LineBuffer errors = new LineBuffer();
        // importFromProps applies what the import screen staged. An empty LineBuffer means no
        // error line was reported.
        ImportPropsLoader.importFromProps(RuntimeEnvironment.getApplication(), errors);
        assertEquals(0, errors.getLength());
        assertEquals("draft", new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
    }

    @Test
    public void fileInAFolderWithoutItsOwnEntryComesBackAfterImport() throws Exception {
        // As some zip tools write it: "post/" has an entry, its subfolder "drafts/" has none.
        File archive = File.createTempFile("plain", ".csn");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
            zip.putNextEntry(new ZipEntry("post/"));
            // ZipOutputStream writes into the entry opened last. Closing it through
            // try-with-resources ends that entry and writes the central directory, so
            // ZipFile-style readers can list both names.
            zip.putNextEntry(new ZipEntry("post/drafts/keep.txt"));
            zip.write("draft".getBytes("UTF-8"));
        }
        // The post/drafts folder exists only as part of the file's name. The file below can be
        // read only if the import creates that folder itself.
        SessionImportActivity im = importScreenWith(archive);
        ((CheckBox) im.findViewById(ViewIds.y4)).setChecked(true);
        im.findViewById(ViewIds.f2).performClick();
        waitFor(() -> im.isFinishing());

        LineBuffer errors = new LineBuffer();
        ImportPropsLoader.importFromProps(RuntimeEnvironment.getApplication(), errors);
        assertEquals(0, errors.getLength());
        File saved = new File(PostDirectory.getBasePath(), "drafts/keep.txt");
        assertEquals("draft", new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
    }

    /** Opens the import screen from the main menu and picks the archive in it. */
    private SessionImportActivity importScreenWith(File archive) throws Exception {
        // The Uri is registered before the screen is built, so it resolves as soon as the picker's
        // result arrives.
        Uri uri = document(archive);
        SessionImportActivity im = Robolectric.buildActivity(SessionImportActivity.class,
                fromMenu(ViewIds.opt_import_session)).setup().get();
        im.findViewById(ViewIds.u4).performClick();
        // The result answers whatever the click started, without checking its action here; the
        // first test checks it is ACTION_OPEN_DOCUMENT.
        shadowOf(im).receiveResult(shadowOf(im).getNextStartedActivity(), android.app.Activity.RESULT_OK,
                new Intent().setData(uri));
        return im;
    }

    @Test
    public void brokenArchiveShowsItsErrorAndCannotBeImported() throws Exception {
        File archive = File.createTempFile("broken", ".csn");
        // Plain text with no zip structure, so reading the document yields nothing importable.
        Files.write(archive.toPath(), "not a zip".getBytes("UTF-8"));
        SessionImportActivity im = importScreenWith(archive);
        // Running the main looper's pending work lets the error dialog appear before the test
        // looks it up.
        shadowOf(Looper.getMainLooper()).idle();
        android.widget.TextView msg = (android.widget.TextView) org.robolectric.shadows.ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.message);
        assertEquals("The file holds nothing to import", msg.getText().toString());
        assertFalse(im.findViewById(ViewIds.y4).isEnabled());
        assertFalse(im.findViewById(ViewIds.f2).isEnabled());
    }

    @Test
    public void cancelStopsTheExportMidwayAndSaysSo() throws Exception {
        Intent intent = fromMenu(ViewIds.opt_export_session);
        // Random bytes from a fixed seed barely compress, so each of the two 64 KiB entries
        // produces real writes and the run is the same every time.
        byte[] noise = new byte[64 * 1024];
        new java.util.Random(1).nextBytes(noise);
        Files.write(new File(PostDirectory.getBasePath(), "a.bin").toPath(), noise);
        Files.write(new File(PostDirectory.getBasePath(), "b.bin").toPath(), noise);
        // The picked document takes its first bytes and then stalls until released, as a slow disk.
        java.util.concurrent.CountDownLatch gate = new java.util.concurrent.CountDownLatch(1);
        java.io.ByteArrayOutputStream written = new java.io.ByteArrayOutputStream();
        boolean[] interrupted = new boolean[1], closed = new boolean[1];
        Uri uri = document(File.createTempFile("session", ".csn"));
        // Registered after document(), this stream replaces the file-backed writer for the same
        // Uri. The rest of the document's registrations stay in place.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerOutputStreamSupplier(uri,
                () -> new java.io.OutputStream() {
                    // Single-byte writes are routed through the array write, so every byte goes
                    // through the gate.
                    @Override public void write(int b) { write(new byte[] { (byte) b }, 0, 1); }
                    // Bytes are recorded first, then the call blocks until the gate is released.
                    // An interrupt during await is remembered but the loop keeps waiting, so the
                    // writer stays stuck until countDown. The interrupt flag is set again
                    // afterwards so the export code still sees it.
                    @Override public synchronized void write(byte[] b, int off, int len) {
                        written.write(b, off, len);
                        while (gate.getCount() > 0) {
                            try {
                                gate.await();
                            } catch (InterruptedException e) {
                                interrupted[0] = true;
                            }
                        }
                        if (interrupted[0]) {
                            Thread.currentThread().interrupt();
                        }
                    }
                    // close only records the call. waitFor at the end relies on this flag to know
                    // the export released the stream.
                    @Override public void close() { closed[0] = true; }
                });
        SessionExportActivity ex = Robolectric.buildActivity(SessionExportActivity.class, intent).setup().get();
        // Post data is not unchecked here, so the export works on the two noise files in the post
        // folder.
        for (int id : new int[] { ViewIds.exportLogCheck, ViewIds.exportNgDataCheck, ViewIds.exportSearchDataCheck }) {
            ((CheckBox) ex.findViewById(id)).setChecked(false);
        }
        ex.findViewById(ViewIds.okButton).performClick();
        shadowOf(ex).receiveResult(shadowOf(ex).getNextStartedActivity(), android.app.Activity.RESULT_OK, new Intent().setData(uri));
        // Bytes already written plus a ProgressDialog showing mean the export is blocked inside
        // the gate, which is the point where cancel is tested.
        waitFor(() -> written.size() > 0 && org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog);
        // Backing out of the progress dialog cancels the job.
        android.app.Dialog progress = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        progress.cancel();
        // Running the main looper lets the cancel handling post its toast and dismiss the dialog
        // before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Export canceled", ShadowToast.getTextOfLatestToast());
        assertFalse(progress.isShowing());
        assertFalse(ex.isFinishing());
        // Cancelling must interrupt the blocked writer thread. Only after that is the gate opened,
        // so the writer returns and the export closes the stream.
        waitFor(() -> interrupted[0]);
        gate.countDown();
        waitFor(() -> closed[0]);
        // The writer stopped after the entry it was in: the other file never went out.
        String zip = new String(written.toByteArray(), "ISO-8859-1");
        // This holds unless both names reached the stream, so writing one of the entries is
        // allowed.
        assertFalse(zip.contains("post/a.bin") && zip.contains("post/b.bin"));
        // No dialog appears after the cancel, for example no error dialog for the interrupted
        // write.
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog() == progress);
    }

    @Test
    public void exportThatCannotWriteShowsTheErrorDialog() throws Exception {
        Intent intent = fromMenu(ViewIds.opt_export_session);
        // The picked document cannot be written.
        Uri uri = document(File.createTempFile("session", ".csn"));
        // Only write(int) is overridden, and OutputStream's array write calls it byte by byte, so
        // any write fails with "disk full".
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerOutputStreamSupplier(uri,
                () -> new java.io.OutputStream() {
                    @Override public void write(int b) throws java.io.IOException { throw new java.io.IOException("disk full"); }
                });
        SessionExportActivity ex = Robolectric.buildActivity(SessionExportActivity.class, intent).setup().get();
        ex.findViewById(ViewIds.okButton).performClick();
        shadowOf(ex).receiveResult(shadowOf(ex).getNextStartedActivity(), android.app.Activity.RESULT_OK, new Intent().setData(uri));
        // The progress dialog may appear first, so the test waits for a dialog of another kind:
        // the error.
        waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
                && !(org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
        android.widget.TextView msg = (android.widget.TextView) org.robolectric.shadows.ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.message);
        // The exception's message has to reach the dialog text. The text is also the assertion
        // message, so a failure shows what was displayed.
        assertTrue(msg.getText().toString(), msg.getText().toString().contains("disk full"));
        assertFalse(ex.isFinishing());
    }
}
