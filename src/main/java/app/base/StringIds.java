package app.base;

/**
 * The value is the decimal form of the hex in the name: 0x7F05005A = 2131034202.
 */
public abstract class StringIds {

	public static int ID_7F05005A = 2131034202;
}
