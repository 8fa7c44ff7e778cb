/*
 * An ArrayList that raises a modified flag on the mutating calls it overrides, read with
 * isModified and reset with clearModified.
 */
package app.util;

import java.util.ArrayList;
import java.util.Collection;

public class ModTrackingList<E> extends ArrayList<E>
{
	protected boolean modified;

	public ModTrackingList()
	{
	}

	/**
	 * The appending forms delegate to the indexed forms, so the flag is set in one place.
	 */
	@Override
	public boolean add(E o)
	{
		add(size(), o);
		return true;
	}

	@Override
	public boolean addAll(Collection<? extends E> tos)
	{
		return addAll(size(), tos);
	}

	@Override
	public Object clone()
	{
		// addAll on the copy sets its flag, so the source's flag is copied over afterwards.
		ModTrackingList<E> c = new ModTrackingList<E>();
		c.addAll(this);
		c.modified = modified;
		return c;
	}

	@Override
	public void add(int index, E o)
	{
		super.add(index, o);
		markModified();
	}

	/**
	 * Marks the list and returns true even when tos is empty.
	 */
	@Override
	public boolean addAll(int i, Collection<? extends E> tos)
	{
		super.addAll(i, tos);
		markModified();
		return true;
	}

	@Override
	public E remove(int index)
	{
		E o = super.remove(index);
		markModified();
		return o;
	}

	@Override
	public boolean remove(Object o)
	{
		boolean b = super.remove(o);

		if(b)
		{
			markModified();
		}

		return b;
	}

	@Override
	public void clear()
	{
		// Clearing an empty list is not counted as a change.
		if(size() == 0)
		{
			return;
		}

		super.clear();
		markModified();
	}

	@Override
	protected void removeRange(int start, int end)
	{
		super.removeRange(start, end);
		markModified();
	}

	@Override
	public E set(int i, E o)
	{
		o = super.set(i, o);
		markModified();
		return o;
	}

	public boolean isModified()
	{
		return modified;
	}

	public void clearModified()
	{
		modified = false;
	}

	public void markModified()
	{
		this.modified = true;
	}
}
