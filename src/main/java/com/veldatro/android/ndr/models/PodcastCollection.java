package com.veldatro.android.ndr.models;

import java.util.List;

/**
 * A station's podcasts, without their items.
 */
public class PodcastCollection {
	/**
	 * API.getPodcast loads a podcast's items.
	 */
	public List<Podcast> podcasts;

	public List<Podcast> getPodcasts() {
		return podcasts;
	}
}
