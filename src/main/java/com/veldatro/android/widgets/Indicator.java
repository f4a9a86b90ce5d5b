/*
 * Shows a horizontal row of ImageButton dots inflated from a layout resource, one per item.
 * setCount grows or trims the row, setSelected marks a single dot, and a click on a dot is
 * reported to an AdapterView.OnItemClickListener with the dot's index as the position.
 */
package com.veldatro.android.widgets;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.veldatro.android.ndr.R;

public class Indicator extends LinearLayout {

	private LayoutInflater layoutInflater;
	private int indicatorItem;
	private AdapterView.OnItemClickListener itemClickListener;
	
	private View.OnClickListener clickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (itemClickListener != null) {
				// The dot's tag holds its index; the listener receives a null AdapterView, this
				// row as the view, and id 0.
				itemClickListener.onItemClick(null, Indicator.this, (Integer)v.getTag(), 0);
			}
		}
	};
		
	public Indicator(Context context, int indicatorItem) {
		super(context);
		
		this.indicatorItem = indicatorItem;		
		init();
	}

	public Indicator(Context context, AttributeSet attrs) {
		super(context, attrs);		
		this.indicatorItem = R.layout.indicator_item;
		init();
	}
	
	private void init() {
		setOrientation(HORIZONTAL);				
		// The context must be an Activity, because the inflater comes from that cast.
		layoutInflater = ((Activity)getContext()).getLayoutInflater();
	}
	
	public void setCount(int count) {
		while (getChildCount() < count) {			
			View v = layoutInflater.inflate(indicatorItem, this, false);
			
			ImageButton b = ((ImageButton) v);
			
			// Each dot is tagged with its index at insertion; trimming removes from the end, so
			// the remaining tags stay equal to their positions.
			b.setTag(getChildCount());
			b.setOnClickListener(clickListener);			
			
			addView(v);
		}
		
		while (getChildCount() > count) {
			removeViewAt(getChildCount() - 1);
		}
	}
	
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		this.itemClickListener = listener;
	}
	
	public int getCount() {
		return getChildCount();
	}
	
	private void setSelected(int item, boolean selected) {
		((ImageButton) getChildAt(item)).setSelected(selected);
	}
	
	public void setSelected(int itemToSelect) {
		// Every dot is cleared before one is set, so at most one stays selected; itemToSelect must
		// be a valid index.
		for (int i = 0; i < getChildCount(); i++) {
			setSelected(i, false);
		}
		
		setSelected(itemToSelect, true);
	}
}
