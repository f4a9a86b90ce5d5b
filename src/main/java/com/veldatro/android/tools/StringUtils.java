/*
 * Treats null, empty or whitespace-only text as missing, and picks the first argument that is not.
 */
package com.veldatro.android.tools;

public abstract class StringUtils {
	public static String oneOf(String... strings) {
		for(String string : strings) {
			if(!isNullOrEmpty(string))
				return string;
		}
		
		return null;
	}
	
	public static boolean isNullOrEmpty(CharSequence string) {
		if(string == null || string.toString().trim().length() == 0) {
			return true;
		} else {
			return false;
		}
	}
}
