/*
 * Builds one pager page of station news. The news fragment, marked as the main fragment, goes to
 * beta beside the station info fragment on tablets, or to alpha with beta hidden on phones.
 */
package com.veldatro.android.ndr.pages;

import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.veldatro.android.ndr.App;
import com.veldatro.android.ndr.PageController;
import com.veldatro.android.ndr.fragments.NewsFragment;
import com.veldatro.android.ndr.fragments.StationInfoFragment;
import com.veldatro.android.ndr.models.Station;

/** News page. */
public class NewsPage extends PageController {

	public NewsPage(FragmentActivity ndr) {
		super(ndr);
	}

	@Override
	public Object onInstantiateItem(ViewGroup container, View baseView, int page,
			int positionInViewPager) {
		// The page number is the index into App.stations.
		Station currStation = App.stations.get(page);

		NewsFragment newsFragment = NewsFragment.newInstance(currStation.getId(), this, baseView);
		// The flag is set before the fragment is placed, so it is already marked when it is added
		// to either area.
		newsFragment.setMainFragment(true);

		if (App.isTablet) {
			StationInfoFragment infoFragment = StationInfoFragment
					.newInstance(currStation.getId(), this, baseView);
			addFragmentToAlpha((ViewGroup) baseView, page, positionInViewPager, infoFragment);
			addFragmentToBeta((ViewGroup) baseView, page, positionInViewPager, newsFragment);
		} else {
			addFragmentToAlpha((ViewGroup) baseView, page, positionInViewPager, newsFragment);
			beta.setVisibility(View.GONE);
		}

		((ViewPager) container).addView(baseView);

		// The same base view that was just added to the pager is returned as this page's object.
		return baseView;
	}
}
