/*
 * Stand-in for the swipey tabs library of com.astuetz.viewpager.extensions, which no registry
 * serves: only what EndlessSwipeyTabsView and NDRTabsAdapter call, written from their use.
 */
package com.astuetz.viewpager.extensions;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Button;

/** A tab button whose text goes from grey to white as it nears the centre. */
public class SwipeyTabButton extends Button implements SwipeyTab {
	public SwipeyTabButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setHighlightPercentage(int percentage) {
		int grey = 0x99 + (0xff - 0x99) * percentage / 100;
		setTextColor(Color.rgb(grey, grey, grey));
	}
}
