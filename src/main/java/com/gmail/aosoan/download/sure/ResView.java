/*
 * Displays one record (a SureItem) as a list row: a header of title, subtitle, date, category,
 * source and tag text views, a body text view, and a thumbnail grid. Callers must run initViews
 * once after inflation. It finds the child views, stores the shared URL map, record updater and
 * URL filter, and applies fonts, padding and colors. After that, bind fills the row for each item,
 * and refreshThumbnails recolors the body links from ImageCache states without resetting the text.
 * Static version counters let every row notice preference changes and re-apply them in
 * refreshIfChanged. The three create*Menu methods trim inflated context menus to what the item's
 * state allows, and the matching on*MenuItemSelected methods dispatch each choice to the activity,
 * ImageCache, DownloadQueue or the URL filter.
 */
package com.gmail.aosoan.download.sure;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Layout;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gmail.aosoan.colortheme.pref.AppPrefs;
import link.LinkInfo;
import link.LinkMovement;
import app.base.LayoutIds;
import app.base.ResourceIds;
import app.base.ViewIds;
import app.transfer.DownloadQueue;
import app.transfer.ImageCache;
import app.helpers.ClipboardUtil;
import app.helpers.LayoutUtil;
import app.helpers.ThemeUtil;
import app.helpers.UrlOpener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Extends RelativeLayout so that findViewById and offsetDescendantRectToMyCoords work over the
 * inflated row children. Every view field below stays null until initViews runs.
 */
public class ResView extends RelativeLayout {

    /**
     * Shown only when both the constructor-time flag showHeaderButton and the item's showToggle
     * are true.
     */
    TextView toggleButton;
    ResHeaderView headerView;
    TextView titleView;
    TextView subtitleView;
    TextView dateView;
    TextView categoryView;  // 区分
    TextView tagView;
    TextView sourceView;
    ResBodyTextView bodyView;
    private ViewGroup container;
    ThumbnailGridView thumbnailGrid;

    /**
     * Map shared with the caller. A non-null value for a URL makes bindBody paint that plain link
     * in the visited color.
     */
    private HashMap cachedUrls;
    /**
     * Installed only on title, subtitle and source when their text is not a plain String. Until a
     * setter supplies it, such views get a null movement method.
     */
    private ClickableLinkMovement headerMovementMethod;
    private LinkMovement bodyMovementMethod;
    /**
     * One of these three backgrounds goes on the header, chosen by the item's selected and marked
     * flags in applyColors.
     */
    private Drawable defaultBackground;
    private Drawable selectedBackground;
    private Drawable markedBackground;
    /**
     * Captured from titleView before the scheme colors overwrite it. It is applied to header views
     * whose text is not a plain String.
     */
    private ColorStateList defaultTextColors;
    private AppPrefs.ListColors colorScheme;
    private RecordUpdater recordUpdater;
    /**
     * A URL counts as ignored wherever touch returns true: for link coloring, filtering and menu
     * trimming.
     */
    private RecentList urlFilter;
    private Typeface textTypeface;
    private Typeface bodyTypeface;
    /**
     * Body size kept from preferences and passed to setTextSize (scaled pixels) on each new bind;
     * it may be reduced for monospace text.
     */
    private float textSize;
    /**
     * Pixel width available for one body line, computed in initViews from the display width minus
     * parent, row and body horizontal paddings.
     */
    private int textMaxWidth;
    /**
     * Copies of the static counters as of the last apply. refreshIfChanged compares them to decide
     * whether to re-apply.
     */
    private int appliedFontVersion;
    private int appliedPaddingVersion;
    private boolean showHeaderButton;
    private boolean thumbnailsEnabled;
    /**
     * Set when the view's color was replaced by defaultTextColors or a message color, so the next
     * plain-String text restores the scheme color. bodyColorReset tracks sourceView.
     */
    private boolean titleColorReset;
    private boolean subtitleColorReset;
    private boolean bodyColorReset;

    // 設定で動的に変化さける定数群
    private static int fontVersion;
    /**
     * Bumped by incrementPaddingVersion. Each row re-applies its bottom padding lazily when
     * refreshIfChanged sees a different value.
     */
    private static int paddingVersion;
    /**
     * -1 is a sentinel. The first constructed row computes 2 dp rounded to pixels, and every row
     * then reuses it.
     */
    private static int sidePadding = -1;
    /**
     * Label strings cached from the first context that builds a row, then shared by all rows.
     */
    private static String sharedText;
    private static String linkText;
    /**
     * Fully transparent color list, used only on API 23 and later to force a body redraw in
     * bindBody.
     */
    private static ColorStateList transparentColors;

