/*
 * Reads a cached sign-in account from a private SharedPreferences file. getInstance hands out one
 * shared cache per process, built on the application context and guarded by a static lock.
 * getSignInAccount looks up the default account id and then the JSON stored under a key derived
 * from it, reading each value through getString under the instance lock.
 */
package signin;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import com.google.android.gms.common.internal.Preconditions;

import org.json.JSONException;

public class SignInCache
{
// --- class variables ---------------------------------------------------------
	private static SignInCache instance;

	private static final Lock instanceLock = new ReentrantLock();

// --- instance variables ------------------------------------------------------
	private final Lock lock = new ReentrantLock();
	private final SharedPreferences preferences;

// --- static methods ----------------------------------------------------------
	public static SignInCache getInstance(final Context context)
	{
		Preconditions.checkNotNull(context);
		instanceLock.lock();
		try {
			if (instance == null) {
				// The application context is kept rather than the caller's, so the singleton does
				// not hold onto an activity.
				instance = new SignInCache(context.getApplicationContext());
			}
			return instance;
		} finally {
			instanceLock.unlock();
		}
	}

// --- instance methods --------------------------------------------------------
	SignInCache(final Context context)
	{
		final String name= "com.google.android.gms.signin";
		final int MODE_PRIVATE = Context.MODE_PRIVATE;
		preferences = context.getSharedPreferences(name, MODE_PRIVATE);
	}

	private static final String makeKey(final String validString1, final String validString2)
	{
		// "googleSignInAccount" and "12345" give "googleSignInAccount:12345".
		return validString1 + ":" + validString2;
	}

// --- getSignInAccount --------------------------------------------------------
	public GoogleSignInAccount getSignInAccount()
	{
		final String akey = "defaultGoogleSignInAccount";
		final String defaultGoogleSignInAccount = getString(akey);
		GoogleSignInAccount signInAcct = null;
		// A missing or empty default id means no account, and null is returned.
		if (!TextUtils.isEmpty(defaultGoogleSignInAccount)) {
			final String akey2 = "googleSignInAccount";
			final String key = makeKey(akey2, defaultGoogleSignInAccount);
			final String sJson = getString(key);
			if (sJson != null) {
				try {
					// Unparsable JSON is ignored and also yields null.
					signInAcct = GoogleSignInAccount.zab(sJson);
				}
				catch (JSONException ex) { /* ignore */ }
			}
		}
		return signInAcct;
	}

	protected final String getString(final String key)
	{
		lock.lock();
		try {
			final String defValue = null;
			return preferences.getString(key, defValue);
		}
		finally {
			lock.unlock();
		}
	}
}
