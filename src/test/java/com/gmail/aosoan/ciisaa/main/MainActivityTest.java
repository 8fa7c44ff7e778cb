/*
 * Starting the launcher activity through setup() must at once start the subjects screen and finish
 * the launcher, so the launcher does not stay on the back stack.
 */
package com.gmail.aosoan.ciisaa.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.gmail.aosoan.subjects.SubjectsActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherForwardsToTheSubjectsScreenAndFinishes() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The started intent is recorded during setup(). If nothing was started this is null, and
        // the next line fails with an exception rather than an assertion.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SubjectsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}
