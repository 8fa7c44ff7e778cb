/*
 * Single-choice list dialog built on a subclass's RadioListAdapter. onCreate binds the adapter to
 * the layout's list, scrolls to the adapter's selected row and listens for item clicks and cancel.
 * A click marks the row, redraws the list, then reports the position and the request code to the
 * SelectionCallback; cancel reports -1. ListState holds the initial and selected positions and
 * goes into the instance-state bundle. saveSelection copies the adapter's selection into ListState
 * just before saving, and the state is read back in onCreate.
 */
package app.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import app.base.AnimIds;
import app.base.ViewIds;

public abstract class ListDialog2 extends BaseDialog {
    /**
     * Gives "ListDialog2.", the start of ListState's bundle keys.
     */
    private static final String keyPrefix = ListDialog2.class.getSimpleName() + ".";
    protected RadioListAdapter adapter;
    private final SelectionCallback listener;
    protected ListView listView;
    protected ListState state;
    private final String title;
    private final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialogInterface) {
            onDialogCancel(dialogInterface);
        }
    };
    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView parent, View itemView, int pos, long id) {
            onItemSelected(pos);
        }
    };

    protected abstract RadioListAdapter createAdapter();

    static String getKeyPrefix() {
        return keyPrefix;
    }

    static SelectionCallback getListener(ListDialog2 listDialog) {
        return listDialog.listener;
    }

    protected int getLayoutResId() {
        return AnimIds.list_dialog;
    }

    protected void setupWindow() {
        super.setupWindow();
        // With no title the title bar is removed, which has to happen before the content view is
        // set.
        if (this.title == null) {
            supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        } else {
            setTitle(title);
        }
    }

    public interface SelectionCallback {
        void onSelectionChanged(int requestCode, int pos);
    }

    public static class ListState {
        private static final String keyPrefix = getKeyPrefix() + ListState.class.getSimpleName() + ".";
        private static final String initPosKey = keyPrefix + "initPos";
        private static final String selPosKey = keyPrefix + "selPos";
        /**
         * initPos is the position given at construction. selPos stays -1 until a selection is
         * saved.
         */
        public int initPos;
        public int selPos;

        protected ListState() {
        }

        public ListState(int pos) {
            this.initPos = pos;
            this.selPos = -1;
        }

        public void restore(Bundle bundle) {
            // Bundle.getInt returns 0 for a missing key, so an absent value comes back as position
            // 0, not -1.
            this.initPos = bundle.getInt(initPosKey);
            this.selPos = bundle.getInt(selPosKey);
        }

        public void save(Bundle bundle) {
            bundle.putInt(initPosKey, initPos);
            bundle.putInt(selPosKey, selPos);
        }
    }

    /**
     * Overridable so a subclass can supply a ListState subclass with extra fields.
     */
    protected ListState createState() {
        return new ListState();
    }

    public ListDialog2(Context context, int requestCode, String title, SelectionCallback listener, ListState state) {
        this(context, 0, requestCode, title, listener, state);
    }

    public ListDialog2(Context context, int theme, int requestCode, String title, SelectionCallback listener, ListState state) {
        super(context, theme, requestCode);
        this.title = title;
        this.listener = listener;
        this.state = state;
    }

    protected void onDialogCancel(DialogInterface dialog) {
        // -1 tells the listener that nothing was chosen.
        listener.onSelectionChanged(requestCode, -1);
    }

    protected void onItemSelected(final int pos) {
        adapter.setSelectedPosition(pos);
        adapter.notifyDataSetChanged();
        // The callback is posted to the content view's queue. It runs after this click has been
        // handled, once the radio redraw has already been requested.
        contentView.post(new Runnable() {
            public void run() {
                getListener(ListDialog2.this).onSelectionChanged(requestCode, pos);
            }
        });
    }

    protected void saveSelection() {
        state.selPos = adapter.getSelectedPosition();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null state from the constructor is replaced here, before any restore.
        if (state == null) {
            state = createState();
        }
        // The saved bundle, if there is one, overwrites the state passed to the constructor.
        if (savedInstanceState != null) {
            state.restore(savedInstanceState);
        }
        setOnCancelListener(cancelListener);
        adapter = createAdapter();
        ListView view = (ListView) findViewById(ViewIds.list);
        listView = view;
        view.setVerticalScrollBarEnabled(true);
        view.setHorizontalScrollBarEnabled(false);
        view.setAdapter(adapter);
        // Scrolls so the adapter's selected row is visible. The position comes from the subclass's
        // adapter.
        view.setSelection(adapter.getSelectedPosition());
        view.setOnItemClickListener(itemClickListener);
    }

    public Bundle onSaveInstanceState() {
        Bundle bundle = super.onSaveInstanceState();
        // State is null only if saving happens before onCreate has created it.
        if (state != null) {
            saveSelection();
            state.save(bundle);
        }
        return bundle;
    }
}
