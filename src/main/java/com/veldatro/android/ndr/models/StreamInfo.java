package com.veldatro.android.ndr.models;

/**
 * One address of a live stream; the type names its format, such as "shout".
 */
public class StreamInfo {
	public String type;
	public String url;

	public String getType() {
		return type;
	}

	public String getUrl() {
		return url;
	}
}
