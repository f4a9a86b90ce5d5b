/*
 * Supplies the tab buttons for the endless tab strip, inflating a SwipeyTabButton for each pager
 * position and labelling it with the station name at that position's page number.
 */
package com.veldatro.android.ndr;

import android.app.Activity;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;

import com.astuetz.viewpager.extensions.SwipeyTabButton;
import com.astuetz.viewpager.extensions.TabsAdapter;

public class NDRTabsAdapter implements TabsAdapter {
	private Activity mContext;
	private LayoutInflater inflater;
	private TypedArray mTitles;

	public NDRTabsAdapter(Activity ctx) {
		mTitles = ctx.getResources().obtainTypedArray(R.array.station_names);
		this.mContext = ctx;
		inflater = mContext.getLayoutInflater();
	}

	@Override
	public View getView(int position) {
		SwipeyTabButton tab = (SwipeyTabButton) inflater.inflate(R.layout.tab_swipey, null);
		// With four stations, position 10003 reads title 3.
		tab.setText(mTitles.getString(PageController.getPageNmber(position)));
		return tab;
	}
}
