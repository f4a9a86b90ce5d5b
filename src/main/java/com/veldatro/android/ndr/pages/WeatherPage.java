/*
 * Builds one pager page of weather for a station. The weather fragment goes in beta beside the
 * station info fragment on tablets, or in alpha with beta hidden on phones; the base view is then
 * added to the pager and returned.
 */
package com.veldatro.android.ndr.pages;

import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.veldatro.android.ndr.App;
import com.veldatro.android.ndr.PageController;
import com.veldatro.android.ndr.fragments.StationInfoFragment;
import com.veldatro.android.ndr.fragments.WeatherFragment;
import com.veldatro.android.ndr.models.Station;

/** Weather page. */
public class WeatherPage extends PageController {
	public WeatherPage(FragmentActivity ndr) {
		super(ndr);
	}

	@Override
	public Object onInstantiateItem(ViewGroup container, View baseView, int page,
			int positionInViewPager) {
		Station currStation = App.stations.get(page);

		// The fragment receives this page's station id. Unlike the news, traffic and on-demand
		// fragments, it is not flagged with setMainFragment.
		WeatherFragment weatherFragment = WeatherFragment.newInstance(currStation.getId(), this, baseView);

		if (App.isTablet) {
			StationInfoFragment infoFragment = StationInfoFragment.newInstance(currStation.getId(), this, baseView);
			addFragmentToAlpha((ViewGroup) baseView, page, positionInViewPager, infoFragment);
			addFragmentToBeta((ViewGroup) baseView, page, positionInViewPager, weatherFragment);
		} else {
			addFragmentToAlpha((ViewGroup) baseView, page, positionInViewPager, weatherFragment);
			beta.setVisibility(View.GONE);
		}

		((ViewPager) container).addView(baseView);

		return baseView;
	}
}
