/*
 * Plain holder for three integers, view, position and stationIndex, set together by the second
 * constructor or left zero.
 */
package com.veldatro.android.ndr.models;

public class PageStackItem {
	public int view, position, stationIndex;

	public PageStackItem() {
	}

	public PageStackItem(int view, int position, int stationIndex) {
		this.view = view;
		this.position = position;
		this.stationIndex = stationIndex;

	}
}
