/*
 * Brings process-wide services up and tears them down through two static methods that share the
 * initialized flag and a count of completed setups. initialize runs the full setup the first time
 * and a shorter reset path after cleanUp. cleanUp releases cookies, the image cache, the data
 * cache and a temp area, but only after a setup has completed. For example, the sequence
 * initialize, cleanUp, initialize runs the full path, then the reset path, and leaves initCount at
 * 2.
 */
package app.base;

import android.content.Context;

import com.gmail.aosoan.colortheme.pref.AppPrefs;
import com.gmail.aosoan.colortheme.pref.FontSetting;
import com.gmail.aosoan.colortheme.pref.NgFilterStore;
import com.gmail.aosoan.colortheme.pref.PrefChangeNotifier;
import com.gmail.aosoan.colortheme.pref.ThemeStorage;
import com.gmail.aosoan.forum.post.MonaKeyStore;
import com.gmail.aosoan.forum.post.PostDirectory;
import com.gmail.aosoan.forum.post.SessionCookies;
import com.gmail.aosoan.util.AoLog;
import app.cache.DataCache;
import app.cache.LogDirectory;
import app.resources.ContextStringProvider;
import app.resources.ContextStrings;
import search.SearchUtils;
import app.services.ServiceRegistry;
import app.session.SessionStore;
import app.source.SiteRegistry;
import app.transfer.ImageCache;
import crash.CrashHandler;
import crash.CrashReport;
import regex.RegexException;

/**
 * アプリ全体の初期化・終了処理。
 */
public abstract class AppLifecycle {

	private static boolean initialized;
	// initialize の完了回数（0 なら初回）
	private static int initCount;
	
	/**
	 * 初期化済みの場合のみ後片付けを行う
	 */
	public static void cleanUp() {
		if (! initialized) {
			return;
		}
		// Clearing the flag before releasing anything makes a repeated cleanUp return at once.
		initialized = false;

		SessionCookies.clear();
		ImageCache.shutdown();
		DataCache.flushAll();
		TempDirectory.clearTmp2();

		AoLog.logInfo("***** cleanUp *****");
	}

	/**
	 * 初回は全体を初期化し、cleanUp 後の呼び出しでは一部のみ再初期化する
	 */
	public static void initialize(Context context) {
		if (initialized) {
			return;
		}

		if (initCount == 0) {
			AoLog.logInfo("***** initialize *****");

			storage.StoragePaths.init(context);
			StoragePaths.initFilesPath(context);

			CrashReport.init();
			Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());

			TempDirectory.init();

			ServiceRegistry.initialize();

			ContextStrings.init(context);

			UserAgent.init(context);

			AppPrefs.initialize(context);
			PrefChangeNotifier.init();
			SiteRegistry.initialize();

			LogDirectory.init(context);
			DataCache.initCaches();
			ImageCache.init(context);
			FontSetting.setContext(context);
			ThemeStorage.resetThemeDir();
			NgFilterStore.reload();
			PostDirectory.init();

			SearchUtils.migrateIfNeeded(context);

			SessionStore.initialize();

			MonaKeyStore.load();

			RegexException.setMessages(new ContextStringProvider(context));

		} else {
			AoLog.logInfo("***** reinitialize *****");

			storage.StoragePaths.init(context);
			// Dropping the cached data directory lets StoragePaths.ensureDirectory resolve it
			// again from the storage paths re-read on the line above. filesPath is not reset here,
			// so it keeps the value taken from the first context.
			StoragePaths.resetDirectory();

			CrashReport.cleanup();

			TempDirectory.clearExternal();

			ServiceRegistry.reinitialize();

			LogDirectory.reset(context);
			DataCache.resetCaches();
			ImageCache.reset(context);

			NgFilterStore.resetCache();
		}

		// The flag and the count change only after every step has returned. If a step throws, the
		// next call repeats the same path from its start.
		initialized = true;
		initCount++;
	}


}
