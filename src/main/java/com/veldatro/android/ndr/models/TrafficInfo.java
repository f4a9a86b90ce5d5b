package com.veldatro.android.ndr.models;

/**
 * One traffic report; type is STAU, BAUSTELLE, GEFAHR or another kind.
 */
public class TrafficInfo {
	/**
	 * This is the field Traffic.getTrafficInfos(String) filters by, ignoring case.
	 */
	public String category;
	public String type;
	public String text;

	public String getType() {
		return type;
	}

	public String getText() {
		return text;
	}
}
