/*
 * Calls View methods through reflection: the hidden awakenScrollBars, and generateViewId, which
 * falls back to a local atomic counter when that method is not found. Methods are looked up once
 * in static initializers, and a failed lookup is logged and leaves the field null. A recursive
 * walk also clears drawable callbacks across a view tree.
 */
package app.helpers;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.gmail.aosoan.util.AoLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class ViewHelper {
    private static Method awakenScrollBarsMethod;
    static {
        try {
            // The method is not public, so it is looked up as declared and made accessible before
            // it is invoked.
            awakenScrollBarsMethod = View.class.getDeclaredMethod("awakenScrollBars");
            awakenScrollBarsMethod.setAccessible(true);
        } catch (NoSuchMethodException ex) {
            AoLog.logInfo(ex.toString());
        }
    }

    public static boolean awakenScrollBars(View view) {
        boolean shown = false;
        // Without the method, or if the call fails or returns something other than a Boolean, the
        // result stays false.
        if (awakenScrollBarsMethod == null) {
            return shown;
        }
        try {
            Object r = awakenScrollBarsMethod.invoke(view);
            if (r instanceof Boolean) {
                shown = (Boolean) r;
            }
        } catch (InvocationTargetException|IllegalAccessException ex) {
            AoLog.logInfo(ex.toString());
        }
        return shown;
    }

    private static Method generateIdMethod;
    private static AtomicInteger idCounter;
    static {
        try {
            generateIdMethod = View.class.getMethod("generateViewId");
        } catch (NoSuchMethodException ex) {
            AoLog.logInfo(ex.toString());
        }
        // The counter exists only when the platform method is absent, which is also the only case
        // in which nextFallbackId is called.
        if (generateIdMethod == null) {
            idCounter = new AtomicInteger(1);
        }
    }

    public static int generateViewId() {
        if (generateIdMethod == null) {
            return nextFallbackId();
        }
        int id = 0;
        try {
            // The method is static, so it is invoked with a null receiver, and a failed call
            // yields 0.
            Object r = generateIdMethod.invoke(null);
            if (r instanceof Integer) {
                id = (Integer) r;
            }
        } catch (InvocationTargetException|IllegalAccessException ex) {
            AoLog.logInfo(ex.toString());
        }
        return id;
    }

    /**
     * Returns ids from 1 to 0x00FFFFFF, wrapping around.
     */
    private static int nextFallbackId() {
        final int maxId = 0x00FFFFFF;
        int hence;
        // Compare-and-set retries until no other thread has changed the counter in between, so
        // each caller gets its own value; at 0x00FFFFFF it returns that value and stores 1.
        for (;;) {
            hence = idCounter.get();
            int next = hence + 1;
            if (next > maxId) {
                next = 1;
            }
            boolean ok = idCounter.compareAndSet(hence, next);
            if (ok) {
                break;
            }
        }
        return hence;
    }

    public static void clearDrawableCallbacks(View view) {
        Drawable dr = view.getBackground();
        if (dr != null) {
            dr.setCallback(null);
        }
        // An ImageView's own drawable is cleared too, and a ViewGroup's non-null children are
        // handled recursively.
        if (view instanceof ImageView) {
            dr = ((ImageView) view).getDrawable();
            if (dr != null) {
                dr.setCallback(null);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            int n = group.getChildCount();
            for (int i = 0; i < n; i++) {
                View child = group.getChildAt(i);
                if (child == null) {
                    continue;
                }
                ViewHelper.clearDrawableCallbacks(child);
            }
        }
    }
}
