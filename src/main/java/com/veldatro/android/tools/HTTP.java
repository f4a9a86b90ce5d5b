/*
 * Fetches a URL's whole response body as bytes. The request method is the enum constant's name
 * upper-cased, and connecting and reading each get the same 15-second limit. The input stream is
 * closed after reading, and the connection is disconnected whether reading returns or throws.
 */
package com.veldatro.android.tools;

import com.androidquery.util.AQUtility;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP requests. A 404 or 410 answer throws java.io.FileNotFoundException, any other
 * failure an IOException.
 */
public final class HTTP {
	public enum Method { Get }

	private static final int TIMEOUT = 15000;

	private HTTP() {
	}

	public static byte[] getByteArray(URL url, Method method) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			connection.setRequestMethod(method.name().toUpperCase());
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			try (InputStream in = connection.getInputStream()) {
				return AQUtility.toBytes(in);
			}
		} finally {
			connection.disconnect();
		}
	}
}
