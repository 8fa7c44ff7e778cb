/*
 * Shows a titled list of message strings with an icon and an OK button, and can grow while it is
 * open. addMessage appends to params.messages, the same list the adapter wraps. It then schedules
 * one refresh on a Handler, which redraws the list and scrolls to the newest entry. Params are
 * saved to and restored from the instance-state Bundle. OK and cancel both report requestCode to
 * the callback.
 */
package app.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import app.base.AnimIds;
import app.base.ViewIds;
import app.helpers.ViewHelper;

import java.util.ArrayList;

public class ListDialog extends BaseDialog {

    public interface ItemCallback {
        void onResult(int dialogId);
    }

    public static class ListParams {

        private ListParams() {
        }

        /**
         * The list starts with exactly one entry, the given message.
         */
        public ListParams(int iconResId, String title, String message) {
            this.iconResId = iconResId;
            this.title = title;
            this.messages = new ArrayList<>();
            this.messages.add(message);
        }

        void restoreState(Bundle bundle) {
            iconResId = bundle.getInt(iconKey);
            title = bundle.getString(titleKey);
            messages = bundle.getStringArrayList(messagesKey);
        }

        void saveState(Bundle bundle) {
            bundle.putInt(iconKey, iconResId);
            bundle.putString(titleKey, title);
            bundle.putStringArrayList(messagesKey, messages);
        }

        int iconResId;
        String title;
        ArrayList messages;

        private static final String keyPrefix = tagPrefix + ListParams.class.getSimpleName() + ".";
        private static final String iconKey = keyPrefix + "icon";
        private static final String titleKey = keyPrefix + "title";
        private static final String messagesKey = keyPrefix + "messageList";
    }


    private final ItemCallback resultListener;
    private ListParams params;

    private ArrayAdapter adapter;
    
    private ListView listView;

    /**
     * Created when the dialog is built, so refreshes run on the looper of that thread.
     */
    private final Handler handler = new Handler();
    
    private final OnCancelListener cancelListener = new OnCancelListener() {
        public void onCancel(final DialogInterface dialog) {
            finishWithResult();
        }
    };
    
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(final View v) {
            finishWithResult();
        }
    };
    
    /**
     * Posted rather than run directly, so several messages added together cost a single redraw.
     * Selecting n - 1 with offset 0 moves the newest message to the top of the visible area.
     */
    private final Runnable refreshRunnable = new Runnable() {
        public void run() {
            adapter.notifyDataSetChanged();
            final int n = adapter.getCount();
            if (n > 0) {
                listView.setSelectionFromTop(n - 1, 0);
                ViewHelper.awakenScrollBars(listView);
            }
        }
    };

    private final static String tagPrefix = ListDialog.class.getSimpleName() + ".";

    public ListDialog(
            final Context context,
            final int requestCode,
            final ItemCallback resultListener,
            final ListParams params) {
        super(context, requestCode);
        this.resultListener = resultListener;
        this.params = params;
    }

    private void finishWithResult() {
        resultListener.onResult(requestCode);
    }

    /**
     * An empty list lets addMessage work when the dialog was created without params.
     */
    protected ListParams createParams() {
        final ListParams p = new ListParams();
        p.messages = new ArrayList<>();
        return p;
    }

    public void addMessage(final String message) {
        params.messages.add(message);
        // Dropping any pending refresh before posting merges bursts. For example, three quick
        // calls produce one refresh that selects index 2.
        handler.removeCallbacks(refreshRunnable);
        handler.post(refreshRunnable);
    }

    @Override
    protected int getLayoutResId() {
        return AnimIds.LIST_DIALOG_LAYOUT;
    }

    @Override
    protected void setupWindow() {
        super.setupWindow();
        // Requests the left-icon window feature that setFeatureDrawableResource in onCreate draws
        // into.
        supportRequestWindowFeature(Window.FEATURE_LEFT_ICON);
    }

    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (params == null) {
            params = createParams();
        }
        if (savedInstanceState != null) {
            // Restoring replaces the messages list, so the adapter created below must be built
            // after this.
            params.restoreState(savedInstanceState);
        }
        setOnCancelListener(cancelListener);
        final Context context = getContext();
        setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
                ThemeAttrs.resolveThemeAttr(context, params.iconResId));
        setTitle(params.title);
        // The adapter wraps params.messages directly, so later appends show up once
        // notifyDataSetChanged runs.
        adapter = new ArrayAdapter(context,
                AnimIds.SIMPLE_LIST_ITEM,
                params.messages);
        listView = (ListView)findViewById(ViewIds.LIST_VIEW);
        listView.setVerticalScrollBarEnabled(true);
        listView.setHorizontalScrollBarEnabled(false);
        listView.setAdapter(adapter);
        final Button okButton = (Button)findViewById(ViewIds.OK_BUTTON);
        okButton.setOnClickListener(clickListener);
    }

    public Bundle onSaveInstanceState() {
        final Bundle b = super.onSaveInstanceState();
        params.saveState(b);
        return b;
    }
}
