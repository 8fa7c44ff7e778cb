/*
 * Holds a single mutable int field set to a fixed literal.
 */
package app.base;

import com.gmail.aosoan.ciisaa.R;

public abstract class BoolIds {

	public static int ID_7F0D0001 = 2131558401;
}
