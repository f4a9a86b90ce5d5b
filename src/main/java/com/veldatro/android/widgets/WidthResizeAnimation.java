package com.veldatro.android.widgets;

import android.view.View;

/**
 * Animates a view's layout width from its current width to a target, or by an amount when
 * relative.
 */
public class WidthResizeAnimation extends HeightResizeAnimation {
	public WidthResizeAnimation(View view, int width, boolean relative) {
		// The true flag makes the parent read and set the layout width instead of the height.
		super(view, width, relative, true);
	}
}
