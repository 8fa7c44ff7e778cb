/*
 * Abstract dialog that lets the user tick items in a list and hands the ticked ones to a callback.
 * The ticks live in params.checks, which onCreate makes the very array the adapter reads. A row
 * click toggles the visible check box, the box's change listener maps it back to a position, and
 * setChecked writes the array. The array survives recreation through saveState and restoreState on
 * the instance-state Bundle. Cancelling reports a null list instead of items.
 */
package app.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;

import app.base.ViewIds;

import java.util.ArrayList;
import java.util.List;

public abstract class CheckListDialog extends BaseDialog {

    public interface CheckCallback {
        void onResult(int dialogId, List checkedItems);
    }

    public static class CheckListParams {

        public CheckListParams() {
        }

        public void restoreState(Bundle bundle)
        {
            // Returns null when the bundle holds no array. onCreate then falls back to the
            // adapter's fresh all-false array.
            checks = bundle.getBooleanArray(checksKey);
        }

        public void saveState(Bundle bundle)
        {
            bundle.putBooleanArray(checksKey, checks);
        }

        public boolean checks[];

        /**
         * Keys are prefixed with both class names so they do not clash with other entries in the
         * same dialog Bundle.
         */
        private static final String keyPrefix = tagPrefix + CheckListParams.class.getSimpleName() + ".";
        private static final String checksKey = keyPrefix + "checks";
    }

    public CheckListDialog(
            final Context context,
            final int requestCode,
            final CheckCallback resultListener,
            final CheckListParams params,
            final String title,
            final List items) {
        super(context, requestCode);
        this.resultListener = resultListener;
        this.params = params;
        this.title = title;
        this.items = items;
    }

    /**
     * Walks the check array and collects the adapter item at each true index. For example, checks
     * {true, false, true} yields items 0 and 2, in list order, and all false yields an empty list.
     */
    protected List getCheckedItems()
    {
        final ArrayList l = new ArrayList();
        final Adapter adapter = this.adapter;
        final boolean checks[] = params.checks;
        int i = 0;
        for (int n = checks.length; i < n; i++) {
            if (checks[i]) {
                l.add(adapter.getItem(i));
            }
        }

        return l;
    }

    protected CheckListAdapter createAdapter()
    {
        return new CheckListAdapter(getContext(), items, params.checks);
    }

    protected CheckListParams createParams()
    {
        return new CheckListParams();
    }

    protected void onDialogCancelled(DialogInterface dialog)
    {
        if (resultListener != null) {
            // A null list, rather than an empty one, tells the callback the dialog was cancelled.
            resultListener.onResult(requestCode, null);
        }
    }

    protected void setChecked(int position, boolean checked)
    {
        params.checks[position] = checked;
    }

    /**
     * Turns the absolute position into a child index. For example, position 12 with first visible
     * 10 gives child 2. Toggling that child's check box fires the change listener, which stores
     * the new state through setChecked. Rows off screen have no child and are ignored.
     */
    protected void toggleItem(int position)
    {
        final int i = position - listView.getFirstVisiblePosition();
        final View child = listView.getChildAt(i);
        if (child != null) {
            CompoundButton cb = (((CheckListAdapter.ViewHolder)child.getTag()).checkBox);
            cb.setChecked(!cb.isChecked());
        }
    }

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (params == null) {
            // Params may be absent when none were passed in; state restored just below then fills
            // them.
            params = createParams();
        }
        if (savedInstanceState != null) {
            params.restoreState(savedInstanceState);
        }
        setOnCancelListener(cancelListener);
        setTitle(title);
        // Created after restore so the adapter receives the restored array instead of a fresh one.
        adapter = createAdapter();
        if (params.checks == null) {
            // Shares the adapter's array when none was restored, so setChecked and the rows read
            // and write the same storage.
            params.checks = ((CheckListAdapter)adapter).getChecked();
        }
        ((CheckListAdapter)adapter).setCheckListener(checkListener);
        // The item list does not change here, so adapter edits need not redraw the list.
        adapter.setNotifyOnChange(false);
        listView = (ListView)findViewById(ViewIds.CHECK_LIST_VIEW);
        listView.setVerticalScrollBarEnabled(true);
        listView.setHorizontalScrollBarEnabled(false);
        listView.setOnItemClickListener(itemClickListener);
        listView.setAdapter(adapter);
    }

    public Bundle onSaveInstanceState()
    {
        Bundle bundle = super.onSaveInstanceState();
        params.saveState(bundle);
        return bundle;
    }

    protected CheckListParams params;

    protected CheckListAdapter adapter;

    protected final CheckCallback resultListener;

    protected final List items;

    private final String title;

    private ListView listView;

    private final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

        public void onCancel(DialogInterface dialog)
        {
            onDialogCancelled(dialog);
        }
    };
    private final CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {

        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            int i = listView.getPositionForView(buttonView);
            // -1 means the button is not currently attached to a list row, so there is no position
            // to record.
            if (i == -1)
            {
                return;
            } else
            {
                setChecked(i, isChecked);
                return;
            }
        }
    };
    private final android.widget.AdapterView.OnItemClickListener itemClickListener = new android.widget.AdapterView.OnItemClickListener() {

        public void onItemClick(AdapterView parent, View view, int position, long id)
        {
            toggleItem(position);
        }
    };

    private final static String tagPrefix = CheckListDialog.class.getSimpleName() + ".";

}
