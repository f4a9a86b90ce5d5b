package com.veldatro.android.ndr.models;

/**
 * A headline with its text, without markup.
 */
public class NewsInfo {
	public String title;
	public String plainText;

	public String getTitle() {
		return title;
	}

	public String getPlainText() {
		return plainText;
	}
}
