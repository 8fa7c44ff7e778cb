package app.base;

import java.lang.reflect.Field;

/**
 * Robolectric gives each test a new Application but keeps the static state of the app's classes
 * for the whole JVM. A test that starts the app calls reset() first, so that AppLifecycle runs its
 * first start against this test's Application, as in a new process.
 */
public final class FreshStart {
    private FreshStart() {
    }

    public static void reset() {
        try {
            for (String name : new String[] { "initialized", "initCount" }) {
                Field f = AppLifecycle.class.getDeclaredField(name);
                f.setAccessible(true);
                // The boxed value must match the field's type: Boolean false for the boolean
                // field, Integer 0 for the other.
                f.set(null, f.getType() == boolean.class ? (Object) false : (Object) 0);
            }
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field fails the test at once.
            throw new AssertionError(e);
        }
    }
}
