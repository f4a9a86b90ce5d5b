/*
 * Adjusts an ImageView's layout height so height over width matches the drawable's aspect ratio
 * whenever a drawable with a positive intrinsic width is set. scaleLike can also be called
 * directly with any aspect ratio.
 */
package com.veldatro.android.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class ScalingImageView extends ImageView {

	public ScalingImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ScalingImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScalingImageView(Context context) {
		super(context);
	}
	
	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		
		if (drawable != null && drawable.getIntrinsicWidth() >= 1) {
			scaleLike(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		}
	}

	public void scaleLike(int aspectWidth, int aspectHeight){
	
		requestLayout();
		
		// If the view has not been measured yet, it measures now using its current size as an
		// UNSPECIFIED hint, so a width is available.
		if(this.getMeasuredWidth() < 1) {
		    this.measure(
		    		MeasureSpec.makeMeasureSpec( this.getWidth(), MeasureSpec.UNSPECIFIED ), 
		    		MeasureSpec.makeMeasureSpec( this.getHeight(), MeasureSpec.UNSPECIFIED ) );
		}
		
		ViewGroup.LayoutParams params = this.getLayoutParams();
		if(params != null) {
		    // For example, a 400 by 300 aspect with a measured width of 800 gives a height of 600;
		    // a measured width of 0 gives 0.
		    float h = (float) aspectHeight / aspectWidth * this.getMeasuredWidth();
		    params.height = (int) h;
		    this.setLayoutParams(params);
		}
	}
}
