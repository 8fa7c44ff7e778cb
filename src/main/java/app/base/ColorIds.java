/*
 * Holds two mutable int fields set to fixed integer literals.
 */
package app.base;

import com.gmail.aosoan.ciisaa.R;

public abstract class ColorIds {

	public static int ID_7F06006A = 2131099754;
	public static int ID_7F06007A = 2131099770;
}
