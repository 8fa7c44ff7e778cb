/*
 * Holds the icon width and height dimension ids, taken from R.
 */
package base;

import com.gmail.aosoan.ciisaa.R;

public abstract class DimenIds {
	public static int ICON_WIDTH = R.dimen.icon_width;
	public static int ICON_HEIGHT = R.dimen.icon_height;
}
