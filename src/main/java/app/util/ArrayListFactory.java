/*
 * Creates a fresh, empty raw ArrayList on each call to newArrayList.
 */
package app.util;

import java.util.ArrayList;

public abstract class ArrayListFactory
{
	public static ArrayList newArrayList()
	{
		return new ArrayList();
	}
}
