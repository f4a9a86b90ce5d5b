package com.veldatro.android.ndr.models;

import com.veldatro.android.ndr.api.API;

import hirondelle.date4j.DateTime;

/**
 * One episode; link is the address of its audio.
 */
public class PodcastItem {
	public String title;
	public String description;
	public String link;
	public DateTime publishDate;

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getLink() {
		return link;
	}

	/** Like "12.03.2024", or empty without a date. */
	public String getFormattedPublishDate() {
		// DD and MM are two-digit fields, so 5 March 2024 gives "05.03.2024".
		return publishDate == null ? "" : publishDate.format("DD.MM.YYYY", API.displayLocale);
	}
}
