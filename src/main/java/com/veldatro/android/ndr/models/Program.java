/*
 * Holds one guide entry with its texts, preview image and start and end times.
 */
package com.veldatro.android.ndr.models;

import com.veldatro.android.ndr.api.API;

import hirondelle.date4j.DateTime;

/**
 * One programme of the guide, running from start until end.
 */
public class Program {
	public String title;
	public String subTitle;
	public String longDescription;
	public String previewImageUrl;
	public DateTime start;
	public DateTime end;
	/** Set by EPG.getCurrentProgramPosition. */
	public boolean isCurrentProgram;

	public String getTitle() {
		return title;
	}

	public String getSubTitle() {
		return subTitle;
	}

	public String getLongDescription() {
		return longDescription;
	}

	public String getPreviewImageUrl() {
		return previewImageUrl;
	}

	/** Like "14:05". */
	public String getFormattedStart() {
		// The date4j token hh is the 24-hour hour, so a start at 2:05 pm gives "14:05"; a null
		// start throws NullPointerException.
		return start.format("hh:mm", API.displayLocale);
	}
}
