/*
 * Base activity that records itself as the current activity in App, creates a UiQuery helper, logs
 * each lifecycle step and manages the AndroidQuery caches. On low memory it clears the bitmap
 * cache, and on destroy it starts an asynchronous trim of the file cache.
 */
package com.veldatro.android.tools;

import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;

import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.util.AQUtility;

public class NousFragmentActivity extends FragmentActivity {
	public UiQuery ui;
	
	@Override
	public void onLowMemory() {
		BitmapAjaxCallback.clearCache();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Set in both onCreate and onStart, so the static reference points at the activity started
		// most recently, including one the user returns to.
		com.veldatro.android.ndr.App.activity = this;
		android.util.Log.v(this.toString(), "create");
		
		ui = new UiQuery(this);
	}
	
	@Override
	protected void onDestroy() {
		android.util.Log.v(this.toString(), "destroy");
		
		// Trim the AndroidQuery file cache once it grows past the trigger size
		AQUtility.cleanCacheAsync(this, 5000000, 2000000);
		
		super.onDestroy();
	}
	
	@Override
	protected void onStart() {
		com.veldatro.android.ndr.App.activity = this;
		
		super.onStart();
		android.util.Log.v(this.toString(), "start");
	}

	@Override
	protected void onStop() {
		android.util.Log.v(this.toString(), "stop");
		super.onStop();
	}
	
	@Override
	protected void onResume() {
		android.util.Log.v(this.toString(), "resume");
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		android.util.Log.v(this.toString(), "pause");
		super.onPause();
	}
	
	@Override
	public void finish() {
		super.finish();
	}
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		Window window = getWindow();
		// Requests a 32-bit RGBA surface for the window.
		window.setFormat(PixelFormat.RGBA_8888);
	}
}
