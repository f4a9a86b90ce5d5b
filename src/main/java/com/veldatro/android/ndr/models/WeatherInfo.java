package com.veldatro.android.ndr.models;

/**
 * One day's forecast: temperatures in degrees Celsius, the chance of rain in percent, and the
 * address of its icon.
 */
public class WeatherInfo {
	/**
	 * Temperatures may be fractional, e.g. 12.5.
	 */
	public double minTemperature;
	public double maxTemperature;
	/**
	 * The value is a percentage, from 0 to 100.
	 */
	public int precipitationProb;
	public String icon;

	public double getMinTemperature() {
		return minTemperature;
	}

	public double getMaxTemperature() {
		return maxTemperature;
	}

	public int getPrecipitationProb() {
		return precipitationProb;
	}

	public String getIcon() {
		return icon;
	}
}
