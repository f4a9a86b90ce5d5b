/*
 * Builds one pager page of on-demand content per station, optionally opening a given item
 * directly. The second constructor records a target station, a content type and a content id. When
 * that station's page is instantiated, its fragment is created with that content and the target is
 * cleared; every other page gets the plain fragment. Placement follows the tablet and phone split
 * of alpha and beta.
 */
package com.veldatro.android.ndr.pages;

import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.veldatro.android.ndr.App;
import com.veldatro.android.ndr.PageController;
import com.veldatro.android.ndr.Player;
import com.veldatro.android.ndr.fragments.OnDemandFragment;
import com.veldatro.android.ndr.fragments.StationInfoFragment;
import com.veldatro.android.ndr.models.Station;

/** OnDemand page. */
public class OnDemandPage extends PageController {

	/** Type of the content to open initially. */
	private Player.Type playerContentType = Player.Type.NONE;

	/**
	 * Id of the content to open at first; it stays -1 unless the content constructor sets it.
	 */
	private int contentId = -1;

	/** Station whose page opens the given content; reset to -1 once used. */
	public int statioinIDforView = -1;

	public OnDemandPage(FragmentActivity ndr) {
		super(ndr);
	}

	/**
	 * Constructor opening the given content on the page of the given station.
	 */
	public OnDemandPage(FragmentActivity ndrActivity, int stationID, Player.Type contentType, int contentID) {
		super(ndrActivity);
		this.playerContentType = contentType;
		this.contentId = contentID;
		this.statioinIDforView = stationID;
	}

	@Override
	public Object onInstantiateItem(ViewGroup container, View baseView, int page,
			int positionInViewPager) {
		Station currStation = App.stations.get(page);
		OnDemandFragment onDemandFragment;

		// Only the page whose station id matches the stored target gets the preset content.
		// Clearing the target afterwards means that re-creating the same page later shows the
		// default view.
		if (statioinIDforView == currStation.getId()) {
			onDemandFragment = OnDemandFragment.newInstance(currStation.getId(), this, baseView, playerContentType,
					contentId);
			this.statioinIDforView = -1;
		} else {
			onDemandFragment = OnDemandFragment.newInstance(currStation.getId(), this, baseView);
		}

		onDemandFragment.setMainFragment(true);

		if (App.isTablet) {
			StationInfoFragment infoFragment = StationInfoFragment.newInstance(currStation.getId(), this, baseView);
			addFragmentToAlpha((ViewGroup) baseView, page, positionInViewPager, infoFragment);
			addFragmentToBeta((ViewGroup) baseView, page, positionInViewPager, onDemandFragment);
		} else {
			addFragmentToAlpha((ViewGroup) baseView, page, positionInViewPager, onDemandFragment);
			beta.setVisibility(View.GONE);
		}

		((ViewPager) container).addView(baseView);

		return baseView;
	}
}
