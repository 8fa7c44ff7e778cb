package app.base;

/**
 * The value is the decimal form of the hex in the name: 0x7F0300A5 = 2130903205.
 */
public abstract class MenuIds {

	public static int ID_7F0300A5 = 2130903205;
}
