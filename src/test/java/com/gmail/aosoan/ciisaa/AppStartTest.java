package com.gmail.aosoan.ciisaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.base.AppLifecycle;
import app.base.FreshStart;
import app.base.TempDirectory;
import importer.ImportPaths;

import com.gmail.aosoan.colortheme.pref.AppPrefs;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startsOnFreshInstallAndAgainOnSecondStart() throws Exception {
        // Robolectric creates the manifest's Application, as Android does.
        App app = (App) RuntimeEnvironment.getApplication();
        assertSame(app, App.getInstance());

        // The reset comes after the Application's own start, so initialize runs as on a blank
        // install.
        FreshStart.reset();

        AppLifecycle.initialize(app);
        assertTrue(new File(TempDirectory.getTmpDir()).isDirectory());
        assertTrue(new File(ImportPaths.getPrimary()).isDirectory());
        // No stored theme: the colours come from the bundled Dark theme.
        assertEquals(0xff101418, AppPrefs.getThemeColor());

        // Second start: the app was cleaned up on exit and starts again.
        new File(TempDirectory.getTmpDir(), "left-over").createNewFile();
        // cleanUp and then initialize act as a restart; the left-over file must be gone from the
        // temp directory.
        AppLifecycle.cleanUp();
        AppLifecycle.initialize(app);
        assertTrue(new File(ImportPaths.getPrimary()).isDirectory());
        assertEquals(0, new File(TempDirectory.getTmpDir()).list().length);
        assertEquals(0xff101418, AppPrefs.getThemeColor());
    }
}
