/*
 * Builds the contact page for one station inside the pager. On tablets the station info fragment
 * fills the alpha area and the contact fragment the beta area; on phones the contact fragment
 * takes alpha and beta is hidden. The finished base view is then added to the ViewPager and
 * returned as the page object.
 */
package com.veldatro.android.ndr.pages;

import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.veldatro.android.ndr.App;
import com.veldatro.android.ndr.PageController;
import com.veldatro.android.ndr.fragments.ContactFragment;
import com.veldatro.android.ndr.fragments.StationInfoFragment;
import com.veldatro.android.ndr.models.Station;

public class ContactPage extends PageController {

	public ContactPage(FragmentActivity ndr) {
		super(ndr);
	}

	@Override
	public Object onInstantiateItem(ViewGroup container, View baseView, int page, int positionInViewPager) {
		// The page number is the index into App.stations.
		Station currStation = App.stations.get(page);

		ContactFragment contactFragment = ContactFragment.newInstance(currStation.getId(), this, baseView);

		if (App.isTablet) {
			StationInfoFragment infoFragment = StationInfoFragment.newInstance(currStation.getId(), this, baseView);
			addFragmentToAlpha((ViewGroup) baseView, page, positionInViewPager, infoFragment);
			addFragmentToBeta((ViewGroup) baseView, page, positionInViewPager, contactFragment);
		} else {
			addFragmentToAlpha((ViewGroup) baseView, page, positionInViewPager, contactFragment);
			beta.setVisibility(View.GONE);
		}

		// A view can have only one parent, so addView would throw if the base view were still
		// attached elsewhere. Detaching it first lets it be added again.
		if (baseView.getParent() != null) {
			ViewGroup group = ((ViewGroup) baseView.getParent());
			group.removeView(baseView);
		}
		((ViewPager) container).addView(baseView);

		return baseView;
	}
}
