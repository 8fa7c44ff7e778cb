/*
 * Walks up to five screens: each is idled, its title and visible view tree are printed, and the
 * intent it started is used to build the next activity by class name. The walk stops early when a
 * screen starts nothing or its intent has no component. The stub server is stopped in the finally
 * block whether or not a screen fails.
 */
package com.gmail.aosoan.ciisaa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.gmail.aosoan.ciisaa.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.StubServer;

/**
 * The README's start command (not a test: Surefire runs it only when named with -Dtest): starts
 * the stub board server, launches the program as Android does (App, then MainActivity, which
 * forwards to the next screen) and prints what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowScreen {

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start();
        try {
            Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            for (int i = 0; i < 5; i++) {
                // Drains the main looper so that work the screen posted during setup, such as
                // starting the next screen, has run before it is read.
                shadowOf(Looper.getMainLooper()).idle();
                System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
                print(activity.getWindow().getDecorView(), "");
                Intent next = shadowOf(activity).getNextStartedActivity();
                if (next == null || next.getComponent() == null) {
                    break;
                }
                // asSubclass throws ClassCastException if the named class is not an Activity.
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class);
                // Building with the intent hands the next screen the extras and action it was
                // started with.
                activity = Robolectric.buildActivity(type, next).setup().get();
            }
        } finally {
            server.stop();
        }
    }

    private static void print(View view, String indent) {
        // Returning here skips the whole subtree of any invisible or gone view.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Also covers buttons and edit fields, which extend TextView; views with empty text are
        // not printed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            // The count is the number of rows in the adapter, not the number of child views built
            // so far.
            System.out.println(indent + view.getClass().getSimpleName() + " (" + list.getCount() + " rows)");
        }
        // AdapterView is also a ViewGroup, so its current row views are printed after its count.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
