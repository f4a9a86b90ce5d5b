/*
 * Passes each scroll offset change to the listener together with the old offsets. After ScrollView
 * has handled an up or cancel touch, it reports the end of the user's scrolling.
 */
package com.veldatro.android.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * A ScrollView that tells its listener each scroll step and when the user lets go.
 */
public class ObservableScrollView extends ScrollView {
	public interface ScrollViewListener {
		void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy);

		void onScrollEnded();
	}

	private ScrollViewListener scrollViewListener;

	public ObservableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollViewListener(ScrollViewListener scrollViewListener) {
		this.scrollViewListener = scrollViewListener;
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		super.onScrollChanged(x, y, oldx, oldy);
		if (scrollViewListener != null) {
			scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// super runs first, so ScrollView's own handling, such as starting a fling, is done before
		// onScrollEnded arrives. A fling can still move the view and send onScrollChanged after
		// that call.
		boolean handled = super.onTouchEvent(ev);
		int action = ev.getActionMasked();
		if (scrollViewListener != null && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
			scrollViewListener.onScrollEnded();
		}
		return handled;
	}
}
