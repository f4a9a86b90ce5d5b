/*
 * Themed dialog attached to the app's current activity, with an optional title and left icon.
 * Window features are requested in the constructor, before any content exists. Every
 * `setContentView` overload then rebuilds `ui` over the new view tree and applies the icon.
 */
package com.veldatro.android.tools;

import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.veldatro.android.ndr.R;

public class Dialog extends android.app.Dialog {

	protected UiQuery ui;
	
	private int iconResID;
	
	public Dialog(String title, int iconResID) {
		super(App.activity, R.style.Theme_Dialog);

		if (title != null) {
			setTitle(title);
		} else {
			// Without a title the title bar is removed; this request has to come before content is
			// set.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		
		this.iconResID = iconResID;
		// An icon ID of 0 means no icon, and all three `setContentView` overloads rely on that
		// same test.
		if (iconResID != 0) {
			requestWindowFeature(Window.FEATURE_LEFT_ICON); 
		}
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// `ui` stays null until a content view is set, so subclasses must set content before using
		// it.
		ui = new UiQuery(getWindow().getDecorView().getRootView());
		
		if (iconResID != 0) {
			// The drawable is applied after the content, for the left-icon feature requested in
			// the constructor.
			setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, iconResID); 
		}
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		ui = new UiQuery(view.getRootView());
		
		if (iconResID != 0) {
			setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, iconResID); 
		}
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		ui = new UiQuery(view.getRootView());
		
		if (iconResID != 0) {
			setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, iconResID); 
		}
	}

}
