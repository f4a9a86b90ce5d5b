/*
 * Declares a single method that supplies a name for a log source.
 */
package com.veldatro.android.tools;

public interface LogSource {

	String getLogSourceName();
	
}
