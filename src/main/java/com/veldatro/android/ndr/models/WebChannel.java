/*
 * Holds one web channel as the server's JSON maps it, with a getter for each field; its station is
 * a string key, not an int station id.
 */
package com.veldatro.android.ndr.models;

/**
 * A station's web-only channel; favorites know it by its station key.
 */
public class WebChannel {
	public int id;
	public String station;
	public String name;
	public String description;
	public String type;
	public String image;
	public String streamURL;

	public int getId() {
		return id;
	}

	public String getStation() {
		return station;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getType() {
		return type;
	}

	public String getImage() {
		return image;
	}

	public String getStreamURL() {
		return streamURL;
	}
}
