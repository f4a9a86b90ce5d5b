package com.veldatro.android.tools;

/**
 * Where caught failures that the caller can't act on go: they are logged and the app goes on.
 */
public final class Exceptions {
	private Exceptions() {
	}

	/**
	 * This never rethrows, so the caller goes on after the failure.
	 */
	public static void handle(Throwable e) {
		Log.exception(e);
	}
}