    /**
     * Only fills the static shared values, each at most once per process. Child views are not
     * looked up here, so initViews must follow before use.
     */
    public ResView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 必要に応じて設定値を初期化する。
        if (sidePadding < 0) {
            sidePadding = ThemeUtil.dpToPixelsRounded(context, 2);
        }
        if (sharedText == null) {
            sharedText = context.getString(ResourceIds.label_shared);
        }
        if (linkText == null) {
            linkText = context.getString(ResourceIds.label_link);
        }
        // Created only on the API levels where bindBody reads it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (transparentColors == null) {
                transparentColors = ColorStateList.valueOf(0);
            }
        }
    }

    /**
     * Header views get the header typeface and size at once. The body typeface, monospace typeface
     * and size are only stored here and reach bodyView on the next bindBody with isNew true.
     * Recording fontVersion marks this row as up to date.
     */
    private void applyTextStyle() {
        Typeface normalTypeFace = AppPrefs.getHeaderTypeface();
        titleView.setTypeface(normalTypeFace);
        subtitleView.setTypeface(normalTypeFace);
        dateView.setTypeface(normalTypeFace);
        categoryView.setTypeface(normalTypeFace);
        sourceView.setTypeface(normalTypeFace);
        tagView.setTypeface(normalTypeFace);

        float normalTextSize = AppPrefs.getHeaderTextSize();
        titleView.setTextSize(normalTextSize);
        subtitleView.setTextSize(normalTextSize);
        dateView.setTextSize(normalTextSize);
        categoryView.setTextSize(normalTextSize);
        sourceView.setTextSize(normalTextSize);
        tagView.setTextSize(normalTextSize);

        textTypeface = AppPrefs.getBodyTypeface();
        textSize = AppPrefs.getBodyTextSize();
        bodyTypeface = AppPrefs.getMonospaceTypeface();
        appliedFontVersion = fontVersion;
    }

    /**
     * The preference value goes straight into setPadding, which takes pixels. Left, top and right
     * padding are left as they are.
     */
    private void applyBottomPadding() {
        int padding = AppPrefs.getCustomDpi();
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), padding);
        appliedPaddingVersion = paddingVersion;
    }

    /**
     * Hidden when tagData is null or when getAuthorName returns empty text. Otherwise the author
     * name is shown, with the search highlight if it targets this view.
     */
    private void bindTagView(SureItem item) {
        if (item.tagData == null) {
            tagView.setVisibility(GONE);
            return;
        }
        CharSequence text = item.getAuthorName();
        if (text.length() == 0) {
            tagView.setVisibility(GONE);
        } else {
            tagView.setVisibility(VISIBLE);
            setTextWithHighlight(tagView, text, item);
        }
    }

    /**
     * The background priority is selected, then marked, then default. Header text colors switch to
     * defaultTextColors while the item's text is not a plain String. For example, a spanned title
     * sets titleColorReset, and the next item with a String title gets colorScheme.first back.
     */
    private void applyColors(SureItem item) {
        Drawable background;
        if (item.selected) {
            background = selectedBackground;
        } else if (item.marked) {
            background = markedBackground;
        } else {
            background = defaultBackground;
        }
        // Skips setBackgroundDrawable when the same drawable is already in place.
        if (headerView.getBackground() != background) {
            headerView.setBackgroundDrawable(background);
        }
        if (!(item.getTitleText() instanceof String)) {
            titleView.setTextColor(defaultTextColors);
            titleColorReset = true;
        } else if (titleColorReset) {
            titleView.setTextColor(colorScheme.first);
            titleColorReset = false;
        }
        if (!(item.getSubtitleText() instanceof String)) {
            subtitleView.setTextColor(defaultTextColors);
            subtitleColorReset = true;
        } else if (subtitleColorReset) {
            subtitleView.setTextColor(colorScheme.second);
            subtitleColorReset = false;
        }
        // The source view shares its reset flag with the field named bodyColorReset.
        if (!(item.getSourceText() instanceof String)) {
            sourceView.setTextColor(defaultTextColors);
            bodyColorReset = true;
        } else if (bodyColorReset) {
            sourceView.setTextColor(colorScheme.fifth);
            bodyColorReset = false;
        }
    }

    /**
     * Hidden when sourceChars is null or empty. Otherwise the source text is shown and gets link
     * handling when it is not a plain String.
     */
    private void bindSourceView(SureItem item) {
        if (item.sourceChars == null || item.sourceChars.length == 0) {
            sourceView.setVisibility(GONE);
            return;
        }
        sourceView.setVisibility(VISIBLE);
        // Cleared first so that a recycled row does not keep the previous item's link handling on
        // plain text.
        sourceView.setMovementMethod(null);
        CharSequence text = item.getSourceText();
        setTextWithHighlight(sourceView, text, item);
        if (!(text instanceof String)) {
            // リンクが含まれる場合はリンク移動メソッドを設定する。
            sourceView.setMovementMethod(headerMovementMethod);
            // setMovementMethod can make a TextView focusable, so focus is switched back off after
            // installing it.
            sourceView.setFocusable(false);
        }
    }

    /**
     * A highlight is added only when this view's id equals item.highlightViewId and the range is
     * non-empty. For example, start 3 and end 7 put the accent background on characters 3 to 6.
     * The SPANNABLE buffer type lets getText be cast to Spannable. The indices must lie within the
     * text, or setSpan throws.
     */
    private void setTextWithHighlight(TextView view, CharSequence text, SureItem item) {
        if (view.getId() == item.highlightViewId && item.highlightStart < item.highlightEnd) {
            view.setText(text, TextView.BufferType.SPANNABLE);
            Spannable spannable = (Spannable)view.getText();
            int color = AppPrefs.getAccentColor();
            BackgroundColorSpan span = new BackgroundColorSpan(color);
            spannable.setSpan(span, item.highlightStart, item.highlightEnd, 0);
        } else {
            view.setText(text);
        }
    }

    /**
     * Only bit 0 of status changes: isTag true clears it and false sets it. The updater is called
     * only when the value really changes. For example, status 0 with hide becomes 1 and is saved;
     * status 1 with hide again returns early.
     */
    private void toggleFlag(SureItem item, boolean isTag, RecordUpdater updater) {
        int currentFlags = item.status;
        int newFlags;
        if (isTag) {
            newFlags = currentFlags & ~1;
        } else {
            newFlags = currentFlags | 1;
        }
        if (newFlags == currentFlags) {
            return;
        }
        item.status = newFlags;
        updater.updateRecord(item);
    }

    /**
     * The six bits are tested from lowest to highest, and the first set bit picks the label. For
     * example, status 6 (bits 2 and 4) gives the ignored label. A value with none of the six bits,
     * such as 0x40, gives the none label.
     */
    private String getStatusLabel(int status) {
        int labelId;
        if ((status & 1) != 0) {
            labelId = ResourceIds.status_hidden;
        } else if ((status & 2) != 0) {
            labelId = ResourceIds.status_ignored;
        } else if ((status & 4) != 0) {
            labelId = ResourceIds.status_write;
        } else if ((status & 8) != 0) {
            labelId = ResourceIds.status_inquiry;
        } else if ((status & 0x10) != 0) {
            labelId = ResourceIds.status_follow;
        } else if ((status & 0x20) != 0) {
            labelId = ResourceIds.status_moderation;
        } else {
            labelId = ResourceIds.status_none;
        }
        return getContext().getString(labelId);
    }

    /**
     * 改行で区切られた各行の幅のうち最大のものを返す。
     * @param paint 文字寸法測定に使用されるペイント
     * @param text 文字配列
     * @return 最大の行幅
     */
    private float measureMaxLineWidth(Paint paint, char[] text) {
        // Returns 0 for null or empty input. Each measured line includes its trailing newline. For
        // example, "ab\ncde" measures "ab\n" inside the loop and "cde" after it. Text ending in a
        // newline adds no extra empty segment, because lineBegin then equals lineEnd.
        if (text == null) {
            return 0.0f;
        }
        int lineBegin = 0;
        int lineEnd = 0;
        int index = 0;
        int length = text.length;
        float maxWidth = 0.0f;

        while (index < length) {
            char c = text[index++];
            lineEnd = index;
            if (c == '\n') {
                float width = paint.measureText(
                        text, lineBegin, lineEnd - lineBegin);
                maxWidth = Math.max(maxWidth, width);
                lineBegin = lineEnd;
            }
        }
        if (lineBegin < lineEnd) {
            float width = paint.measureText(
                    text, lineBegin, lineEnd - lineBegin);
            maxWidth = Math.max(maxWidth, width);
        }
        return maxWidth;
    }

    /**
     * 本文と件名に次いで重要でない属性を隠す。
     * @param visible 日付を表示したままにする場合true
     */
    private void hideSecondaryViews(boolean visible) {
        if (!visible) {
            dateView.setVisibility(GONE);
        }
        categoryView.setVisibility(GONE);
        sourceView.setVisibility(GONE);
        tagView.setVisibility(GONE);
        bodyView.setVisibility(GONE);
        thumbnailGrid.setVisibility(GONE);
    }

    /**
     * Full default display width in pixels, not the width of this row or its parent.
     */
    private int getDisplayWidth() {
        WindowManager manager =
                (WindowManager)this.getContext().getSystemService(
                        Context.WINDOW_SERVICE);
        int width = manager.getDefaultDisplay().getWidth();
        return width;
    }

    static void incrementFontVersion() {
        ++fontVersion;
    }

    static void incrementPaddingVersion() {
        ++paddingVersion;
    }

    /**
     * Returns null for null input. Otherwise it returns a new list in the same order without the
     * URLs the filter reports as ignored. Elements must be Strings.
     */
    private ArrayList filterIgnored(ArrayList elements) {
        if (elements == null) {
            return null;
        }
        ArrayList filteredElements = new ArrayList();
        Iterator iter = elements.iterator();
        while (iter.hasNext()) {
            String element = (String)iter.next();
            if (!urlFilter.touch(element)) {
                filteredElements.add(element);
            }
        }
        return filteredElements;
    }

    /**
     * Elements must be non-null Strings. State 1 is always skipped. In retry mode states 0 and 1
     * are skipped too, so only states 2 and above are queued. For example, states [0,1,2,6] give
     * [2,6] on retry and [0,2,6] otherwise. Nothing happens when no URL qualifies.
     */
    private void enqueueUrls(List elements, boolean isRetry, String fileName) {
        List filteredElements = new ArrayList();
        ImageCache cache = ImageCache.getInstance();
        Iterator iter = elements.iterator();
        while (iter.hasNext()) {
            String element = (String)iter.next();
            int status = cache.getState(element);
            if (status == 1) {
                // 完了は対象外
                continue;
            }
            if (isRetry && status < 2) {
                continue;
            }
            filteredElements.add(element);
        }
        if (filteredElements.size() == 0) {
            return;
        }
        // Removed from the cache first, so that failed entries are reset, then queued.
        cache.removeAll(filteredElements);
        DownloadQueue.getInstance().enqueueAll(filteredElements, fileName);
    }

    /**
     * Uses the same 0 to 4 order as getTextView and CharPosition.viewIndex. Any other position
     * returns 0.
     */
    static int getSortLabelRes(int pos) {
        switch (pos) {
            case 0:
                return ViewIds.res_subtitle;
            case 1:
                return ViewIds.res_date;
            case 2:
                return ViewIds.res_source;
            case 3:
                return ViewIds.res_tag;
            case 4:
                return ViewIds.res_body;
        }
        return 0;
    }

    /**
     * Index order: subtitle, date, source, tag, body. Out-of-range indices return null, which
     * callers here do not check.
     */
    private TextView getTextView(int pos) {
        switch (pos) {
            case 0:
                return subtitleView;
            case 1:
                return dateView;
            case 2:
                return sourceView;
            case 3:
                return tagView;
            case 4:
            return bodyView;
        }
        return null;
    }

    /**
     * defaultTextColors must be read from titleView before the scheme color overwrites it, or the
     * default would be lost. The reset flags are cleared because scheme colors are in place again.
     */
    private void applyColorScheme() {
        toggleButton.setBackgroundColor(AppPrefs.getToggleBackgroundColor());
        toggleButton.setTextColor(AppPrefs.getToggleTextColor());
        setBackgroundDrawable(AppPrefs.createSelectedDrawable());
        defaultBackground = AppPrefs.createNavDrawable();
        selectedBackground = AppPrefs.createAccentDrawable();
        markedBackground = AppPrefs.createSecondaryDrawable();

        AppPrefs.ListColors newScheme = AppPrefs.getListColors();
        colorScheme = newScheme;
        defaultTextColors = titleView.getTextColors();
        titleView.setTextColor(newScheme.first);
        titleColorReset = false;
        subtitleView.setTextColor(newScheme.second);
        subtitleColorReset = false;
        dateView.setTextColor(newScheme.third);
        categoryView.setTextColor(newScheme.fourth);
        sourceView.setTextColor(newScheme.fifth);
        bodyColorReset = false;
        tagView.setTextColor(newScheme.sixth);

        int selectionColor = AppPrefs.getStatusBarColor();
        titleView.setHighlightColor(selectionColor);
        subtitleView.setHighlightColor(selectionColor);
        sourceView.setHighlightColor(selectionColor);

        int titleURLColor = AppPrefs.getToolbarColor();
        titleView.setLinkTextColor(titleURLColor);

        int subtitleURLColor = AppPrefs.getSubtitleLinkColor();
        subtitleView.setLinkTextColor(subtitleURLColor);

        int linkColor = AppPrefs.getDividerColor();
        sourceView.setLinkTextColor(linkColor);

        bodyView.setHighlightColor(selectionColor);
        bodyView.setTextColor(AppPrefs.getCheckedColorList());

        container.setBackground(defaultBackground);
    }

    /**
     * Runs in one of three modes. Non-record messages (number < 0) show only title and subtitle,
     * and records with a status (unless auto-rotate is on) show number, status label and date;
     * both of these return early. Only the full mode binds source, tag and body and calls onBound.
     */
    void bind(SureItem item) {
        applyColors(item);

        if (showHeaderButton && item.showToggle) {
            toggleButton.setVisibility(VISIBLE);
        } else {
            toggleButton.setVisibility(GONE);
        }

        if (item.number < 0) {
            // レコードと無関係のメッセージの場合
            hideSecondaryViews(false);
            titleView.setMovementMethod(null);
            titleView.setText(item.getTitleText());
            subtitleView.setMovementMethod(null);
            setTextWithHighlight(subtitleView, item.getSubtitleText(), item);
            ColorStateList colorList = AppPrefs.getMessageTextColors();
            // The message colors replace the scheme color, so the reset flag makes the next record
            // restore it.
            subtitleView.setTextColor(colorList);
            subtitleColorReset = true;
            return;
        }

        // With auto-rotate on, records that have a status still take the full display path below.
        if (item.status != 0 && !AppPrefs.isAutoRotate()) {
            // レコードのステータスがある場合、それ以外の属性を隠す。
            hideSecondaryViews(true);
            // レコード番号を表示する。
            titleView.setTextColor(colorScheme.first);
            titleView.setMovementMethod(null);
            String an = Integer.toString(item.number);
            titleView.setText(an);
            // The seventh scheme color marks the status label, and the reset flag lets applyColors
            // restore the normal subtitle color later.
            subtitleView.setTextColor(colorScheme.seventh);
            subtitleColorReset = true;
            subtitleView.setMovementMethod(null);
            String statusLabel = getStatusLabel(item.status);
            subtitleView.setText(statusLabel);
            dateView.setVisibility(VISIBLE);
            setTextWithHighlight(dateView, item.dateText, item);
            return;
        }

        // Cleared before setting text so a recycled row does not keep link handling from the
        // previous item.
        titleView.setMovementMethod(null);
        CharSequence titleContent = item.getTitleText();
        titleView.setText(titleContent);
        if (!(titleContent instanceof String)) {
            // リンクが含まれる場合はリンク移動メソッドを設定する。
            titleView.setMovementMethod(headerMovementMethod);
            titleView.setFocusable(false);
        }
        subtitleView.setMovementMethod(null);
        CharSequence subtitleContent = item.getSubtitleText();
        setTextWithHighlight(subtitleView, subtitleContent, item);
        if (!(subtitleContent instanceof String)) {
            // リンクが含まれる場合はリンク移動メソッドを設定する。
            subtitleView.setMovementMethod(headerMovementMethod);
            subtitleView.setFocusable(false);
        }

        // A shared item shows the shared label even if categoryText is set. With neither, the view
        // stays visible with empty text.
        categoryView.setVisibility(VISIBLE);
        String category;
        if (item.shared) {
            category = sharedText;
        } else if (item.categoryText != null && item.categoryText.length() > 0) {
            category = linkText;
        } else {
            category = "";
        }
        categoryView.setText(category);

        dateView.setVisibility(VISIBLE);
        setTextWithHighlight(dateView, item.dateText, item);
        bindSourceView(item);
        bindTagView(item);

        bodyView.setVisibility(VISIBLE);
        // isNew true makes bindBody reset the typeface, size and text, not just recolor the links.
        bindBody(item, true);

        onBound(item);
    }

    // 継承クラス向けのイベントメソッド。
    void onBound(SureItem item) {
    }

    /**
     * First sets the color of every link span from the URL filter, ImageCache state or visited
     * map. With isNew false it only forces a redraw; with isNew true it sets the font, size and
     * text. Last it shows the thumbnail grid when some image link is in state 2, 4, 5 or 6, and
     * hides and clears it otherwise.
     */
    void bindBody(SureItem item, boolean isNew) {
        boolean hasImagesCompletelyFetched = false;
        LinkSpan[] directURLs = item.linkSpans;
        if (directURLs != null) {
            ImageCache cache = ImageCache.getInstance();
            HashMap urls = cachedUrls;
            RecentList filter = urlFilter;
            int linkColor = AppPrefs.getLinkColor();
            int imageLinkColor = AppPrefs.getImageLinkColor();
            for (LinkSpan directURL : directURLs) {
                String url = directURL.getURL();
                int flags = directURL.kind;
                int color;
                // Ignored URLs take precedence over every other rule, including image state.
                if (filter.touch(url)) {
                    color = AppPrefs.getIgnoredLinkColor();
                } else if (flags == 1) {
                    // Kind 1 links are colored by cache state: 1 completed, 2, 4 and 5 failed, 6
                    // redirect, anything else the plain image link color. Only states 2, 4, 5 and
                    // 6 switch the thumbnail grid on.
                    int status = cache.getState(url);
                    switch (status) {
                        case 1:
                            color = AppPrefs.getCompletedImageLinkColor();
                            break;
                        case 2:
                        case 4:
                        case 5:
                            color = AppPrefs.getFailedImageLinkColor();
                            hasImagesCompletelyFetched = true;
                            break;
                        case 6:
                            color = AppPrefs.getRedirectImageLinkColor();
                            hasImagesCompletelyFetched = true;
                            break;
                        default:
                            color = imageLinkColor;
                            break;
                    }
                } else if (flags == 2) {
                    color = AppPrefs.getSubtitleLinkColor();
                } else {
                    // Other link kinds (not 1 or 2) use the visited color when the shared map
                    // holds a value for the URL.
                    if (urls.get(url) != null) {
                        color = AppPrefs.getVisitedLinkColor();
                    } else {
                        color = linkColor;
                    }
                }
                // The color is changed on the span held by the item, so text already set shows it
                // only after a redraw.
                directURL.setColor(color);
            }
        }

        if (!isNew) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // 文字色を一旦変えて戻し、再描画させる。
                ColorStateList textColor = bodyView.getTextColors();
                bodyView.setTextColor(transparentColors);
                bodyView.setTextColor(textColor);
            } else {
                // Below API 23 a plain invalidate is used instead of the color swap.
                bodyView.invalidate();
            }
        } else {
            Paint paint = bodyView.getPaint();
            float textSize = this.textSize;
            // Resets to the preferred size first, so any scaling below starts from the configured
            // size rather than a previous item's reduced one.
            bodyView.setTextSize(textSize);
            if (item.monospace) {
                // 等幅フォントの場合
                paint.setSubpixelText(true);
                paint.setLinearText(true);
                bodyView.setTypeface(bodyTypeface);
                // Measured with the monospace typeface and the preferred size already applied to
                // the paint.
                float width = measureMaxLineWidth(paint, item.spannedChars);
                if (width > textMaxWidth) {
                    // 設定済みサイズのまま表示幅に収まらない場合スケールを縮小する。
                    int maxWidth = textMaxWidth;
                    // Scales proportionally so the widest line fits. For example, a paint size of
                    // 30 px, a widest line of 800 px and textMaxWidth 600 give 30 * 600 / 800 =
                    // 22.5 px.
                    textSize = paint.getTextSize() * maxWidth / width;
                    bodyView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                }
            } else {
                paint.setSubpixelText(false);
                paint.setLinearText(false);
                bodyView.setTypeface(textTypeface);
            }
            bodyView.setMovementMethod(null);
            CharSequence bodyContent = item.getFullText();
            setTextWithHighlight(bodyView, bodyContent, item);
            // Plain String bodies stay long-clickable. Spanned bodies get the link movement
            // method, with focus turned back off.
            if (bodyContent instanceof String) {
                bodyView.setLongClickable(true);
            } else {
                // リンクが含まれる場合はリンク移動メソッドを設定する。
                bodyView.setMovementMethod(bodyMovementMethod);
                bodyView.setFocusable(false);
            }
        }

        // Read before the update so a change can be detected afterwards.
        int bodyVisibility = thumbnailGrid.getVisibility();
        int bodyChildCount = thumbnailGrid.getChildCount();
        if (hasImagesCompletelyFetched) {
            thumbnailGrid.setVisibility(VISIBLE);
            thumbnailGrid.setImages(
                    item.getImageUrls(), AppPrefs.getRetryCount());
        } else {
            thumbnailGrid.setVisibility(GONE);
            thumbnailGrid.clear();
        }
        // On API 24 and later, layout is requested when the grid's visibility changed, or when it
        // stays visible with a different child count. For example, going from GONE to VISIBLE, or
        // from 3 to 5 children, triggers it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            int newVisibility = thumbnailGrid.getVisibility();
            if (newVisibility != bodyVisibility || (newVisibility == View.VISIBLE
                && thumbnailGrid.getChildCount() != bodyChildCount)) {
                requestLayout();
            }
        }
    }

    /**
     * Removes every BackgroundColorSpan on the view, not only the search highlight. It returns
     * quietly when the id is not a TextView, the text is not Spannable, or there are no such
     * spans.
     */
    void clearHighlight(int viewId) {
        View view = findViewById(viewId);
        if (!(view instanceof TextView)) {
            return;
        }
        TextView textView = (TextView)view;
        CharSequence text = textView.getText();
        if (!(text instanceof Spannable)) {
            return;
        }
        Spannable spannable = (Spannable)text;
        Object spans[] = spannable.getSpans(
            0, spannable.length(), BackgroundColorSpan.class);
        if (spans == null || spans.length == 0) {
            return;
        }
        for (Object span: spans) {
            spannable.removeSpan(span);
        }
        textView.invalidate();
    }

    TextView findTextView(int viewId) {
        View view = findViewById(viewId);
        if (view instanceof TextView) {
            return (TextView)view;
        }
        return null;
    }

    /**
     * Returns an empty Rect when the view is missing, the line lookup gives a negative line, or
     * getLineBounds returns a baseline of 0. Otherwise it returns the line bounds in this row's
     * coordinates.
     */
    Rect getLineRect(int viewId, int charPosition) {
        Rect result = new Rect();
        TextView textView = findTextView(viewId);
        if (textView == null) {
            return result;
        }
        int line = LayoutUtil.getLineForOffset(textView, charPosition);
        if (line < 0) {
            return result;
        }
        if (textView.getLineBounds(line, result) == 0) {
            return result;
        }
        offsetDescendantRectToMyCoords(textView, result);
        return result;
    }

     /**
     * 現在表示中で最も境界位置に近い文字を表すCharPositionを返す。
     * 完全に初期化されていない場合はnullを返す。
     * @return CharPositionオブジェクト
     */
    CharPosition getSearchFieldFirstVisibleCharPos() {
        int headerHeight = -getTop();
        Rect areaRect = new Rect();
        for (int index = 0; index <= 4; ++index) {
            TextView textView = getTextView(index);
            if (textView.getVisibility() == GONE) {
                continue;
            }
            int lineCount = textView.getLineCount();
            if (lineCount == 0) {
                continue;
            }
            // テキストが表示されているエリアを取得する。
            areaRect.left = 0;
            areaRect.top = 0;
            areaRect.right = textView.getWidth();
            areaRect.bottom = textView.getHeight();
            offsetDescendantRectToMyCoords(textView, areaRect);
            int bottom = areaRect.bottom;
            if (bottom < headerHeight) {
                continue;
            }
            int top = areaRect.top;
            if (top >= headerHeight) {
                return new CharPosition(index, 0);
            }
            int lineHeight = textView.getLineHeight();
            int topPadding = textView.getPaddingTop();
            top += topPadding;
            int line = (headerHeight - top + lineHeight - 1) / lineHeight;
            if (line >= lineCount) {
                continue;
            }
            Layout layout = textView.getLayout();
            if (layout == null) {
                // The line count says there is text but no layout exists yet, so the row counts as
                // not fully initialized.
                return null;
            }
            int offset = layout.getLineStart(line);
            return new CharPosition(index, offset);
        }
        return null;
    }

    /**
     * Must run once after inflation and before bind, since all view fields and textMaxWidth are
     * set here. The three apply calls come last because they use the child views found above. For
     * example, display 1080, parent paddings 16+16, row paddings 0+0 and body paddings 4+4 give
     * textMaxWidth 1040.
     */
    void initViews(
            ViewGroup parent,
            HashMap urls,
            RecordUpdater updater,
            RecentList filter,
            boolean showHeaderButton,
            boolean thumbnailsEnabled) {

        cachedUrls = urls;
        recordUpdater = updater;
        urlFilter = filter;
        this.showHeaderButton = showHeaderButton;
        this.thumbnailsEnabled = thumbnailsEnabled;

        toggleButton = (TextView)findViewById(ViewIds.toggle_button);

        headerView = (ResHeaderView)findViewById(ViewIds.res_header);
        // The header, body and grid views get a reference back to this row.
        headerView.setOwnerResView(this);
        headerView.setPadding(sidePadding,
            headerView.getPaddingTop(),
            sidePadding,
            headerView.getPaddingBottom());

        CustomSpannableFactory spannableFactory =
            CustomSpannableFactory.getInstance();
        titleView = (TextView)headerView.findViewById(ViewIds.res_title);
        titleView.setSpannableFactory(spannableFactory);
        titleView.setTextIsSelectable(true);

        subtitleView = (TextView)headerView.findViewById(ViewIds.res_subtitle);
        subtitleView.setTextIsSelectable(true);

        dateView = (TextView)headerView.findViewById(ViewIds.res_date);

        categoryView = (TextView)headerView.findViewById(ViewIds.res_category);

        sourceView = (TextView)headerView.findViewById(ViewIds.res_source);
        sourceView.setSpannableFactory(spannableFactory);
        sourceView.setTextIsSelectable(true);

        tagView = (TextView)headerView.findViewById(ViewIds.res_tag);

        bodyView = (ResBodyTextView)findViewById(ViewIds.res_body);
        bodyView.setOwnerResView(this);
        bodyView.setTextIsSelectable(true);
        bodyView.setPadding(sidePadding,
            bodyView.getPaddingTop(),
            sidePadding,
            bodyView.getPaddingBottom());

        thumbnailGrid = (ThumbnailGridView)findViewById(ViewIds.res_thumbnails);
        thumbnailGrid.setOwnerResView(this);

        container = (ViewGroup)findViewById(ViewIds.res_container);
        // Hidden here, and this class never makes it visible again; its background is still set in
        // applyColorScheme.
        container.setVisibility(GONE);

        int displayWidth = getDisplayWidth();
        // 本文の表示に使用可能な最大文字列幅を保持しておく。
        int bodyPadding0 = parent.getPaddingLeft();
        int bodyPadding1 = parent.getPaddingRight();
        int viewPadding0 = getPaddingLeft();
        int viewPadding1 = getPaddingRight();
        int contentPadding0 = bodyView.getPaddingLeft();
        int contentPadding1 = bodyView.getPaddingRight();
        textMaxWidth = displayWidth
                - bodyPadding0 - bodyPadding1 - viewPadding0 - viewPadding1
                - contentPadding0 - contentPadding1;

        applyTextStyle();
        applyBottomPadding();
        applyColorScheme();
    }

    /**
     * viewIndex is a getTextView index from 0 to 4, and charOffset is a character offset into that
     * view's text.
     */
    static class CharPosition {
        final int viewIndex;
        final int charOffset;

        CharPosition(int viewIndex, int charOffset) {
            this.viewIndex = viewIndex;
            this.charOffset = charOffset;
        }
    }

    /**
     * viewIndex must be 0 to 4. The view is compared with this row's locally visible rect. A view
     * wholly inside counts as visible. A cut view counts only if the offset's line falls between
     * the first line starting at or below the top and the last line fully above the bottom.
     */
    boolean isPositionVisible(ResView.CharPosition position) {
        int viewId = position.viewIndex;
        int offset = position.charOffset;
        TextView textView = getTextView(viewId);
        if (textView.getVisibility() == GONE) {
            return false;
        }
        int lineCount = textView.getLineCount();
        if (lineCount == 0) {
            // テキストが未設定の場合
            return false;
        }
        Rect parentRect = new Rect();
        if (!getLocalVisibleRect(parentRect)) {
    	    // アイテムが非表示の場合
            return false;
        }
        Rect areaRect = new Rect(
                0, 0, textView.getWidth(), textView.getHeight());
        offsetDescendantRectToMyCoords(textView, areaRect);
        if (areaRect.bottom < parentRect.top) {
            // 表示範囲より上にある場合
            return false;
        }
        if (parentRect.bottom < areaRect.top) {
            // 表示範囲より下にある場合
            return false;
        }
        if (parentRect.top <= areaRect.top
                && areaRect.bottom <= parentRect.bottom) {
            // 全部表示されている場合
            return true;
        }
    	int lineHeight = textView.getLineHeight();
        int topPadding = textView.getPaddingTop();
    	int firstLine = 0;
    	if (areaRect.top < parentRect.top) {
    	    int topAdjust = areaRect.top + topPadding;
    	    firstLine = (parentRect.top - topAdjust + lineHeight - 1)
                    / lineHeight;
            if (firstLine >= lineCount) {
                return false;
        	}
        }
        int lastLine = lineCount - 1;
        if (parentRect.bottom < areaRect.bottom) {
            int topAdjust = areaRect.top + topPadding;
    	    lastLine = (parentRect.bottom - topAdjust)
                    / lineHeight - 1;
            if (lastLine < 0) {
                return false;
        	}
        }
        Layout layout = textView.getLayout();
        if (layout == null) {
            return false;
        }
        int line = layout.getLineForOffset(offset);
        if (firstLine <= line && line <= lastLine) {
            return true;
        }
        return false;
    }

    interface BodyClickListener {
        void onClick(ResView view);
    }

    /**
     * Does nothing when no listener has been set.
     */
    void onBodyClick() {
        if (bodyClickListener != null) {
            bodyClickListener.onClick(this);
        }
    }

    /**
     * Returns true when the choice was handled and false for unknown ids or groups. Most
     * link-group actions need linkInfo; the two all-images actions do not. boardUrl supplies the
     * base file name for downloads.
     */
    boolean onBodyMenuItemSelected(
            MenuItem item,
            SureActivity activity,
            SureItem sureItem,
            RemoteFile boardUrl,
            LinkInfo linkInfo) {

        int menuGroup = item.getGroupId();
        int itemId = item.getItemId();

        if (menuGroup == ViewIds.group_link) {
            // 状況に応じたリンク等のメニュー
            if (linkInfo != null) {
                if (itemId == ViewIds.link_discard_image) {
                    // 画像を破棄する
                    ImageCache.getInstance().remove(linkInfo.url);
                    return true;
                }
                if (itemId == ViewIds.link_copy) {
                    // リンクをコピーする。
                    ClipboardUtil.copyText(
                            getContext(), linkInfo.url);
                    return true;
                }
                if (itemId == ViewIds.link_download_image) {
                    // 画像をダウンロードに登録する
                    String fileName = boardUrl.getBaseName();
                    DownloadQueue.getInstance().enqueue(linkInfo.url, fileName);
                    return true;
                }
                if (itemId == ViewIds.link_fetch_all_images) {
                    // Non-retry mode queues every image not yet in state 1, after removing it from
                    // the cache.
                    enqueueUrls(sureItem.getImageUrls(), false, boardUrl.getBaseName());
                    return true;
                }
                if (itemId == ViewIds.link_ignore) {
                    // 無視する
                    urlFilter.add(linkInfo.url);
                    ImageCache.getInstance().remove(linkInfo.url);
                    return true;
                }
                if (itemId == ViewIds.link_unignore) {
                    // 無視をやめる
                    urlFilter.remove(linkInfo.url);
                    return true;
                }
                if (itemId == ViewIds.link_open) {
                    // URLを開く
                    UrlOpener.openUrl(getContext(), linkInfo.url);
                    return true;
                }
            }
            if (itemId == ViewIds.link_download_all_images) {
                // 画像をすべてダウンロードする
                ArrayList imageUrls;
                // Ignored URLs are dropped, but unlike fetch-all the rest are queued whatever
                // their cache state.
                imageUrls = filterIgnored(sureItem.getImageUrls());
                String fileName = boardUrl.getBaseName();
                DownloadQueue.getInstance().
                        enqueueAll(imageUrls, fileName);
                return true;
            }
            if (itemId == ViewIds.link_discard_all_images) {
                // 画像を全部破棄する
                ImageCache.getInstance().removeEntries(
                        sureItem.getImageUrls(), true);
                return true;
            }
            return false;
        }
        if (menuGroup == ViewIds.group_body) {
            if (itemId == ViewIds.body_hide) {
                // 非表示にする
                toggleFlag(sureItem, false, recordUpdater);
                return true;
            }
            if (itemId == ViewIds.body_reply) {
                activity.replyToRecord(sureItem);
                return true;
            }
            if (itemId == ViewIds.body_track_poster || itemId == ViewIds.body_untrack_poster) {
                activity.trackPoster(
                    sureItem, itemId == ViewIds.body_untrack_poster);
                return true;
            }
            if (itemId == ViewIds.body_monospace_on
                    || itemId == ViewIds.body_monospace_off) {
                // The new flag is read the next time bindBody runs with isNew true.
                sureItem.monospace = (itemId == ViewIds.body_monospace_on);
                activity.refreshList();
                return true;
            }
            if (itemId == ViewIds.body_copy_text) {
                activity.copyText(sureItem.getFullText().toString());
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Messages get an empty menu. Without a usable link, the link group is removed and the body
     * group trimmed. With a link, the body group is removed and link items are trimmed by ignore
     * state, image state and how many images qualify.
     */
    void createBodyMenu(
            MenuInflater inflater,
            ContextMenu menu,
            SureItem item,
            LinkInfo linkInfo) {

        menu.clear();
        if (item.number < 0) {
            return;
        }
        inflater.inflate(LayoutIds.res_body_menu, menu);
        if (linkInfo == null || linkInfo.url == null
                || linkInfo.url.length() == 0) {
            // リンク用メニューを消す
            menu.removeGroup(ViewIds.group_link);

            // Hiding is offered only for records whose status is 0.
            if (item.status != 0) {
                // 非表示にする項目を消す
                menu.removeItem(ViewIds.body_hide);
            }
            // 等幅表示の切り替えのうち不要な方を消す
            int toggleId;
            // Keeps only the item that switches to the other mode. For example, a monospace item
            // loses the "on" item and keeps "off".
            if (item.monospace) {
                toggleId = ViewIds.body_monospace_on;
            } else {
                toggleId = ViewIds.body_monospace_off;
            }
            menu.removeItem(toggleId);
            return;
        }

        // 通常メニューを消す
        menu.removeGroup(ViewIds.group_body);

        // 「無視する」「無視をやめる」の一方を消す
        boolean isIgnored = urlFilter.touch(linkInfo.url);
        int ignoreId;
        if (isIgnored) {
            ignoreId = ViewIds.link_ignore;
        } else {
            ignoreId = ViewIds.link_unignore;
        }
        menu.removeItem(ignoreId);

        // 選択肢を絞り込むためにリンク情報を参照する。
        boolean isImage = linkInfo.isImage();
        if (isImage) {
            ImageCache cache = ImageCache.getInstance();
            int status = cache.getState(linkInfo.url);
            // Downloading one image is offered only for state 0 and a URL not ignored. Discarding
            // is offered only for states other than 0 and 1.
            if (status != 0 || isIgnored) {
                menu.removeItem(ViewIds.link_download_image);
            }
            if (status == 0
                    || status == 1) {
                // 画像を破棄する
                menu.removeItem(ViewIds.link_discard_image);
            }
        } else {
            // 画像を保存する
            menu.removeItem(ViewIds.link_download_image);
            // 画像を破棄する
            menu.removeItem(ViewIds.link_discard_image);
            // URLを開く
            menu.removeItem(ViewIds.link_open);
        }

        ArrayList imageUrls = item.getImageUrls();
        // The all-images items require an image link and a non-null image list.
        if (imageUrls == null || !isImage) {
            // 画像をすべて保存する
            menu.removeItem(ViewIds.link_download_all_images);
            // 画像をすべて破棄する
            menu.removeItem(ViewIds.link_discard_all_images);
            menu.removeItem(ViewIds.link_fetch_all_images);
            return;
        }

        ImageCache cache = ImageCache.getInstance();
        int size = imageUrls.size();
        int initCount = 0;
        int completeCount = 0;
        int completeCount2 = 0;
        // Each all-images item stays only when at least 2 non-ignored URLs qualify. For example,
        // states [0,4,1,6] give initCount 2 (0 and 4), completeCount 2 (4 and 6) and
        // completeCount2 3, so all three stay.
        for (int index = 0; index < size; ++index) {
            String url = (String)imageUrls.get(index);
            if (urlFilter.touch(url)) {
                // 無視
                continue;
            }
            int status = cache.getState(url);
            if (status == 0
                    || status == 4) {
                ++initCount;
            }
            if (status >= 2) {
                ++completeCount;
            }
            if (status != 1) {
                ++completeCount2;
            }
        }
        if (initCount < 2) {
            menu.removeItem(ViewIds.link_download_all_images);
        }
        if (completeCount < 2) {
            menu.removeItem(ViewIds.link_discard_all_images);
        }
        if (completeCount2 < 2) {
            menu.removeItem(ViewIds.link_fetch_all_images);
        }
    }

    /**
     * Messages get an empty menu. Any non-zero status removes everything except reply, plus unhide
     * when the status is exactly 1. For example, status 3 loses both hide and unhide.
     */
    void createHeaderMenu(
            MenuInflater inflater,
            ContextMenu menu,
            SureItem item) {

        menu.clear();
        if (item.number < 0) {
            // レコードと無関係のメッセージの場合は何もしない。
            return;
        }
        inflater.inflate(LayoutIds.res_header_menu, menu);

        int status = item.status;
        if (status != 0) {
            menu.removeItem(ViewIds.header_track_poster);
            menu.removeItem(ViewIds.header_untrack_poster);
        }
        int[] linkedTags = item.getNumbers();
        if (status != 0 || linkedTags == null || linkedTags.length == 0) {
            menu.removeItem(ViewIds.header_linked_records);
        }
        if (status != 0) {
            // 非表示にする
            menu.removeItem(ViewIds.header_hide);
        }
        if (status != 1) {
            // 非表示をやめる
            menu.removeItem(ViewIds.header_unhide);
        }
        if (status != 0 || item.subtitleData == null) {
            menu.removeItem(ViewIds.header_search_subtitle);
        }
        if (status != 0 || item.sourceChars == null) {
            menu.removeItem(ViewIds.header_search_source);
        }
        if (status != 0 || item.shared || item.categoryText == null || item.categoryText.length() == 0) {
            // 区分ログを開く
            menu.removeItem(ViewIds.header_category_log);
        }
        if (status != 0 || item.tagData == null) {
            // タグを引用する
            menu.removeItem(ViewIds.header_quote_tag);
            // 本文中にタグを入れる
            menu.removeItem(ViewIds.header_insert_tag);
        }
    }

    /**
     * A null URL leaves the menu empty. When history is allowed, open-link and open-all-images are
     * removed.
     */
    void createLinkMenu(
            MenuInflater inflater,
            ContextMenu menu,
            SureItem item,
            String currentUrl,
            boolean isHistoryAllowed) {

        menu.clear();
        if (currentUrl == null) {
            // リンクが選択されていない
            return;
        }
        inflater.inflate(LayoutIds.res_link_menu, menu);

        if (isHistoryAllowed) {
            menu.removeItem(ViewIds.url_open_link);
        }
        // 画像に対するメニューのうち有効なものは一概には限定できない。
        // その時点での状態に従う。
        ArrayList imgList = item.getImageUrls();
        if (imgList != null) {
            ImageCache cache = ImageCache.getInstance();
            int size = imgList.size();
            int completeCount = 0;
            int completeCount2 = 0;
            for (int index = 0; index < size; ++index) {
                String url = (String)imgList.get(index);
                int status = cache.getState(url);
                // States 0 and 1 are skipped, so completeCount counts every state from 2 up and
                // completeCount2 counts state 6. For example, states [1,2,6,6] keep discard and
                // fetch (count 3) and open-all (count 2 for state 6).
                if (status <= 1) {
                    // 対象外
                    continue;
                }
                if (status >= 2) {
                    ++completeCount;
                }
                if (status == 6) {
                    ++completeCount2;
                }
            }
            if (completeCount < 2) {
                // 画像をすべて破棄する
                menu.removeItem(ViewIds.url_discard_all_images);
                menu.removeItem(ViewIds.url_fetch_all_images);
            }
            if (completeCount2 < 2 || isHistoryAllowed) {
                // 表示先画像をすべて開く
                menu.removeItem(ViewIds.url_open_all_images);
            }
        } else {
            menu.removeItem(ViewIds.url_discard_all_images);
            menu.removeItem(ViewIds.url_fetch_all_images);
            menu.removeItem(ViewIds.url_open_all_images);
        }
    }

    interface HeaderClickListener {
        void onClick(ResView view);
    }

    /**
     * Does nothing when no listener has been set.
     */
    void onHeaderClick() {
        if (headerClickListener != null) {
            headerClickListener.onClick(this);
        }
    }

    /**
     * Hide sets bit 0 of the status and unhide clears it, each saving only on change. Other ids go
     * to the activity, and unknown ids return false.
     */
    boolean onHeaderMenuItemSelected(
            MenuItem item, SureActivity activity, SureItem sureItem) {

        int itemId = item.getItemId();

        if (itemId == ViewIds.header_hide) {
            // 非表示にする
            toggleFlag(sureItem, false, recordUpdater);
            return true;
        }

        if (itemId == ViewIds.header_unhide) {
            // 非表示をやめる
            toggleFlag(sureItem, true, recordUpdater);
            return true;
        }

        if (itemId == ViewIds.header_reply) {
            activity.replyToRecord(sureItem);
            return true;
        }

        if (itemId == ViewIds.header_search_subtitle) {
            activity.searchBySubtitle(sureItem);
            return true;
        }

        if (itemId == ViewIds.header_search_source) {
            activity.searchBySource(sureItem);
            return true;
        }

        if (itemId == ViewIds.header_quote_tag) {
            // タグを引用する
            activity.quoteTag(sureItem);
            return true;
        }

        if (itemId == ViewIds.header_track_poster || itemId == ViewIds.header_untrack_poster) {
            // 投稿者を追跡・解除する
            activity.trackPoster(
                sureItem, itemId == ViewIds.header_untrack_poster);
            return true;
        }

        if (itemId == ViewIds.header_insert_tag) {
            // 本文にタグを入れる
            activity.insertTag(sureItem);
            return true;
        }

        if (itemId == ViewIds.header_category_log) {
            // 区分ログを開く
            activity.openCategoryLog(sureItem);
            return true;
        }

        return false;
    }

    void setBodyLinkMovementMethod(LinkMovement method) {
        bodyMovementMethod = method;
    }

    void setHeaderTextMovementMethod(ClickableLinkMovement method) {
        headerMovementMethod = method;
    }

    private HeaderClickListener headerClickListener;
    void setOnHeaderClickListener(HeaderClickListener listener) {
        this.headerClickListener = listener;
    }

    private BodyClickListener bodyClickListener;
    void setOnBodyClickListener(BodyClickListener listener) {
        this.bodyClickListener = listener;
    }

    /**
     * Rebinds with isNew false: links are recolored, the body redrawn and the grid updated, while
     * the text, font and size stay.
     */
    void refreshThumbnails(SureItem item) {
        bindBody(item, false);
    }

    /**
     * Returns false for unknown ids. Fetch-all runs in retry mode, so only images in state 2 or
     * above are queued again.
     */
    boolean onLinkMenuItemSelected(
        MenuItem item, SureActivity activity, SureItem sureItem, RemoteFile boardUrl, String url) {

        int menuId = item.getItemId();

        if (menuId == ViewIds.url_discard_image) {
            // 画像を破棄する
            ImageCache.getInstance().remove(url);
            return true;
        }

        if (menuId == ViewIds.url_discard_all_images) {
            // 画像をすべて破棄する
            ImageCache.getInstance().removeAll(
                    sureItem.getImageUrls());
            return true;
        }

        if (menuId == ViewIds.url_copy) {
            // リンクをコピーする
            ClipboardUtil.copyText(getContext(), url);
            return true;
        }

        if (menuId == ViewIds.url_ignore) {
            // 無視する
            urlFilter.add(url);
            ImageCache.getInstance().remove(url);
            return true;
        }

        if (menuId == ViewIds.url_fetch_all_images) {
            enqueueUrls(sureItem.getImageUrls(), true, boardUrl.getBaseName());
            return true;
        }

        if (menuId == ViewIds.url_open_all_images) {
            // 表示先画像をすべて開く
            activity.openAllImages(sureItem);
            return true;
        }

        if (menuId == ViewIds.url_open_link) {
            activity.openLink(url);
            return true;
        }

        if (menuId == ViewIds.url_open) {
            // URLを開く
            UrlOpener.openUrl(getContext(), url);
            return true;
        }

        return false;
    }

    /**
     * Re-applies fonts or bottom padding only when the static counters moved since this row last
     * applied them. Colors are not refreshed here.
     */
    void refreshIfChanged() {
        if (appliedFontVersion != fontVersion) {
            applyTextStyle();
        }
        if (appliedPaddingVersion != paddingVersion) {
            applyBottomPadding();
        }
    }
}
