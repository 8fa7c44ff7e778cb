package app.dialog;

import android.content.Context;
import android.util.TypedValue;

/**
 * 主题Attribute解析
 */
public abstract class ThemeAttrs {
	/**
	 * 解析主题值
	 *
	 * @param context 上下文
	 * @param index 索引
	 * @return 资源ID
	 */
	public static int resolveThemeAttr(Context context, int index) {
		// Only index 1 maps to a theme attribute; any other index returns 0 without touching the
		// theme.
		int attrIndex = getAlertIconAttr(index);
		int resourceId = 0;
		if (attrIndex != 0) {
			TypedValue out = new TypedValue();
			// Passing true resolves references so that out.resourceId holds the final resource.
			context.getTheme().resolveAttribute(attrIndex, out, true);
			resourceId = out.resourceId;
		}
		return resourceId;
	}//-------------------------------------------------------------

	/**
	 * 获取提示框图标属性索引
	 *
	 * @param index 索引
	 * @return 属性索引值
	 */
	private static int getAlertIconAttr(int index) {
		int attrIndex;
		switch (index) {
			case 1:
				attrIndex = android.R.attr.alertDialogIcon;
				break;
			default:
				attrIndex = 0;
		}
		return attrIndex;
	}//-------------------------------------------------------------
} // end of ThemeAttrs abstract class -----------------------------
