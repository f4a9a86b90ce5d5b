/*
 * Stand-in for the swipey tabs library of com.astuetz.viewpager.extensions, which no registry
 * serves: only what EndlessSwipeyTabsView and NDRTabsAdapter call, written from their use.
 */
package com.astuetz.viewpager.extensions;

import android.view.View;

/** Makes the tab view for a pager position. */
public interface TabsAdapter {
	View getView(int position);
}
