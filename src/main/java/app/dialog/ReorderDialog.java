/*
 * Dialog for reordering a list. The user selects an item, then moves it with the up and down
 * buttons or with the context menu's move-before and move-after entries on another row; both paths
 * go through ReorderAdapter. Confirm passes the list from getItems and the selected position to
 * the ReorderCallback; cancel passes null and -1. A help dialog can be opened; while it is open,
 * its state is nested in this dialog's saved bundle and it is reopened on restore. ReorderState
 * adds an index array to the saved list state.
 */
package app.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;

import app.base.AnimIds;
import app.base.LayoutIds;
import app.base.ViewIds;
import widget.focus.FocusFinder;

import java.util.List;

public abstract class ReorderDialog extends ListDialog2 {
    /**
     * Gives "ReorderDialog.". ReorderState's keys also start with it, because getKeyPrefix inside
     * that nested class resolves to this class's method.
     */
    private static final String dialogKeyPrefix = ReorderDialog.class.getSimpleName() + ".";
    private static final String helpStateKey = dialogKeyPrefix + "helpDlgBundle";
    private MenuInflater inflater;
    private HtmlDialog helpDialog;
    private final ReorderCallback callback;
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            int id = v.getId();
            if (id == ViewIds.move_down_button) {
                doMoveSelection(ReorderDialog.this, false);
            } else if (id == ViewIds.move_up_button) {
                doMoveSelection(ReorderDialog.this, true);
            } else if (id == ViewIds.confirm_button) {
                doConfirm(ReorderDialog.this);
            } else if (id == ViewIds.help_button) {
                doShowHelp(ReorderDialog.this, null);
            }
        }
    };
    private Button nextButton;
    private Button prevButton;

    static String getKeyPrefix() {
        return dialogKeyPrefix;
    }

    static HtmlDialog getHelpDialog(ReorderDialog dialog) {
        return dialog.helpDialog;
    }

    static void setHelpDialog(ReorderDialog dialog, HtmlDialog helpDialog) {
        dialog.helpDialog = helpDialog;
    }

    static void doConfirm(ReorderDialog dialog) {
        dialog.confirm();
    }

    static void doShowHelp(ReorderDialog dialog, Bundle bundle) {
        dialog.showHelp(bundle);
    }

    static void doMoveSelection(ReorderDialog dialog, boolean move) {
        dialog.moveSelection(move);
    }

    private void confirm() {
        List list = getItems();
        callback.onConfirm(requestCode, list, adapter.getSelectedPosition());
    }

    private void showHelp(Bundle bundle) {
        HtmlDialog.ResultListener closeListener = new HtmlDialog.ResultListener() {
            @Override
            public void onResult(int requestCode) {
                // Closing the help dismisses it and clears the field, so later saves no longer
                // capture it.
                getHelpDialog(ReorderDialog.this).dismiss();
                setHelpDialog(ReorderDialog.this, null);
            }
        };
        HtmlDialog dialog = new HtmlDialog(getContext(), 0, closeListener, "help/reorder.html", false);
        // A non-null bundle is saved help state, which is restored before the dialog is shown.
        if (bundle != null) {
            dialog.onRestoreInstanceState(bundle);
        }
        helpDialog = dialog;
        dialog.show();
    }

    private void moveSelection(boolean up) {
        // The cast holds only if the subclass's createAdapter returns a ReorderAdapter.
        ReorderAdapter reorderAdapter = (ReorderAdapter)adapter;
        if (up) {
            if (!reorderAdapter.moveUp())
                return;
        } else if (!reorderAdapter.moveDown()) {
            return;
        }
        // Scrolling and button updates run only after an actual move; a false return means nothing
        // changed.
        scrollToSelection();
        updateButtons();
    }

    private void updateButtons() {
        int count = adapter.getCount();
        int pos = adapter.getSelectedPosition();
        // nextButton is the move-up button and is enabled unless the selection is first.
        // prevButton is move-down and is enabled unless the selection is last. With no selection,
        // or with at most one item, both are disabled.
        if (count > 1 && pos >= 0) {
            nextButton.setEnabled(pos > 0);
            prevButton.setEnabled(pos < count - 1);
        } else {
            prevButton.setEnabled(false);
            nextButton.setEnabled(false);
        }
    }

    protected abstract void onSavingState();

    private void scrollToSelection() {
        int pos = adapter.getSelectedPosition();
        int first = listView.getFirstVisiblePosition();
        // If the row is above the visible range, it is scrolled to the top.
        if (pos < first) {
            listView.setSelection(pos);
            return;
        }
        int last = listView.getLastVisiblePosition();
        if (pos > last) {
            View itemView = listView.getChildAt(0);
            if (itemView != null) {
                // If the row is below the visible range, it is placed at the offset of the last
                // visible slot, taking the first child's height as every row's height. Example:
                // first 4, last 8, rows 50 px high and top padding 10 give 4 * 50 + 10 = 210. A
                // list with no children is left unscrolled.
                int top = (itemView.getHeight() * (last - first) + listView.getPaddingTop());
                listView.setSelectionFromTop(pos, top);
            }
        }
    }

    private void moveItem(int pos) {
        if (!((ReorderAdapter)adapter).moveTo(pos))
            return;
        scrollToSelection();
        updateButtons();
    }

    protected int getLayoutResId() {
        return AnimIds.reorder_dialog;
    }

    public ReorderDialog(Context context, int requestCode, String title, ReorderCallback callback, ReorderState state) {
        // The list dialog gets no SelectionCallback. Both of its methods that would call one,
        // onDialogCancel and onItemSelected, are overridden here.
        super(context, requestCode, title, null, state);
        this.callback = callback;
    }

    protected void onDialogCancel(DialogInterface dialog) {
        callback.onConfirm(requestCode, null, -1);
    }

    protected void onItemSelected(int pos) {
        // Tapping the row that is already selected does nothing. A new selection only redraws the
        // list and updates the buttons; nothing is reported to a callback.
        if (pos == adapter.getSelectedPosition())
            return;
        adapter.setSelectedPosition(pos);
        adapter.notifyDataSetChanged();
        updateButtons();
    }

    protected void saveSelection() {
        super.saveSelection();
        // Lets the subclass store extra state after the selection has been copied and before the
        // bundle is written.
        onSavingState();
    }

    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        int id = item.getItemId();
        if (id == ViewIds.move_before) {
            // move_before inserts at the pressed row's index and move_after at the next index.
            // moveTo shifts the target down by one when the selection starts above it.
            moveItem(menuInfo.position);
        } else if (id == ViewIds.move_after) {
            moveItem(menuInfo.position + 1);
        }
        return super.onContextItemSelected(item);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This inflater builds the context menu in onCreateContextMenu.
        inflater = new MenuInflater(getContext());
        registerForContextMenu(listView);
        // prevButton holds the move-down button and nextButton the move-up button.
        prevButton = (Button) findViewById(ViewIds.move_down_button);
        prevButton.setOnClickListener(clickListener);
        nextButton = (Button) findViewById(ViewIds.move_up_button);
        nextButton.setOnClickListener(clickListener);
        ((Button) findViewById(ViewIds.confirm_button)).setOnClickListener(clickListener);
        ((Button) findViewById(ViewIds.help_button)).setOnClickListener(clickListener);
        // Sets the buttons' starting enabled state from the adapter's selection.
        updateButtons();
    }

    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // No menu appears when there is only one item or when the pressed row is the selected one.
        if (adapter.getCount() > 1) {
            int selPos = adapter.getSelectedPosition();
            int pos = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;

            if (pos != selPos) {
                inflater.inflate(LayoutIds.reorder_context_menu, menu);
                // Hide the entry that would leave the selected item where it is.
                if (pos == selPos - 1) {
                    menu.removeItem(ViewIds.move_after);
                } else if (pos == selPos + 1) {
                    menu.removeItem(ViewIds.move_before);
                }
            }
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // Same D-pad handling as BaseDialog.onKeyDown, done here before calling it.
                if (FocusFinder.moveFocusByKeyCode(contentView, getCurrentFocus(), keyCode)) {
                    return true;
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (featureId) {
            // 0 is Window.FEATURE_OPTIONS_PANEL, the options menu. Context menu picks go to
            // onContextItemSelected; any other feature is not handled.
            case 0:
                return super.onOptionsItemSelected(item);
            case Window.FEATURE_CONTEXT_MENU:
                return onContextItemSelected(item);
            default:
                return false;
        }
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Help state is present only if the help dialog was open when this dialog was saved.
        Bundle bundle = savedInstanceState.getBundle(helpStateKey);
        if (bundle != null) {
            showHelp(bundle);
        }
    }

    public Bundle onSaveInstanceState() {
        Bundle outState = super.onSaveInstanceState();
        // The help dialog's bundle is nested under its own key, so it stays apart from the list
        // state.
        HtmlDialog dialog = helpDialog;
        if (dialog != null) {
            Bundle bundle = dialog.onSaveInstanceState();
            outState.putBundle(helpStateKey, bundle);
        }
        return outState;
    }

    protected void onStop() {
        super.onStop();
        // The help dialog is closed together with this one.
        if (helpDialog != null) {
            helpDialog.dismiss();
            helpDialog = null;
        }
    }

    public interface ReorderCallback {
        void onConfirm(int requestCode, List list, int selPos);
    }

    protected boolean sameItems(List itemList, List list) {
        int size = itemList.size();
        if (size != list.size()) {
            return false;
        }

        for (int i = 0; i < size; i++) {
            // Compares by reference, not equals: two lists holding equal but distinct objects
            // count as different.
            if (itemList.get(i) != list.get(i)) {
                return false;
            }
        }
        return true;
    }

    protected ReorderState getState() {
        // The cast holds because the state comes either from createState below or from the
        // constructor, which takes a ReorderState.
        return (ReorderState)state;
    }

    protected abstract List getItems();

    protected int[] indexesOf(List items, List selectedItems) {
        int size = selectedItems.size();
        int[] indexes = new int[size];
        for (int i = 0; i < size; i++) {
            // indexOf compares with equals and gives -1 for an item that is not in items.
            indexes[i] = items.indexOf(selectedItems.get(i));
        }
        return indexes;
    }

    @Override
    protected ReorderState createState() {
        return new ReorderState();
    }

    public static class ReorderState extends ListDialog2.ListState {
        private static final String reorderKeyPrefix = getKeyPrefix() + ReorderState.class.getSimpleName() + ".";
        private static final String indexesKey = reorderKeyPrefix + "indexes";
        /**
         * Saved and restored as a whole array; getIntArray returns null when the bundle has no
         * entry.
         */
        public int[] indexes;

        public ReorderState(int initPos) {
            super(initPos);
        }

        private ReorderState() {
        }

        @Override
        public void restore(Bundle bundle) {
            super.restore(bundle);
            indexes = bundle.getIntArray(indexesKey);
        }

        @Override
        public void save(Bundle bundle) {
            super.save(bundle);
            bundle.putIntArray(indexesKey, indexes);
        }
    }

}
