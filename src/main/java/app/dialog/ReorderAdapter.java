/*
 * Moves the selected item of the radio list up, down or to an insertion index. After each move,
 * selectedPosition follows the moved item and the list refreshes once. Each method returns false
 * and leaves the list unchanged when there is at most one item, no selection, or no place to move
 * to.
 */
package app.dialog;

import android.content.Context;

import java.util.List;

public class ReorderAdapter extends RadioListAdapter {
    public ReorderAdapter(Context context, List list, int selIndex) {
        super(context, list, selIndex);
    }

    public boolean moveUp() {
        if (getCount() <= 1)
            return false;
        if (selectedPosition <= 0)
            return false;
        // Notification is off so that remove and insert don't each notify. ArrayAdapter's
        // notifyDataSetChanged turns it back on.
        setNotifyOnChange(false);
        Object obj = getItem(selectedPosition);
        remove(obj);
        insert(obj, --selectedPosition);
        notifyDataSetChanged();
        return true;
    }

    public boolean moveDown() {
        int count = getCount();
        if (count <= 1)
            return false;
        if (selectedPosition < 0 || selectedPosition >= count - 1)
            return false;
        setNotifyOnChange(false);
        Object obj = getItem(selectedPosition);
        remove(obj);
        insert(obj, ++selectedPosition);
        notifyDataSetChanged();
        return true;
    }

    public boolean moveTo(int pos) {
        if (getCount() <= 1)
            return false;
        setNotifyOnChange(false);
        if (selectedPosition < 0 || selectedPosition == pos)
            return false;
        Object obj = getItem(selectedPosition);
        remove(obj);
        // pos is an index in the list before removal. Example: in A B C D with A selected,
        // moveTo(3) removes A to get B C D, then inserts at 2, giving B C A D.
        int target = selectedPosition < pos ? pos - 1 : pos;
        insert(obj, target);
        selectedPosition = target;
        notifyDataSetChanged();
        return true;
    }
}
