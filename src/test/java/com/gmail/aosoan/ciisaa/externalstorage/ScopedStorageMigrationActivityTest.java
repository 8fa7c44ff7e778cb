/*
 * Checks that on an Android 10 device the main screen finds logs left in the old shared-storage
 * folder and starts the migration screen. The test fakes that version and fills the folder with
 * one file. It then presses start and checks the file's new place and content under the app's
 * external files folder, and the folder count returned as a result. It then hands the result to
 * the main screen, destroys that screen and starts it again, and expects a dialog that reports the
 * move.
 */
package com.gmail.aosoan.ciisaa.externalstorage;

import static app.base.TestScreens.idle;
import static app.base.TestScreens.mainScreen;
import static app.base.TestScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.widget.TextView;

import com.gmail.aosoan.subjects.SubjectsActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import app.base.FreshStart;
import app.base.ViewIds;
import storage.MigrationDialog;

/**
 * The move of the logs out of shared storage (Android 10), as the main screen starts it. Runs on
 * the SDK 35 host, with the version the app reads set to Android 10.
 */
@RunWith(RobolectricTestRunner.class)
public class ScopedStorageMigrationActivityTest {

    static ActivityController<SubjectsActivity> start() {
        FreshStart.reset();
        return mainScreen();
    }

    @Test
    public void logsMoveIntoThePrivateFolderAndTheResultShowsAfterRestart() throws Exception {
        // Overwrites the static SDK_INT through reflection, so the version checks take the Android
        // 10 path on the newer Robolectric SDK.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.Q);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // One site folder holding a single log file, so one folder is expected to move.
        File old = new File(Environment.getExternalStorageDirectory(), "ciisaa/log/x.5ch.net");
        old.mkdirs();
        Files.write(new File(old, "1.dat").toPath(), "log".getBytes("UTF-8"));
        // Grants the storage permission, so the migration does not stop to ask for it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");

        // The app was started once before the old folder appeared (Robolectric's Application);
        // a first start on Android 10 has no private log folder yet.
        File fresh = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "log");
        // Removes the private log folder so the start below looks like a first start on Android
        // 10.
        fresh.delete();
        ActivityController<SubjectsActivity> c = start();
        idle();
        // The main screen's first started activity must be the migration screen.
        Intent intent = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(ScopedStorageMigrationActivity.class.getName(), intent.getComponent().getClassName());
        ScopedStorageMigrationActivity m = Robolectric.buildActivity(ScopedStorageMigrationActivity.class, intent).setup().get();
        TextView text = (TextView) m.findViewById(ViewIds.message_text);
        // The message names the old folder's parent path.
        assertTrue(text.getText().toString(), text.getText().toString().contains(old.getParent()));
        m.findViewById(ViewIds.start_button).performClick();
        waitFor(() -> m.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(m).getResultCode());
        // The "folders" extra counts the moved site folders: the single x.5ch.net folder gives 1.
        assertEquals(1, shadowOf(m).getResultIntent().getIntExtra("folders", 0));
        File moved = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "log/x.5ch.net/1.dat");
        assertEquals("log", new String(Files.readAllBytes(moved.toPath()), "UTF-8"));

        // The main screen restarts and then reports the move.
        shadowOf(c.get()).receiveResult(intent, Activity.RESULT_OK, shadowOf(m).getResultIntent());
        idle();
        // Destroying the first main screen and starting a new one shows the report after a
        // restart, as the test's name says.
        c.pause().stop().destroy();
        ActivityController<SubjectsActivity> again = start();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MigrationDialog);
        TextView done = (TextView) ShadowDialog.getLatestDialog().findViewById(ViewIds.message_text);
        assertTrue(done.getText().toString(), done.getText().toString().contains("The logs were moved."));
    }
}
