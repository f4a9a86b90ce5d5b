/*
 * Tab strip view that turns the raw, ever-growing pager position it receives into a station page
 * number before passing it to a single optional listener.
 */
package com.veldatro.android.ndr;

import android.content.Context;
import android.util.AttributeSet;

import com.veldatro.android.widgets.EndlessSwipeyTabsView;

/**
 * NDR Tabs View
 */

public class NDRTabsView extends EndlessSwipeyTabsView {
	/**
	 * Receives the folded page number, never the raw pager position.
	 */
	public interface OnPageSelectedListener {
		public void onPageSelected(int pageNumber);
	}

	public NDRTabsView(Context context) {
		super(context);
	}

	public NDRTabsView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NDRTabsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private OnPageSelectedListener listener = null;

	public void setOnPageSelectedListener(OnPageSelectedListener listener) {
		this.listener = listener;
	}

	@Override
	public void onPageSelected(int position) {
		if (listener != null) {
			int pageNumber = PageController.getPageNmber(position);
			listener.onPageSelected(pageNumber);
		}
	}
}
