/*
 * Finds one device location from the GPS and network providers and hands it to a LocationResult
 * callback. getLocation checks which providers are enabled, registers a listener for each and
 * starts a timer. The first fix from either listener cancels the timer, unregisters both listeners
 * and is reported. If the timer fires first, GetLastLocation unregisters both listeners and
 * reports the newer last known location, or null if there is none. The provider flags, timer and
 * callback are shared fields that a new call to getLocation replaces.
 */
package com.veldatro.android.tools;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.Timer;
import java.util.TimerTask;

public class NousLocation implements LogSource {

	Timer location_timer;
	LocationManager locationManager;
	LocationResult locationResult;
	boolean gps_enabled = false;
	boolean network_enabled = false;
	/**
	 * Milliseconds to wait for a live fix before falling back to last known locations.
	 */
	int TIMEOUT = 20000;
	
	/**
	 * Returns false without ever calling the callback when neither provider is enabled; otherwise
	 * it returns true and the result arrives later through the callback.
	 */
	public boolean getLocation(Context context, LocationResult result) {
		// The LocationResult callback passes the found location back to the caller.
		locationResult = result;
		// The manager is fetched once and reused on later calls.
		if (locationManager == null)
			locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		//exceptions will be thrown if provider is not permitted.
		try {
			gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception ignored) {}
		try {
			network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception ignored) {}

		// don't start listeners if no provider is enabled
		if (!gps_enabled && !network_enabled) {
			return false;
		} else {
			if (gps_enabled) {
				// A minimum time and distance of 0 ask for updates as often as the provider gives
				// them; the listener removes them after the first one.
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListenerGps);
			}
			if (network_enabled) {
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListenerNetwork);
			}
			location_timer = new Timer();
			location_timer.schedule(new GetLastLocation(), TIMEOUT);
		}
		
		return true;
	}

	LocationListener locationListenerGps = new LocationListener() {
		public void onLocationChanged(Location location) {
			// Cancelling first keeps a pending timeout from reporting a second location after this
			// fix.
			location_timer.cancel();
			locationResult.gotLocation(location);
			locationManager.removeUpdates(this);
			locationManager.removeUpdates(locationListenerNetwork);
		}
		
		public void onProviderDisabled(String provider) {}
		public void onProviderEnabled(String provider) {}
		public void onStatusChanged(String provider, int status, Bundle extras) {}
	};

	LocationListener locationListenerNetwork = new LocationListener() {
		public void onLocationChanged(Location location) {
			location_timer.cancel();
			locationResult.gotLocation(location);
			locationManager.removeUpdates(this);
			locationManager.removeUpdates(locationListenerGps);
		}

		public void onProviderDisabled(String provider) {}
		public void onProviderEnabled(String provider) {}
		public void onStatusChanged(String provider, int status, Bundle extras) {}
	};

	class GetLastLocation extends TimerTask implements LogSource {
		@Override
		public void run() {
			location_timer.cancel();
			locationManager.removeUpdates(locationListenerGps);
			locationManager.removeUpdates(locationListenerNetwork);

			// Only the providers that were enabled at request time are queried.
			Location net_loc = null, gps_loc = null;
			if (gps_enabled)
				gps_loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (network_enabled)
				net_loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

			//if there are both values use the latest one
			if (gps_loc != null && net_loc != null) {
				// When GPS has the later timestamp it wins; with equal times the network location
				// is reported.
				if (gps_loc.getTime() > net_loc.getTime())
					locationResult.gotLocation(gps_loc);
				else
					locationResult.gotLocation(net_loc);
					
				return;
			} else if (gps_loc != null) {
				locationResult.gotLocation(gps_loc);
				return;
			} else if (net_loc != null) {
				locationResult.gotLocation(net_loc);
				return;
			} else {
				// null tells the caller that no location was found.
				locationResult.gotLocation(null);
			}
		}

		@Override
		public String getLogSourceName() {
			return "NousLocation";
		}
	}

	public static abstract class LocationResult implements LogSource {
		public abstract void gotLocation(Location location);
		
		@Override
		public String getLogSourceName() {
			return "NousLocation";
		}
	}
	
	@Override
	public String getLogSourceName() {
		return getClass().getSimpleName();
	}
}
