/*
 * Tracks a count and two long values against a saved snapshot. The setters change only the live
 * values, save copies them into the snapshot, and isChanged reports any difference. For example, a
 * tracker built as (3, 10, 20) followed by setCount(4) reports true until save is called.
 */
package app.galdenor;

public class ChangeTracker
{
    private long total;

    private long modified;

    private int count;

    private long savedTotal;

    private long savedModified;

    private int savedCount;

    public ChangeTracker(int c, long m, long t)
    {
        count = c;
        modified = m;
        total = t;

        // The snapshot is taken at once, so a new tracker starts out unchanged.
        save();
    }

    public void save()
    {
        savedCount = count;
        savedModified = modified;
        savedTotal = total;
    }

    public long getTotal()
    {
        return total;
    }

    public long getModified()
    {
        return modified;
    }

    public int getCount()
    {
        return count;
    }

    public boolean isChanged()
    {
        return (count != savedCount)
                || (modified != savedModified)
                || (total != savedTotal);
    }

    public void setTotal(long total)
    {
        this.total = total;
    }

    public void setModified(long modified)
    {
        this.modified = modified;
    }

    public void setCount(int count)
    {
        this.count = count;
    }
}
