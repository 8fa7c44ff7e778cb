package com.gmail.aosoan.colortheme.pref;

import android.content.Context;
import android.widget.Toast;

import com.gmail.aosoan.util.AoLog;
import regex.Regex;
import regex.RegexException;
import com.gmail.aosoan.ciisaa.R;

/**
 * Profile entry.
 */
public class ProfileEntry {
    /** Entry id. */
    public final String id;

    /** Entry name. */
    public final String name;

    /** Entry arguments. */
    public final String[] args;

    /** Key pattern. */
    public final String keyPath;

    /** Key pattern object (lazily constructed). */
    private Regex keyStore;

    /**
     * Constructor.
     *
     * @param id Entry ID.
     * @param name Entry name.
     * @param args Entry arguments.
     * @param keyPath Key pattern.
     */
    public ProfileEntry(final String id, final String name,
            final String[] args, final String keyPath) {
        this.id = id;
        this.name = name;
        this.args = args;
        this.keyPath = keyPath;
    }

    /**
     * Generates an id (currently timestamp string).
     * Sleeps 1ms so that consecutive calls return different ids.
     *
     * @return Generated id.
     */
    static String generateId() {
        // The id is the current time in base 16, e.g. 1700000000000 ms gives "18bcfe56800".
        String id = Long.toString(System.currentTimeMillis(), 16);
        try {
            // The 1 ms sleep keeps two back-to-back calls from reading the same millisecond; an
            // interrupt only cuts the sleep short.
            Thread.sleep(1);
        } catch (final InterruptedException ignored) {
        }
        return id;
    }

    /**
     * Initializes keyStore field (if not constructed yet) and returns it.
     *
     * @param context Context.
     * @return keyStore or null if load failed.
     */
    public Regex loadKeyStore(final Context context) {
        // An empty or null key path means no key pattern at all, so nothing is compiled or cached.
        if (keyPath == null || keyPath.length() == 0) {
            return null;
        }
        if (keyStore != null) {
            return keyStore;
        }
        try {
            // The result is cached only on success; after a failure keyStore stays null, so the
            // next call tries again and shows the toast again.
            keyStore = Regex.compile(keyPath, 3);
        } catch (final RegexException e) {
            AoLog.d(e.toString());
            Toast.makeText(context,
                    context.getString(R.string.load_config_error) +
                    "\n" + context.getString(R.string.profile_title) + " " +
                    name + "\n" + context.getString(R.string.k_g_key_path) +
                    " " + keyPath,
                    Toast.LENGTH_LONG
                    ).show();
        }
        return keyStore;
    }

    /**
     * Determines whether ProfileEntry this is same as ProfileEntry ent.
     *
     * @param ent ProfileEntry to be compared.
     * @return true if same, false otherwise.
     */
    boolean isSameAs(final ProfileEntry ent) {
        // Throws NullPointerException if id or name is null, or if ent is null.
        if (!id.equals(ent.id)) {
            return false;
        }
        if (!name.equals(ent.name)) {
            return false;
        }
        if (args == null) {
            if (ent.args != null) {
                return false;
            }
        } else {
            if (ent.args == null) {
                return false;
            } else {
                final int len = args.length;
                if (len != ent.args.length) {
                    return false;
                }
                for (int i = 0; i < len; i++) {
                    // Compares elements with equals, so a null element in this entry's args
                    // throws.
                    if (!args[i].equals(ent.args[i])) {
                        return false;
                    }
                }
            }
        }
        if (keyPath == null) {
            if (ent.keyPath != null) {
                return false;
            }
        } else {
            if (ent.keyPath == null) {
                return false;
            } else {
                if (!keyPath.equals(ent.keyPath)) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public String toString() {
        // Lists and adapters show the entry by its name.
        return name;
    }
}
