/*
 * Dialog that shows HTML-formatted text in a non-focusable scroll view with positive and negative
 * buttons, and reports the choice to a callback together with the request code. Its text lives in
 * a CookieDialogState, which is passed in or created empty and is written to and read from the
 * saved-instance Bundle, so it survives re-creation. The button listener and the cancel listener
 * both go through the static handle methods to onPositive or onNegative, which call the callback.
 */
package com.gmail.aosoan.forum.post;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.gmail.aosoan.ciisaa.ui.widget.TextScrollView;

import app.dialog.BaseDialog;
import app.base.AnimIds;
import app.base.StyleIds;
import app.base.ViewIds;

class CookieDialog extends BaseDialog {

    static class CookieDialogState {

        /**
         * Gives the key "CookieDialog.CookieDialogState.html"; reading getTag here loads the outer
         * class first, so TAG is already set.
         */
        private static final String KEY_PREFIX = getTag() + CookieDialogState.class.getSimpleName() + ".";

        private CookieDialogState() {
        }

        CookieDialogState(String html) {
            this.html = html;
        }

        String html;

        private static final String KEY_HTML = KEY_PREFIX + "html";

        void restore(Bundle savedInstanceState) {
            html = savedInstanceState.getString(KEY_HTML);
        }

        void save(Bundle outState) {
            outState.putString(KEY_HTML, html);
        }
    }

    /**
     * Must be non-null, because onPositive and onNegative call it without a check.
     */
    private final CookieDialogCallback callback;
    private CookieDialogState state;

   interface CookieDialogCallback {
       void onResult(int requestCode, boolean positive);
    }

    CookieDialog(Context context, int requestCode, CookieDialogCallback callback, CookieDialogState state) {
        super(context, StyleIds.DIALOG_STYLE, requestCode);
        this.callback = callback;
        this.state = state;
    }

    @Override
    protected int getLayoutResId() {
        return AnimIds.COOKIE_DIALOG;
    }

    @Override
    protected void setupWindow() {
        super.setupWindow();
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    static String getTag() {
        return TAG;
    }

    private static final String TAG = CookieDialog.class.getSimpleName() + ".";

    protected CookieDialogState createState() {
        return new CookieDialogState();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // A state restored from the Bundle replaces any html passed to the constructor.
        if (state == null) {
            state = createState();
        }
        if (savedInstanceState != null)  {
            state.restore(savedInstanceState);
        }

        // Registers the cancel handler, which runs when the dialog is dismissed by back or by
        // touching outside it rather than by a button.
        setOnCancelListener(cancelListener);

        TextScrollView sv = (TextScrollView) findViewById(ViewIds.COOKIE_SCROLL_VIEW);
        sv.setFocusable(false);

        TextView textView = (TextView) findViewById(ViewIds.COOKIE_TEXT_VIEW);
        textView.setText(Html.fromHtml(state.html));
        textView.setFocusable(false);

        Button button;

        button = (Button) findViewById(ViewIds.COOKIE_NEGATIVE_BUTTON);
        button.setOnClickListener(clickListener);

        button = (Button) findViewById(ViewIds.COOKIE_POSITIVE_BUTTON);
        button.setOnClickListener(clickListener);
    }

    @Override
    public Bundle onSaveInstanceState() {

        Bundle savedInstanceState = super.onSaveInstanceState();

        // state is set by onCreate, so this relies on onCreate having run first.
        state.save(savedInstanceState);

        return savedInstanceState;
    }

    private void onPositive() {
        callback.onResult(requestCode, true);
    }

    private void onNegative() {
        callback.onResult(requestCode, false);
    }

    private final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

        @Override
        public void onCancel(DialogInterface dialog) {
            handlePositive(CookieDialog.this);
        }
    };

    static void handlePositive(CookieDialog cookieDialog) {
        cookieDialog.onPositive();
    }

    private final View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Picks the result from the id of the clicked button; any other view is ignored.
            int id = v.getId();
            if (id == ViewIds.COOKIE_POSITIVE_BUTTON) {
                handlePositive(CookieDialog.this);
            }
            else if (id == ViewIds.COOKIE_NEGATIVE_BUTTON) {
                handleNegative(CookieDialog.this);
            }
        }
    };

    static void handleNegative(CookieDialog cookie) {
        cookie.onNegative();
    }
}
