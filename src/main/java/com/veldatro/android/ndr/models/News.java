/*
 * Holds the list of news headlines read from the server's JSON.
 */
package com.veldatro.android.ndr.models;

import java.util.List;

public class News {
	public List<NewsInfo> newsInfos;

	public List<NewsInfo> getNewsInfos() {
		return newsInfos;
	}
}
