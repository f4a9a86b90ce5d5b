/*
 * Stand-in for the swipey tabs library of com.astuetz.viewpager.extensions, which no registry
 * serves: only what EndlessSwipeyTabsView and NDRTabsAdapter call, written from their use.
 */
package com.astuetz.viewpager.extensions;

/** A tab that shows how near it is to the centre, 0 to 100 percent. */
public interface SwipeyTab {
	void setHighlightPercentage(int percentage);
}
