/*
 * Builds one pager page of traffic information. The traffic fragment goes in beta beside the
 * station info fragment on tablets, or in alpha with beta hidden on phones; the base view is then
 * attached and returned.
 */
package com.veldatro.android.ndr.pages;

import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.veldatro.android.ndr.App;
import com.veldatro.android.ndr.PageController;
import com.veldatro.android.ndr.fragments.StationInfoFragment;
import com.veldatro.android.ndr.fragments.TrafficFragment;
import com.veldatro.android.ndr.models.Station;

/** Traffic page. */
public class TrafficPage extends PageController {
	public TrafficPage(FragmentActivity ndr) {
		super(ndr);
	}

	@Override
	public Object onInstantiateItem(ViewGroup container, View baseView, int page,
			int positionInViewPager) {
		// The station is used only for the tablet info fragment. The traffic fragment is created
		// with no arguments, so nothing page-specific is passed to it.
		Station currStation = App.stations.get(page);

		TrafficFragment trafficFragment = TrafficFragment.newInstance();
		trafficFragment.setMainFragment(true);

		if (App.isTablet) {
			StationInfoFragment infoFragment = StationInfoFragment.newInstance(currStation.getId(), this, baseView);
			addFragmentToAlpha((ViewGroup) baseView, page, positionInViewPager, infoFragment);
			addFragmentToBeta((ViewGroup) baseView, page, positionInViewPager, trafficFragment);
		} else {
			addFragmentToAlpha((ViewGroup) baseView, page, positionInViewPager, trafficFragment);
			beta.setVisibility(View.GONE);
		}

		((ViewPager) container).addView(baseView);

		return baseView;
	}
}
