/*
 * Holds an int plus the copy taken at the last save(), which the constructors take at once;
 * isChanged compares the two, and getIndex returns the same field as getValue.
 */
package app.util;

public class IntSnapshot
{
	private int value;
	private int saved;

	public IntSnapshot()
	{
		this(0);
	}

	public IntSnapshot(int i)
	{
		this.value = i;
		save();
	}

	public void save()
	{
		saved = value;
	}

	@Override
	public IntSnapshot clone()
	{
		IntSnapshot c = new IntSnapshot();
		c.value = value;
		c.saved = saved;
		return c;
	}

	public int getValue()
	{
		return value;
	}

	public int getIndex()
	{
		return value;
	}

	public boolean isChanged()
	{
		return value != saved;
	}

	public void setValue(int value)
	{
		if(value == this.value)
		{
			return;
		}

		this.value = value;
	}
}
