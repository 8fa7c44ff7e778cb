package com.gmail.aosoan.colortheme.pref;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.base.AppLifecycle;
import app.base.FreshStart;

import com.gmail.aosoan.ciisaa.R;

@RunWith(RobolectricTestRunner.class)
public class AppPrefsTest {

    @Test
    public void settingIsReadBackAfterRestartAndDefaultsComeFromResources() {
        Context context = RuntimeEnvironment.getApplication();
        // Stored state is cleared first, so the values read next are the resource defaults and not
        // leftovers from another test.
        FreshStart.reset();
        AppLifecycle.initialize(context);

        // Nothing stored: the defaults are the bool and string resources.
        assertEquals(context.getResources().getBoolean(R.bool.default_auto_save), AppPrefs.isAutoSaveEnabled());
        // The default thread count is kept as a string resource, so it is parsed to an int for the
        // comparison.
        assertEquals(Integer.parseInt(context.getString(R.string.default_max_threads)), AppPrefs.getMaxThreads());

        AppPrefs.setAutoSaveEnabled(false);
        // Restart: the app is cleaned up and started again in a new process.
        AppLifecycle.cleanUp();
        FreshStart.reset();
        AppLifecycle.initialize(context);

        // Set before cleanUp, so it must have reached storage to be read back now.
        assertFalse(AppPrefs.isAutoSaveEnabled());
        // AppSettings is the same class under its other name.
        assertFalse(AppSettings.isAutoSaveEnabled());
    }
}
