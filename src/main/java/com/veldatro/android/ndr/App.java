/*
 * Sets up the process-wide state when the application is created. This covers the preferences, the
 * content API client at the configured base address, the favorites, the device type, the animation
 * time and the station list, which is built from four parallel resource arrays. Other classes read
 * these static fields directly, and Android runs onCreate before any activity starts.
 */
package com.veldatro.android.ndr;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.location.Location;
import android.preference.PreferenceManager;

import com.veldatro.android.ndr.api.API;
import com.veldatro.android.ndr.models.Favorites;
import com.veldatro.android.ndr.models.Station;
import com.veldatro.android.tools.Cache;
import com.veldatro.android.tools.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The radio app's Application: its stations, from the resources, the content API, the favorites,
 * the preferences and the state that views share.
 */
public class App extends com.veldatro.android.tools.App {
	/**
	 * Returns true when it consumed the back press, and NDR.onBackPressed then skips the default
	 * handling; NDR clears it whenever the view changes.
	 */
	public interface OnBackListener {
		boolean onBackButtonPressed();
	}

	/** The notification of what is playing. */
	public static final int NOTIFICATION_ID = 1;

	/**
	 * This stays 0 until onCreate has built the station list.
	 */
	public static int NUM_STATIONS;
	public static List<Station> stations;
	public static API api;
	public static Favorites favorites;
	public static SharedPreferences preferences;
	public static boolean isTablet;
	public static int animDuration;
	public static Location currentLocation;
	public static OnBackListener backListener;
	public static boolean wasStartedInterally;
	public static int lastSelectedStationInfoTab;

	@Override
	public void onCreate() {
		super.onCreate();
		// These are the inherited tools.App handles, set here so that tools can reach the
		// application without a context.
		instance = this;
		context = this;
		applicationInfo = getApplicationInfo();
		Cache.init();
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// The content server's address: a setting, by default the stand-in on this machine.
		api = new API(preferences.getString("api_base_url", getString(R.string.api_base_url)));
		favorites = Favorites.loadFromStorage();
		isTablet = Utils.getDeviceType(this) == Utils.DeviceType.TABLET;
		animDuration = getResources().getInteger(android.R.integer.config_mediumAnimTime);

		// Index i of each array describes the same station, and the loop runs over names.length,
		// so the other arrays need at least as many entries; a color entry that isn't a color
		// gives 0.
		String[] names = getResources().getStringArray(R.array.station_names);
		int[] ids = getResources().getIntArray(R.array.station_ids);
		TypedArray colors = getResources().obtainTypedArray(R.array.station_colors);
		TypedArray logos = getResources().obtainTypedArray(R.array.station_logos);
		stations = new ArrayList<Station>();
		for (int i = 0; i < names.length; i++) {
			Station station = new Station(ids[i]);
			station.setName(names[i]);
			station.setMainColor(colors.getColor(i, 0));
			station.setHeaderLogo(logos.getDrawable(i));
			stations.add(station);
		}
		// The drawables and colors have already been copied out, so the typed arrays can be
		// returned.
		logos.recycle();
		colors.recycle();
		NUM_STATIONS = stations.size();
	}

	/** The station with the id, or null. */
	public static Station getStationById(int id) {
		// This is a linear scan in resource order, so with duplicate ids the first station wins;
		// on null, NDR falls back to the first station and asks for a default.
		for (Station station : stations) {
			if (station.getId() == id) {
				return station;
			}
		}
		return null;
	}

	public static void hideNotification() {
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
	}
}
