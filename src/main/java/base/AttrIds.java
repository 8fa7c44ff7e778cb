/*
 * Holds the app's isThemed attribute resource id, taken from R.
 */
package base;

import com.gmail.aosoan.ciisaa.R;

public abstract class AttrIds {
	public static int ATTR_IS_THEMED = R.attr.isThemed;
}
