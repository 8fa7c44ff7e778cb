/*
 * Extends the map's own modification flag to its ChangeTracker values. isModified also reports any
 * tracker changed since its last save, and clearModified saves every tracker. Every value must be
 * a ChangeTracker, or the casts throw.
 */
package app.galdenor;

import app.util.ModTrackingMap;

import java.util.Iterator;

public class TrackerMap extends ModTrackingMap
{
    @Override
    public void clearModified()
    {
        super.clearModified();
        Iterator iter = values().iterator();
        while (iter.hasNext())
        {
            ChangeTracker tracker = (ChangeTracker) iter.next();
            tracker.save();
        }

    }

    @Override
    public boolean isModified()
    {
        if (super.isModified()) return true;

        Iterator iter = values().iterator();
        while (iter.hasNext())
        {
            ChangeTracker tracker = (ChangeTracker) iter.next();
            if (tracker.isChanged()) return true;
        }
        return false;
    }
}
