/*
 * List dialog over items held in SimpleListState. onCreate creates or restores that state, binds
 * an ArrayAdapter over its items to the layout's list, and reports clicks and cancel to an
 * optional ItemCallback along with the request code. A click reports the position and the state
 * object; cancel reports -1 and null. The state, items included, is written to the saved bundle
 * and read back in onCreate.
 */
package app.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import app.base.AnimIds;
import app.base.ViewIds;

import java.util.ArrayList;

public class SimpleListDialog extends BaseDialog {
    private static final String keyPrefix = SimpleListDialog.class.getSimpleName() + ".";
    protected ArrayAdapter adapter;
    private final ItemCallback callback;
    protected SimpleListState state;
    private final String title;

    public static class SimpleListState {
        /**
         * Resolves to SimpleListDialog's prefix, giving keys such as
         * "SimpleListDialog.SimpleListState.itemList".
         */
        private static final String keyPrefix = getKeyPrefix() + SimpleListState.class.getSimpleName() + ".";
        private static final String itemsKey = keyPrefix + "itemList";
        private static final String posKey = keyPrefix + "posParam";
        public ArrayList items;
        public int selectedPosition;

        private SimpleListState() {
        }

        public SimpleListState(ArrayList arrayList, int pos) {
            this.items = arrayList;
            this.selectedPosition = pos;
        }

        public SimpleListState(ArrayList arrayList) {
            this(arrayList, -1);
        }

        void restore(Bundle bundle) {
            // Items are stored as a string list. getInt gives 0 if the position key is missing.
            this.items = bundle.getStringArrayList(itemsKey);
            this.selectedPosition = bundle.getInt(posKey);
        }

        void save(Bundle bundle) {
            bundle.putStringArrayList(itemsKey, this.items);
            bundle.putInt(posKey, this.selectedPosition);
        }
    }

    public interface ItemCallback {
        void onSelected(int requestCode, int pos, SimpleListState state);
    }

    static String getKeyPrefix() {
        return keyPrefix;
    }

    protected int getLayoutResId() {
        return AnimIds.simple_list_dialog;
    }
    protected void setupWindow() {
        super.setupWindow();
        // Window features must be requested before setContentView, which BaseDialog.onCreate calls
        // after this method.
        if (title == null) {
            supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        } else {
            setTitle(title);
        }
    }

    /**
     * Overridable so a subclass can return its own state type. The default has null items until a
     * restore fills them.
     */
    protected SimpleListState createState() {
        return new SimpleListState();
    }

    public SimpleListDialog(Context context, int requestCode, ItemCallback callback, SimpleListState state, String title) {
        super(context, requestCode);
        this.callback = callback;
        this.state = state;
        this.title = title;
    }

    protected void notifyCancel(DialogInterface dialog) {
        // The callback is optional; without one, clicks and cancel are ignored.
        if (callback != null) {
            callback.onSelected(requestCode, -1, null);
        }
    }

    protected void notifyItemClick(int pos) {
        if (callback != null) {
            // The position is passed separately; a click does not update the state's
            // selectedPosition.
            callback.onSelected(requestCode, pos, state);
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (state == null) {
            state = createState();
        }
        if (savedInstanceState != null) {
            state.restore(savedInstanceState);
        }
        ListView listView = (ListView) findViewById(ViewIds.list);
        listView.setVerticalScrollBarEnabled(true);
        listView.setHorizontalScrollBarEnabled(false);
        adapter = new ArrayAdapter(getContext(), AnimIds.simple_list_item, state.items);
        listView.setAdapter(adapter);
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                notifyCancel(dialog);
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View itemView, int pos, long id) {
                notifyItemClick(pos);
            }
        });
    }

    public Bundle onSaveInstanceState() {
        Bundle outState = super.onSaveInstanceState();
        // Relies on state having been set, either by the constructor or by onCreate.
        state.save(outState);
        return outState;
    }
}
