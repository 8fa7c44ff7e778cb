/*
 * Shows a title and a block of text in a read-only EditText whose text can still be selected and
 * copied. When the dialog is cancelled, it passes its request code to the ResultCallback.
 */
package app.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.base.AnimIds;
import app.base.ResourceIds;
import app.base.ViewIds;

public class TextDialog extends BaseDialog {
    private final ResultCallback callback;
    private final String title;
    private final String text;
    private final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialogInterface) {
            // Cancel calls the callback with no null check, so a callback must be supplied.
            getCallback(TextDialog.this).onDismissed(requestCode);
        }
    };

    static ResultCallback getCallback(TextDialog dialog) {
        return dialog.callback;
    }

    public interface ResultCallback {
        void onDismissed(int requestCode);
    }

    public TextDialog(Context context, int requestCode, ResultCallback callback, String title, String text) {
        super(context, requestCode);
        this.callback = callback;
        this.title = title;
        this.text = text;
    }

    protected int getLayoutResId() {
        return AnimIds.text_dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setOnCancelListener(cancelListener);
        setTitle(title);
        TextView view = (EditText) findViewById(ViewIds.dialog_text);
        String s = text;
        if (s != null) {
            view.setText(s);
        }
        // Removing the key listener and setting input type 0 stop editing and keyboard input.
        // setTextIsSelectable keeps selection working.
        view.setKeyListener(null);
        view.setRawInputType(0);
        view.setTextIsSelectable(true);
        registerForContextMenu(view);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(ResourceIds.text_menu_title);
        // Drops the switch-input-method and add-to-dictionary entries, which have no use on
        // read-only text.
        menu.removeItem(android.R.id.switchInputMethod);
        menu.removeItem(android.R.id.addToDictionary);
    }
}
