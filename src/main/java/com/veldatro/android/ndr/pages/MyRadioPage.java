/*
 * Fills one pager page with the My Radio fragment, marked as the main fragment. On tablets it sits
 * in beta next to the station info fragment; on phones it sits alone in alpha with beta hidden.
 * The base view is then attached and returned.
 */
package com.veldatro.android.ndr.pages;

import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.veldatro.android.ndr.App;
import com.veldatro.android.ndr.PageController;
import com.veldatro.android.ndr.fragments.MyRadioFragment;
import com.veldatro.android.ndr.fragments.StationInfoFragment;
import com.veldatro.android.ndr.models.Station;

/** My Radio page. */
public class MyRadioPage extends PageController {

	public MyRadioPage(FragmentActivity ndr) {
		super(ndr);
	}

	@Override
	public Object onInstantiateItem(ViewGroup container, View baseView, int page, int positionInViewPager) {
		// The station is looked up only for the tablet info fragment; the My Radio fragment itself
		// is built without a station id.
		Station currStation = App.stations.get(page);
		MyRadioFragment myRadioFragment = MyRadioFragment.newInstance(this, baseView);
		myRadioFragment.setMainFragment(true);

		if (App.isTablet) {
			StationInfoFragment infoFragment = StationInfoFragment.newInstance(currStation.getId(), this, baseView);
			addFragmentToAlpha((ViewGroup) baseView, page, positionInViewPager, infoFragment);
			addFragmentToBeta((ViewGroup) baseView, page, positionInViewPager, myRadioFragment);
		} else {
			addFragmentToAlpha((ViewGroup) baseView, page, positionInViewPager, myRadioFragment);
			beta.setVisibility(View.GONE);
		}

		((ViewPager) container).addView(baseView);

		return baseView;
	}
}
