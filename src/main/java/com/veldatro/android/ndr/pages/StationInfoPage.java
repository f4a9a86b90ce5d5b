/*
 * Shows only the station info fragment, in the alpha area of each pager page. On phones the
 * fragment is flagged as the main fragment and beta is hidden. On tablets it is not flagged and
 * beta is left as it is, with nothing added to it here.
 */
package com.veldatro.android.ndr.pages;

import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.veldatro.android.ndr.App;
import com.veldatro.android.ndr.PageController;
import com.veldatro.android.ndr.fragments.StationInfoFragment;
import com.veldatro.android.ndr.models.Station;

public class StationInfoPage extends PageController {

	public StationInfoPage(FragmentActivity ndr) {
		super(ndr);
	}

	@Override
	public Object onInstantiateItem(ViewGroup container, View baseView, int page, int positionInViewPager) {
		// The page number is the index into App.stations.
		Station currStation = App.stations.get(page);

		StationInfoFragment infoFragment = StationInfoFragment.newInstance(currStation.getId(), this, baseView);
		if (App.isTablet == false)
			infoFragment.setMainFragment(true);

		addFragmentToAlpha((ViewGroup) baseView, page, positionInViewPager, infoFragment);

		if (App.isTablet == false) {
			beta.setVisibility(View.GONE);
		}

		((ViewPager) container).addView(baseView);

		return baseView;
	}
}
