package com.veldatro.android.widgets;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animates a view's layout height from its current height to a target, or by an amount when
 * relative. WidthResizeAnimation does the same with the width.
 */
public class HeightResizeAnimation extends Animation {
	private final View view;
	private final boolean width;
	private final int start;
	private final int target;

	public HeightResizeAnimation(View view, int height, boolean relative) {
		this(view, height, relative, false);
	}

	protected HeightResizeAnimation(View view, int size, boolean relative, boolean width) {
		this.view = view;
		this.width = width;
		ViewGroup.LayoutParams params = view.getLayoutParams();
		// The start is the layout param read at construction, not the measured size.
		this.start = width ? params.width : params.height;
		// Relative: a start of 100 with a size of -40 targets 60.
		this.target = relative ? start + size : size;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// Linear from start to target: from 100 to 60 at interpolatedTime 0.5 gives 80.
		int size = (int) (start + (target - start) * interpolatedTime);
		if (width) {
			view.getLayoutParams().width = size;
		} else {
			view.getLayoutParams().height = size;
		}
		view.requestLayout();
	}

	@Override
	public boolean willChangeBounds() {
		// Tells the animation system that the view's bounds change while it runs.
		return true;
	}
}
