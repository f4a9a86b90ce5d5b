package com.veldatro.android.tools;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * Base of the app's Application: the process-wide handles that tools reach without a context.
 * Set by the subclass when the application is created; activity by NousFragmentActivity.
 */
public abstract class App extends Application {
	/**
	 * All four handles are null until the subclass's onCreate sets them. activity is null until
	 * NousFragmentActivity sets it.
	 */
	public static App instance;
	public static Context context;
	public static ApplicationInfo applicationInfo;
	public static Activity activity;
}
