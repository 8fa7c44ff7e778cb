/*
 * Dialog that shows HTML text that the user can select and whose links can be clicked, with a
 * single close button. A link click resolves the link against the saved base URL and opens it with
 * an ACTION_VIEW intent, and shows a toast when no app can handle it. Closing by the button or by
 * cancel reports the request code to the callback. CookieDialog's pattern is reused: a state
 * object holds baseUrl and html and goes into the saved-instance Bundle under
 * "LinkDialog.LinkDialogState."-prefixed keys.
 */
package com.gmail.aosoan.forum.post;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.gmail.aosoan.ciisaa.ui.widget.TextScrollView;
import com.gmail.aosoan.util.AoLog;

import app.dialog.BaseDialog;
import link.LinkInfo;
import link.LinkMovement;
import app.base.AnimIds;
import app.base.ResourceIds;
import app.base.StyleIds;
import app.base.ViewIds;

import java.net.URI;
import java.net.URISyntaxException;

class LinkDialog extends BaseDialog {

    static class LinkDialogState {

        private static final String KEY_PREFIX = getTag() + LinkDialogState.class.getSimpleName() + ".";

        private LinkDialogState() {
        }

        LinkDialogState(String baseUrl, String html) {
            this.baseUrl = baseUrl;
            this.html = html;
        }

        String baseUrl;
        String html;

        private static final String KEY_BASE_URL = KEY_PREFIX + "baseUrl";
        private static final String KEY_HTML = KEY_PREFIX + "html";

        void restore(Bundle savedInstanceState) {
            baseUrl = savedInstanceState.getString(KEY_BASE_URL);
            html = savedInstanceState.getString(KEY_HTML);
        }

        void save(Bundle outState) {
            outState.putString(KEY_BASE_URL, baseUrl);
            outState.putString(KEY_HTML, html);
        }
    }

    private final LinkDialogCallback callback;
    private LinkDialogState state;

    interface LinkDialogCallback {
        void onResult(int requestCode);
    }

    LinkDialog(Context context, int requestCode, LinkDialogCallback callback, LinkDialogState state) {
        super(context, StyleIds.DIALOG_STYLE, requestCode);
        this.callback = callback;
        this.state = state;
    }

    @Override
    protected int getLayoutResId() {
        return AnimIds.LINK_DIALOG;
    }

    @Override
    protected void setupWindow() {
        super.setupWindow();
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    static String getTag() {
        return TAG;
    }

    private static final String TAG = LinkDialog.class.getSimpleName() + ".";

    protected LinkDialogState createState() {
        return new LinkDialogState();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // A restored Bundle overrides the constructor's state, and a state created here starts
        // with both fields null.
        if (state == null) {
            state = createState();
        }
        if (savedInstanceState != null)  {
            state.restore(savedInstanceState);
        }

        setOnCancelListener(cancelListener);

        TextScrollView sv = (TextScrollView) findViewById(ViewIds.LINK_SCROLL_VIEW);
        sv.setFocusable(false);

        TextView tv = (TextView) findViewById(ViewIds.LINK_TEXT_VIEW);
        // テキストを選択できるようにする。
        tv.setTextIsSelectable(true);
        // LinkMovement sends link taps to linkListener instead of the default handling, so
        // openLink decides what happens.
        LinkMovement movement = new LinkMovement();
        movement.setLinkClickListener(linkListener);
        tv.setMovementMethod(movement);
        tv.setText(Html.fromHtml(state.html));

        Button btn;

        btn = (Button) findViewById(ViewIds.LINK_CLOSE_BUTTON);
        btn.setOnClickListener(closeListener);
    }

    @Override
    public Bundle onSaveInstanceState() {

        Bundle savedInstanceState = super.onSaveInstanceState();

        state.save(savedInstanceState);

        return savedInstanceState;
    }

    private void notifyClose() {
        callback.onResult(requestCode);
    }

    /**
     * Absolute URLs come back unchanged; relative ones are resolved against base by URI.resolve. A
     * syntax error in either string gives null.
     */
    private String resolveUrl(String base, String url) {
        URI relation;
        try {
            relation = new URI(url);
        }
        catch (URISyntaxException e) {
            return null;
        }
        if (!relation.isAbsolute()) {
            URI uri;
            try {
                uri = new URI(base);
            }
            catch (URISyntaxException e) {
                return null;
            }
            relation = uri.resolve(relation);
        }
        return relation.toString();
    }

    private void openLink(TextView tv, LinkInfo linkInfo) {

        String sUrl;

        // With no base URL nothing opens, even for an absolute link.
        if (state.baseUrl == null || state.baseUrl.length() == 0) {
            return;
        }

        sUrl = resolveUrl(state.baseUrl, linkInfo.url);
        if (sUrl == null) {
            return;
        }

        Uri uri = Uri.parse(sUrl);
        if (uri == null) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        Context context = getContext();

        try {
            // startActivity throws ActivityNotFoundException when no app handles the URI; the
            // dialog then stays open and shows a toast.
            context.startActivity(intent);
        }
        catch(ActivityNotFoundException e) {
            AoLog.logError(e.toString());
            int messageId = ResourceIds.LINK_NOT_OPENABLE;
            Toast.makeText(context, messageId, Toast.LENGTH_SHORT).show();
        }
    }

    private final LinkMovement.LinkClickListener linkListener = new LinkMovement.LinkClickListener() {

        @Override
        public void onLinkClick(TextView textView, LinkInfo linkInfo) {
            handleLinkClick(LinkDialog.this, textView, linkInfo);
        }
    };

    private final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

        @Override
        public void onCancel(DialogInterface dialog) {
            handleClose(LinkDialog.this);
        }
    };

    static void handleClose(LinkDialog linkDialog) {
        linkDialog.notifyClose();
    }

    private final View.OnClickListener closeListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            handleClose(LinkDialog.this);
        }
    };

    static void handleLinkClick(LinkDialog dialog, TextView textView, LinkInfo linkInfo) {
        dialog.openLink(textView, linkInfo);
    }
}
