/*
 * Shows HTML pages read from app assets in a scrolling text view, with in-dialog link navigation.
 * Each visited page is pushed as a HistoryEntry (url plus scroll position) onto a stack. Back,
 * from the key or the button, pops an entry and restores the previous page and its scroll offset.
 * http and https links open externally and are never pushed. The history is parcelled into the
 * instance-state Bundle and rebuilt from it. Closing, cancelling or going back from the first page
 * reports requestCode to the listener.
 */
package app.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import app.base.AnimIds;
import app.base.ResourceIds;
import app.base.ViewIds;
import app.helpers.AssetTextReader;
import app.helpers.UrlOpener;
import link.LinkInfo;
import link.LinkMovement;
import app.util.ObjectStack;

import com.gmail.aosoan.colortheme.pref.AppPrefs;

public class HtmlDialog extends BaseDialog {

    public interface ResultListener {
        void onResult(int what);
    }

    /**
     * Pages visited in order; the entry peek returns is the page on screen.
     */
    private final ObjectStack history = new ObjectStack();
    private final ResultListener resultListener;
    private final String url;
    private final boolean showBackButton;
    private final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        public void onCancel(final DialogInterface dialog) {
            finishWithResult();
        }
    };
    private final LinkMovement.LinkClickListener linkListener = new LinkMovement.LinkClickListener() {
        @Override
        public void onLinkClick(final TextView view, final LinkInfo info) {
            loadLink(info);
        }
    };
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(final View v) {
            final int viewId = v.getId();
            if (viewId == ViewIds.BACK_BUTTON) {
                navigateBack();
            } else if (viewId == ViewIds.CLOSE_BUTTON) {
                finishWithResult();
            }
        }
    };
    private final static String tagPrefix = HtmlDialog.class.getSimpleName() + ".";
    private final static String historyKey = tagPrefix + "htmlInfoArray";

    private ScrollView scrollView;
    private TextView textView;
    private Button backButton;

    public HtmlDialog(
            final Context context,
            final int requestCode,
            final ResultListener resultListener,
            final String url,
            final boolean showBackButton) {
        super(context, requestCode);
        this.resultListener = resultListener;
        this.url = url;
        this.showBackButton = showBackButton;
    }

    /**
     * With one page or none left there is nothing to go back to, so going back closes the dialog.
     * Otherwise it redisplays the previous entry from its asset.
     */
    private void navigateBack() {
        if (history.size() <= 1) {
            finishWithResult();
            return;
        }
        history.pop();
        final HistoryEntry s = (HistoryEntry)history.peek();
        final String html = AssetTextReader.readAssetText(getContext(), s.url);
        final Spanned sp = Html.fromHtml(html);
        textView.setText(sp);
        final int x = s.scrollPosition;
        // Posted so the scroll runs after the new text has been laid out; scrolling at once would
        // be clamped to the old content height.
        scrollView.post(new Runnable() {
            public void run() {
                scrollView.scrollTo(0, x);
            }
        });
        updateBackButton();
    }

    private void finishWithResult() {
        if (resultListener != null) {
            resultListener.onResult(requestCode);
        }
    }

    /**
     * The back button is refreshed here because loadUrl itself does not touch it.
     */
    private void loadLink(final LinkInfo info) {
        loadUrl(info.url);
        updateBackButton();
    }

    private void loadUrl(final String url) {
        // Web links go to the browser, everything else is shown in this dialog
        if (url.startsWith("http:") || url.startsWith("https:")) {
            UrlOpener.openUrl(getContext(), url);
            return;
        }
        // Records the current page's scroll offset before pushing. For example, leaving a page
        // scrolled to 340 lets back return to y 340.
        if (history.size() > 0) {
            final HistoryEntry s = (HistoryEntry)history.peek();
            s.scrollPosition = scrollView.getScrollY();
        }
        history.push(new HistoryEntry(url));
        final String html = AssetTextReader.readAssetText(getContext(), url);
        final Spanned sp = Html.fromHtml(html);
        textView.setText(sp);
        // A newly opened page always starts at the top.
        scrollView.scrollTo(0, 0);
    }

    private void updateBackButton() {
        // Enabled only when there is a page to return to, matching the check in navigateBack.
        boolean enabled = history.size() > 1;
        backButton.setEnabled(enabled);
    }

    @Override
    protected int getLayoutResId() {
        return AnimIds.HTML_DIALOG_LAYOUT;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setOnCancelListener(cancelListener);
        final Context context = getContext();
        final String title = context.getString(ResourceIds.HTML_TITLE)
                + " - "
                + context.getString(ResourceIds.INFO_TITLE);
        setTitle(title);
        scrollView = (ScrollView)findViewById(ViewIds.SCROLL_VIEW);
        scrollView.setFocusable(false);
        textView = (TextView)findViewById(ViewIds.TEXT_VIEW);
        // Text stays selectable, while long clicks are disabled below.
        textView.setTextIsSelectable(true);
        LinkMovement m = new LinkMovement();
        m.setLinkClickListener(linkListener);
        textView.setMovementMethod(m);
        textView.setLongClickable(false);
        ColorStateList colorStateList = AppPrefs.getColorListO();
        textView.setTextColor(colorStateList);
        textView.setLinkTextColor(colorStateList);
        backButton = (Button)findViewById(ViewIds.BACK_BUTTON);
        if (showBackButton) {
            backButton.setOnClickListener(clickListener);
        } else {
            backButton.setVisibility(View.GONE);
        }
        final Button closeButton = (Button)findViewById(ViewIds.CLOSE_BUTTON);
        closeButton.setOnClickListener(clickListener);
        // With saved state the page comes from onRestoreInstanceState instead, so the initial url
        // is not pushed a second time.
        if (savedInstanceState == null) {
            loadUrl(url);
            updateBackButton();
        }
    }

    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Repeat count 0 stops a held key from popping several pages. At the first page the key
        // falls through to the default handling, which cancels and so reports the result.
        if ((keyCode == KeyEvent.KEYCODE_BACK) &&
                (event.getRepeatCount() == 0) &&
                (history.size() > 1)) {
            navigateBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Entries are added back in saved order and the last one is displayed. textView must already
     * exist, which onCreate ensures.
     */
    public void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        final Parcelable[] a = savedInstanceState.getParcelableArray(historyKey);
        final int n = a.length;
        history.clear();
        for (int i = 0; i < n; i++) {
            history.add((HistoryEntry)a[i]);
        }
        final HistoryEntry last = (HistoryEntry)history.peek();
        final String html = AssetTextReader.readAssetText(getContext(), last.url);
        final Spanned sp = Html.fromHtml(html);
        textView.setText(sp);
    }

    public Bundle onSaveInstanceState() {
        final Bundle b = super.onSaveInstanceState();
        final int n = history.size();
        // Copies entries from index 0 upward, the same order in which onRestoreInstanceState adds
        // them back.
        final Parcelable[] a = new Parcelable[n];
        for (int i = 0; i < n; i++) {
            a[i] = (Parcelable)history.get(i);
        }
        b.putParcelableArray(historyKey, a);
        return b;
    }

    /**
     * One visited page. scrollPosition is mutable because it is updated each time the user leaves
     * that page.
     */
    private static class HistoryEntry implements Parcelable {

        HistoryEntry(final String url) {
            this.url = url;
        }

        private HistoryEntry(final Parcel source) {
            url = source.readString();
            scrollPosition = source.readInt();
        }

        public int describeContents() {
            return 0;
        }

        public void writeToParcel(final Parcel dest, final int flags) {
            dest.writeString(url);
            dest.writeInt(scrollPosition);
        }

        final String url;

        int scrollPosition;

        public static final Parcelable.Creator<HistoryEntry> CREATOR =
                new Parcelable.Creator<HistoryEntry>() {

            public HistoryEntry createFromParcel(final Parcel source) {
                return new HistoryEntry(source);
            }

            public HistoryEntry[] newArray(final int size) {
                return new HistoryEntry[size];
            }
        };
    }
}
