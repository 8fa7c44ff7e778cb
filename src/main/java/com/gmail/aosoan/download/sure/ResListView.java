/*
 * List of ResView rows that maps between adapter positions and on-screen children, where the child
 * index is the adapter position minus getFirstVisiblePosition. It reports the last row read and
 * derives the page-scroll overlap from the body text's line height. It saves and checks a search
 * position, refreshes thumbnails for visible items whose links match given ids, and queues image
 * downloads for visible items.
 */
package com.gmail.aosoan.download.sure;

import com.gmail.aosoan.ciisaa.R;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.TextView;

import com.gmail.aosoan.ciisaa.ui.widget.MyListView;

import java.util.ArrayList;
import java.util.List;

import app.util.IntRangeSet;
import app.transfer.DownloadQueue;
import app.transfer.ImageCache;

public class ResListView extends MyListView {
    private int cachedPageOverlap = -1;

    public ResListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns the bottom child's adapter position when its bottom edge fits above the bottom
     * padding, otherwise the position before it; position 0 is returned as is. For example, first
     * visible 10, child index 4 and bottom 900 against a visible height of 880 gives 13. Returns
     * -1 when there is no such child.
     */
    public int getBottomPositionForRead() {
        int topChild = getBottomChildIndex();
        if (topChild < 0)
            return -1;
        View topView = getChildAt(topChild);
        if (topView == null)
            return -1;
        int topPosition = getFirstVisiblePosition() + topChild;
        int visibleHeight = getHeight() - getPaddingBottom();
        return (topView.getBottom() <= visibleHeight
                    || topPosition == 0)
                ? topPosition
                : (topPosition - 1);
    }

    @Override
    protected int getPageOverlap() {
        // Computed once from the first row and then reused. While the list has no child, 0 is
        // returned and nothing is cached.
        if (cachedPageOverlap >= 0)
            return cachedPageOverlap;
        View child = getChildAt(0);
        if (child == null)
            return 0;
        TextView headerTextView = child.findViewById(R.id.res_body);
        // One line of body text plus the fading-edge length.
        cachedPageOverlap = headerTextView.getLineHeight() + getVerticalFadingEdgeLength();
        return cachedPageOverlap;
    }

    SearchFieldPosition getTopViewSearchFieldFirstVisibleCharPos() {
        int topIndex = getTopChildIndex();
        if (topIndex < 0)
            return null;
        ResView v = (ResView) getChildAt(topIndex);
        if (v == null)
            return null;
        ResView.CharPosition cp = v
                .getSearchFieldFirstVisibleCharPos();
        if (cp == null)
            return null;
        // The child index is turned back into an adapter position, so the saved position stays
        // valid after scrolling.
        return new SearchFieldPosition(getFirstVisiblePosition() + topIndex, cp.viewIndex, cp.charOffset);
    }

    boolean restoreSearchPosition(SearchFieldPosition state) {
        int p = state.position;

        // Fails when the saved row is outside the visible range; otherwise that row decides
        // whether the saved character is on screen.
        if (!(getTopPosition() <= p && p <= getBottomPosition()))
            return false;

        ResView v = (ResView) getChildAtPosition(p);
        if (v == null)
            return false;

        return v.isPositionVisible(new ResView.CharPosition(state.viewIndex, state.charOffset));
    }

    void refreshHighlights(List<String> ids) {
        Adapter adapter = getAdapter();
        int count = adapter.getCount();
        if (count == 0)
            return;

        int first = getFirstVisiblePosition();
        int last = getLastVisiblePosition();
        if (first < 0 || last < 0)
            return;

        // The loop is bounded by both the last visible position and the adapter count.
        for (int i = first; i <= last && i < count; ++i) {
            SureItem item = (SureItem) adapter.getItem(i);
            if (item.hasLinkIn(ids)) {
                ResView v = (ResView) getChildAt(i - first);
                if (v == null)
                    continue;
                v.refreshThumbnails(item);
            }
        }
    }

    void saveVisibleWords(String context, IntRangeSet savedRegions, RecentList recent) {
        ImageCache cache = ImageCache.getInstance();
        Adapter adapter = getAdapter();
        int first = getFirstVisiblePosition();
        int last = getLastVisiblePosition();
        List<String> toDownload = null;

        for (int i = first; i <= last && i < adapter.getCount(); ++i) {
            SureItem item = (SureItem) adapter.getItem(i);
            // Only items with status 0 are considered.
            if (item.status != 0)
                continue;

            List<String> attachmentUrls = item.getImageUrls();
            if (attachmentUrls == null || attachmentUrls.isEmpty())
                continue;
            // Each item number is recorded once, so an item's images are queued at most once per
            // savedRegions set, even when it scrolls back into view.
            if (savedRegions.contains(item.number))
                continue;

            savedRegions.add(item.number);

            for (String s : attachmentUrls) {
                int state = cache.getState(s);
                // A URL is skipped when its cache state is non-zero or when recent.touch returns
                // true for it.
                if (state != 0 || recent.touch(s))
                    continue;
                if (toDownload == null)
                    toDownload = new ArrayList<>();
                toDownload.add(s);
            }
        }

        // All collected URLs go to the download queue in one call; nothing is enqueued when none
        // were collected.
        if (toDownload != null)
            DownloadQueue.getInstance().enqueueAll(toDownload, context);
    }
}
