package com.veldatro.android.tools;

/**
 * Logging through android.util.Log, tagged with the source's name: a LogSource names itself, a
 * String is the name, any other object gives its class's simple name. A message is a format with
 * its arguments.
 */
public final class Log {
	/**
	 * Shared by startTimer and stopTimer, so only one timing at a time can use this pair.
	 */
	private static long timer;

	private Log() {
	}

	public static void debug(Object source, String method, Object... message) {
		write(android.util.Log.DEBUG, source, method, null, message);
	}

	public static void verbose(Object source, String method, Object... message) {
		write(android.util.Log.VERBOSE, source, method, null, message);
	}

	public static void error(Object source, String method, Object... message) {
		write(android.util.Log.ERROR, source, method, null, message);
	}

	public static void exception(Throwable e) {
		// With no caller given, the exception's class names the log source and its message is the
		// text.
		exception(e.getClass().getSimpleName(), "exception", e, "%s", e.getMessage());
	}

	public static void exception(Object source, String method, Throwable e, Object... message) {
		write(android.util.Log.ERROR, source, method, e, message);
	}

	public static void startTimer() {
		timer = startTimerSafe();
	}

	public static void stopTimer(Object source, String method, Object... message) {
		stopTimerSafe(timer, source, method, message);
	}

	/** Unlike startTimer, the start is the caller's, so nested or concurrent timings don't mix. */
	public static long startTimerSafe() {
		return System.currentTimeMillis();
	}

	public static void stopTimerSafe(long start, Object source, String method, Object... message) {
		// The elapsed time goes after the method name, e.g. "load (120 ms)".
		write(android.util.Log.DEBUG, source, method + " (" + (System.currentTimeMillis() - start) + " ms)", null, message);
	}

	private static void write(int priority, Object source, String method, Throwable e, Object[] message) {
		String text = method;
		// The first element is the format and the rest its arguments: ("%d rows", 3) gives
		// "method: 3 rows". A single element is written as it is, so a '%' in it is not read as a
		// format.
		if (message.length > 0) {
			Object[] args = new Object[message.length - 1];
			System.arraycopy(message, 1, args, 0, args.length);
			text += ": " + (args.length == 0 ? String.valueOf(message[0]) : String.format(String.valueOf(message[0]), args));
		}
		if (e != null) {
			text += "\n" + android.util.Log.getStackTraceString(e);
		}
		android.util.Log.println(priority, name(source), text);
	}

	private static String name(Object source) {
		if (source instanceof LogSource) {
			return ((LogSource) source).getLogSourceName();
		}
		// source must not be null: getClass on null throws NullPointerException.
		return source instanceof String ? (String) source : source.getClass().getSimpleName();
	}
}
