/*
 * Reads the size class from the configuration's screenLayout bits. Sizes from large upward count
 * as a tablet; anything smaller, including an undefined size, counts as a phone.
 */
package com.veldatro.android.tools;

import android.content.Context;
import android.content.res.Configuration;

public final class Utils {
	public enum DeviceType { PHONE, TABLET }

	private Utils() {
	}

	/** A large or extra large screen is a tablet. */
	public static DeviceType getDeviceType(Context context) {
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE ? DeviceType.TABLET : DeviceType.PHONE;
	}
}
