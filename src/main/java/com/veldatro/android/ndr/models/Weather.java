package com.veldatro.android.ndr.models;

import java.util.List;

/**
 * The forecast for one place, one WeatherInfo a day from today on; none for an unknown place.
 */
public class Weather {
	public AddressDetails addressDetails;
	/**
	 * The first entry is today's forecast. The list is empty for a place the server doesn't know.
	 */
	public List<WeatherInfo> weatherInfos;

	public static class AddressDetails {
		public String city;

		public String getCity() {
			return city;
		}
	}

	public AddressDetails getAddressDetails() {
		return addressDetails;
	}

	public List<WeatherInfo> getWeatherInfos() {
		return weatherInfos;
	}
}
