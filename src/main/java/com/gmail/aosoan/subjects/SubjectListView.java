/*
 * List view whose page overlap is one line of a row's body text plus the fading edge length,
 * measured from the first visible row and cached.
 */
package com.gmail.aosoan.subjects;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import app.base.ViewIds;
import com.gmail.aosoan.ciisaa.ui.widget.MyListView;

public class SubjectListView extends MyListView {

	/**
	 * -1 means the overlap has not been measured yet.
	 */
	private int pageOverlap = -1;

	public SubjectListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Overrides
	 */

	@Override
	protected int getPageOverlap() {
		int overlap = pageOverlap;
		if (overlap >= 0) {
			return overlap;
		}

		View firstItem = getChildAt(0);
		if (firstItem == null) {
			// With no rows, 0 is returned without caching, so the overlap is measured once a row
			// exists.
			return 0;
		}

		TextView titleView = (TextView) firstItem.findViewById(ViewIds.subject_body);

		pageOverlap = getVerticalFadingEdgeLength() + titleView.getLineHeight();
		return pageOverlap;
	}
}
