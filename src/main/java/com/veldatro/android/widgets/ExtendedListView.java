/*
 * A long press only records the row's position in dragFrom. While a position is recorded, the
 * list's own touch handling is bypassed, so it neither scrolls nor selects. The next up or cancel
 * event clears the drag and may report a move.
 */
package com.veldatro.android.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * A ListView whose rows can be reordered: a long press picks a row up, letting go over another
 * row drops it there and tells the DropListener.
 */
public class ExtendedListView extends ListView {
	public interface DropListener {
		void drop(int from, int to);
	}

	private DropListener dropListener;
	private int dragFrom = INVALID_POSITION;

	public ExtendedListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				dragFrom = position;
				return true;
			}
		});
	}

	public void setDropListener(DropListener dropListener) {
		this.dropListener = dropListener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (dragFrom != INVALID_POSITION && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
			int to = pointToPosition((int) ev.getX(), (int) ev.getY());
			int from = dragFrom;
			dragFrom = INVALID_POSITION;
			// Nothing is reported for a cancel, for a release outside every row, or for a release
			// on the row that was picked up.
			if (action == MotionEvent.ACTION_UP && to != INVALID_POSITION && to != from && dropListener != null) {
				dropListener.drop(from, to);
			}
			return true;
		}
		// While a drag is held, every other event, moves included, is consumed here and never
		// reaches ListView.
		return dragFrom != INVALID_POSITION || super.onTouchEvent(ev);
	}
}
