/*
 * Describes one playlist entry with a start time and a length, and says whether it is playing now
 * or lies ahead, using the API's parse timezone.
 */
package com.veldatro.android.ndr.models;

import com.veldatro.android.ndr.api.API;
import com.veldatro.android.tools.CacheExpiration;

import hirondelle.date4j.DateTime;

@CacheExpiration(value = -1)
public final class Track {
	public String state;
	public String title;
	public String artist;
	public String album;
	public String composers;
	public DateTime time;
	public long length;
	public String image;

	/**
	 * A field is compared only when both sides hold a non-null value, so a null on either side
	 * counts as a match. Artist, time, length and image are never compared.
	 */
	@Override
	public boolean equals(Object o) {
		boolean ok = true;
		if ((o != null) && (o instanceof Track)) {
			Track track = (Track) o;
			if ((this.state != null) && (track.state != null))
				ok &= this.state.equals(track.state);
			if ((this.title != null) && (track.title != null)) {
				ok &= this.title.equals(track.title);
			}
			if ((this.album != null) && (track.album != null)) {
				ok &= this.album.equals(track.album);
			}
			if ((this.composers != null) && (track.composers != null)) {
				ok &= this.composers.equals(track.composers);
			}
			return ok;
		} else {
			return false;
		}

	}

	/**
	 * True from the start time up to, but not including, start plus length/1000 seconds. For
	 * example, a length of 185000 gives a 185-second window.
	 */
	public boolean isNow() {
		DateTime now = DateTime.now(API.parseTimezone);
		return (now.gteq(time)) && (now.lt(time.plus(0, 0, 0, 0, 0, (int) length / 1000, 0, DateTime.DayOverflow.Spillover)));
	}

	public boolean isFuture() {
		DateTime now = DateTime.now(API.parseTimezone);
		return now.lt(time);
	}
}
