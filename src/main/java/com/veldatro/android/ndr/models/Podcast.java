/*
 * Holds one podcast as the server's JSON maps it: its id, texts, image address and one page of
 * items. A caller can replace that list with setPodcastItems.
 */
package com.veldatro.android.ndr.models;

import java.util.List;

/**
 * A podcast with one page of its items, newest first.
 */
public class Podcast {
	public int id;
	public String title;
	public String description;
	public String image;
	public List<PodcastItem> podcastItems;

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getImage() {
		return image;
	}

	public List<PodcastItem> getPodcastItems() {
		return podcastItems;
	}

	public void setPodcastItems(List<PodcastItem> podcastItems) {
		this.podcastItems = podcastItems;
	}
}
