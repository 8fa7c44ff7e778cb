/*
 * Static access to app strings through a stored application context; init must be called before
 * getString.
 */
package app.resources;

import android.content.Context;

/**
 * 从Android应用资源中获取字符串的工具类。
 */
public abstract class ContextStrings {
	private static Context appContext;

	public static String getString(int resId) {
		return appContext.getString(resId);
	}//-------------------------------------------------------------

	public static void init(Context context) {
		appContext = context.getApplicationContext();
	}//-------------------------------------------------------------
}
