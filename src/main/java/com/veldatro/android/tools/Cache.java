/*
 * Keeps byte arrays in a two-level cache: a map in memory and files in one cache directory. `init`
 * must run first, because it sets the directory that every file method reads. Entries are keyed by
 * a plain string, by a URL reduced to host plus file part, or by a class's simple name plus a key.
 * `get` checks memory, then the file, and copies file hits into memory. The URL variants download
 * the bytes over HTTP on a miss and store them for next time. `getBitmap` builds on that path and
 * decodes the downloaded bytes, scaling them down by a power of two.
 */
package com.veldatro.android.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.androidquery.util.AQUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class Cache {

    private static final String LOG_SOURCE = "Cache";

    /**
     * Cache directory chosen by `init`; `getFile`, `put` and `clear` all resolve entries against
     * it.
     */
    private static File path;

    /**
     * When false, every lookup and store is skipped and logged; the URL getter still downloads but
     * does not store.
     */
    private static boolean enabled = true;
    /**
     * Maps a key string to its bytes; entries stay until `remove` or `clear`, since expiry is
     * checked only against files.
     */
    private static final LinkedHashMap<String, byte[]> memory = new LinkedHashMap<String, byte[]>();

    public static void init() {
        // Prefers the app's folder on external storage; if it is missing and `mkdirs` fails, the
        // thrown exception sends control to the fallback below.
        path = new File(Environment.getExternalStorageDirectory(), "/Android/data/" + App.applicationInfo.packageName + "/cache/");
        try {
            if (!path.isDirectory() && !path.mkdirs()) {
                throw new IOException();
            }
        } catch (Exception e) {
            // Fallback is the app's internal cache directory; the result of `mkdirs` here is not
            // checked.
            path = App.instance.getCacheDir();
            if (!path.isDirectory()) {
                path.mkdirs();
            }
        }

        Log.debug(LOG_SOURCE, "init", path.toString());
        // Hands the same directory to AQuery, so both libraries write their files side by side.
        AQUtility.setCacheDir(path);
    }

    public static void enable() {
        enabled = true;

        Log.debug(LOG_SOURCE, "enabled");
    }

    public static void disable() {
        enabled = false;

        Log.debug(LOG_SOURCE, "disabled");
    }

    public static void clear() {
    	// Memory is emptied even when the directory is missing.
    	memory.clear();

        if (path.isDirectory()) {
            // Deletes only the direct entries; `File.delete` does not remove a subdirectory that
            // still has contents.
            File[] files = path.listFiles();
            if (files != null) {
                for (File f : files) {
                    f.delete();
                }
            }

            Log.debug(LOG_SOURCE, "cleared");
        }
    }

    public static File getPath() {
        return path;
    }

    private static int getExpiration(Class<?> clazz) {
    	CacheExpiration exp = clazz.getAnnotation(CacheExpiration.class);
    	// Unannotated classes get -1, so `isCacheable` is false for them and `isExpired` reports
    	// true.
    	return exp == null ? -1 : exp.value();
    }

    public static boolean isCacheable(Class<?> clazz) {
    	return enabled && getExpiration(clazz) >= 0;
    }

    /**
     * An entry is fresh only if its class has an expiration of 0 or more and its file exists; 0
     * never expires, otherwise the file's age is compared in whole minutes.
     */
    public static boolean isExpired(Class<?> clazz, Object key) {
        // read cache expiration in minutes
    	int exp = getExpiration(clazz);
    	boolean expired = true;
    	
    	if (exp >= 0) {
    		File file = getFile(clazz, key);
    		
    		if (file.isFile()) {
    			if (exp == 0) {
    				// no expiration
    				expired = false;
    			} else {
                    // Integer division truncates. With exp 5, a file 359 000 ms old gives 359 s,
                    // then 5 min, and 5 <= 5 counts as fresh; at 360 000 ms it gives 6 and is
                    // expired.
                    if ((System.currentTimeMillis() - file.lastModified()) / 1000 / 60 <= exp) {
    					expired = false;
    				}
    			}
    		}
    	}

        // if caching is off for the class or the entry doesn't exist ...
        return expired;
    }

    private static String getKey(URL url) {
        // Scheme, port and user info are dropped. Host "h" with file "/a/b.png?x=1" gives
        // "h/a/b.png?x=1", which `generateValidFilename` turns into "h_a_b.png_x=1".
        return url.getHost() + url.getFile();
    }

    private static String getKey(Class<?> clazz, Object key) {
        // Joins the simple name and `key.toString()` with a space: class Foo and key 42 give "Foo
        // 42", stored as the file "Foo_42".
        return String.format("%s %s", clazz.getSimpleName(), key);
    }

    public static File getFile(String key) {
        // All three key forms end here, so one key always maps to the same file name.
        return new File(path, generateValidFilename(key));
    }

    private static File getFile(URL url) {
        return getFile(getKey(url));
    }

    private static File getFile(Class<?> clazz, Object key) {
        return getFile(getKey(clazz, key));
    }

    // memory checking

    public static boolean existsInMemory(String key) {
    	return memory.containsKey(key);
    }

    public static boolean existsInMemory(URL url) {
    	return memory.containsKey(getKey(url));
    }

    public static boolean existsInMemory(Class<?> clazz, Object key) {
    	return memory.containsKey(getKey(clazz, key));
    }

    // file checking

    public static boolean existsInFile(String key) {
    	return getFile(key).isFile();
    }

    public static boolean existsInFile(URL url) {
    	return getFile(url).isFile();
    }

    public static boolean existsInFile(Class<?> clazz, Object key) {
    	return getFile(clazz, key).isFile();
    }

    // getter

    public static byte[] get(String key, boolean useMemory, boolean useCompression) {
        // Looks in memory only when `useMemory` is set, then falls through to the file. The result
        // is null when caching is off, nothing is found or the read fails.
        byte[] response = null;

        if (enabled) {
            if (useMemory) {
                response = memory.get(key);
                if (response != null) {
                    Log.verbose(LOG_SOURCE, "get", "%s ... found in memory storage", key);
                } else {
                    Log.verbose(LOG_SOURCE, "get", "%s ... not found in memory storage", key);
                }
            }

            if (response == null) {
                File file = getFile(key);
                if (file.isFile()) {
                    Log.verbose(LOG_SOURCE, "get", "%s ... found in file storage", key);

                    long timer = Log.startTimerSafe();

                    try {
                        InputStream stream = new FileInputStream(file);
                        try {
                            // Must match the flag used when the entry was written; reading a plain
                            // file through GZIP throws, which is caught below and yields null.
                            if (useCompression) {
                                stream = new GZIPInputStream(stream);
                            }

                            response = AQUtility.toBytes(stream);

                            Log.stopTimerSafe(timer, LOG_SOURCE, "get", "%s ... read from file storage", key);

                            if (useMemory) {
                                // Promotes the file hit so the next lookup with `useMemory` is
                                // served from the map.
                                memory.put(key, response);

                                Log.verbose(LOG_SOURCE, "get", "%s ... memory storage updated from file storage", key);
                            }
                        } finally {
                            stream.close();
                        }
                    } catch (Exception e) {
                        // `response` is assigned only after a complete read, so any failure leaves
                        // it null.
                        Log.exception(LOG_SOURCE, "get", e, "%s ... %s", key, e.getMessage());
                    }
                } else {
                    Log.verbose(LOG_SOURCE, "get", "%s ... not found in file storage", key);
                }
            }
        } else {
            Log.verbose(LOG_SOURCE, "get", "%s ... cache disabled", key);
        }

        return response;
    }

    public static byte[] get(URL url, boolean useMemory, boolean useCompression) {
        byte[] body = null;

        String key = getKey(url);

        // The lookup is skipped when disabled, but the download below still runs.
        if (enabled) {
            body = get(key, useMemory, useCompression);
        } else {
            Log.verbose(LOG_SOURCE, "get", "%s ... cache disabled", key);
        }

        // On a miss the bytes are fetched and, if caching is on, stored under the same key and
        // flags.
        if (body == null) {
            try {
                // if not already in cache load it to be ready for next time
                body = HTTP.getByteArray(url, HTTP.Method.Get);

                if (enabled && body != null) {
                    put(key, body, useMemory, useCompression);
                }
            } catch (Exception e) {
                Log.exception(LOG_SOURCE, "get", e, "%s ... %s", key, e.getMessage());
            	// Makes sure a failed download or store returns null.
            	body = null;
            }
        }

        return body;
    }

    public static Bitmap getBitmap(String url, boolean useMemory, int targetSize) {
        Bitmap bitmap = null;
        byte[] bmp = null;

        try {
            // Bitmaps always go through the uncompressed URL path, downloading on a miss.
            bmp = get(new URL(url), useMemory, false);
        } catch (MalformedURLException e) {
            Log.error(LOG_SOURCE, "getBitmap", "%s ... invalid url!", url);
            return bitmap;
        }

        // A null or zero-length body is logged and yields a null bitmap instead of a decode
        // attempt.
        if (bmp != null && bmp.length != 0) {
            Log.debug(LOG_SOURCE, "getBitmap", "%s ... decoding %d bytes ...", url, bmp.length);

            // Passes a null path so `decodeBitmap` decodes the byte array.
            bitmap = decodeResizedBitmap(null, bmp, targetSize);
        } else {
            Log.error(LOG_SOURCE, "getBitmap", "%s ... empty response!", url);
        }

        return bitmap;
    }

    public static Bitmap getBitmap(String url, boolean useMemory) {
        return getBitmap(url, useMemory, 0);
    }

    private static Bitmap decodeBitmap(String path, byte[] data, BitmapFactory.Options opts) {
        Bitmap bm = null;

        // A path takes precedence over the data; if both are null the result is null.
        if (path != null) {
            bm = BitmapFactory.decodeFile(path, opts);
        } else if (data != null) {
            bm = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
        }

        return bm;
    }

    private static Bitmap decodeResizedBitmap(String path, byte[] data, int targetSize) {
        BitmapFactory.Options bmpOpts = null;

        // A `targetSize` of 0 or less leaves the options null, which decodes at full size.
        if (targetSize > 0) {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // The first pass reads only the dimensions into `bounds` and allocates no pixels.
            bounds.inJustDecodeBounds = true;

            decodeBitmap(path, data, bounds);

            /* Find the correct scale value. It should be the power of 2. */
            bmpOpts = new BitmapFactory.Options();
            // The sample size is derived from the width alone; the height plays no part.
            bmpOpts.inSampleSize = getBitmapSampleSize(bounds.outWidth, targetSize);
        }

        /* Decode to the nearest power of 2 scaling bitmap. */
        Bitmap bm = null;
        try {
            bm = decodeBitmap(path, data, bmpOpts);
        } catch (OutOfMemoryError e) {
            Log.exception(LOG_SOURCE, "decodeResizedBitmap", e, "Out of memory.");
            Exceptions.handle(e);
        }
        
        // Requests a collection right after the decode, once the large buffers have been released.
        System.gc();

        return bm;
    }

    /**
     * Halves the width until it falls below twice the target, at most 10 times, so the scale is
     * between 1 and 1024. With width 1000 and target 100: 1000 → 500 (2), 500 → 250 (4), 250 → 125
     * (8); 125 < 200 stops, giving 8.
     */
    private static int getBitmapSampleSize(int value, int targetSize) {
        int scale = 1;
        
        for (int i = 0; i < 10; i++) {
            if (value < targetSize * 2) {
                break;
            }

            value /= 2;
            scale *= 2;
        }
        
        return scale;
    }

    public static byte[] get(Class<?> clazz, Object key, boolean useMemory, boolean useCompression) {
        return get(getKey(clazz, key), useMemory, useCompression);
    }

    // setter

    public static void put(String key, byte[] body, boolean useMemory, boolean useCompression) {
        // Memory is updated first, so it keeps the body even if the file write then fails.
        if (enabled) {
        	if (useMemory) {
	            memory.put(key, body);

	            Log.verbose(LOG_SOURCE, "put", "%s ... memory storage updated", key);
        	}

        	File file = getFile(key);
            long timer = Log.startTimerSafe();

            try {
                // Recreates the directory in case it was removed after `init`.
                if (!path.isDirectory()) {
                    path.mkdirs();
                }

                // Opening the stream truncates any existing file for this key.
                OutputStream stream = new FileOutputStream(file);
                if (useCompression) {
                    stream = new GZIPOutputStream(stream);
                }

                try {
                    stream.write(body);

                    Log.stopTimerSafe(timer, LOG_SOURCE, "put", "%s ... file storage updated", key);
                } finally {
                    // For GZIP output, `close` writes the trailer; without it the file could not
                    // be read back with compression on.
                    stream.close();
                }
            } catch (Exception e) {
                Log.exception(LOG_SOURCE, "put", e, "%s ... %s", key, e.getMessage());
            }
        } else {
            Log.verbose(LOG_SOURCE, "put", "%s ... cache disabled", key);
        }
    }
    /**
     * Downloads the URL and stores it with the given flags; a null URL does nothing, and a null
     * body is not stored.
     */
    public static void put(URL url, boolean useMemory, boolean useCompression) {
        byte[] body = null;
        if (url != null) {
            String key = getKey(url);

            if (enabled) {
                try {
                    body = HTTP.getByteArray(url, HTTP.Method.Get);
                    
                    if (body != null) {
                        put(key, body, useMemory, useCompression);
                    }
                } catch (Exception e) {
                    Log.exception(LOG_SOURCE, "put", e, "%s ... %s", key, e.getMessage());
                }
            } else {
                Log.verbose(LOG_SOURCE, "put", "%s ... cache disabled", key);
            }
        }
    }

    public static void put(Class<?> clazz, Object key, byte[] data, boolean useMemory, boolean useCompression) {
        put(getKey(clazz, key), data, useMemory, useCompression);
    }

    public static void preCache(URL url, boolean useMemory) {
        // Downloads only when neither memory nor file has the entry, ignoring expiration; it is
        // stored uncompressed, so read it back with `useCompression` false.
        if (!existsInMemory(url) && !existsInFile(url)) {
            put(url, useMemory, false);
        }
    }
    public static void preCacheSilent(String url, boolean useMemory) {
        // A malformed string makes `new URL` throw; this is logged here instead of propagating.
        if (url != null && url != "" && !existsInMemory(url) && !existsInFile(url)) {
            try {
                put(new URL(url), useMemory, false);
            } catch (Exception e) {
                Log.exception(LOG_SOURCE, "preCacheSilent", e, "data from URL '%s' could not be cached", url);
            }
        }
    }

    public static void preCacheSilent(URL url, boolean useMemory) {
        if (url != null && !existsInMemory(url) && !existsInFile(url)) {
            try {
                put(url, useMemory, false);
            } catch (Exception e) {
                Log.exception(LOG_SOURCE, "preCacheSilent", e, "data from URL '%s' could not be cached", url);
            }
        }
    }

    // deleter

    public static void remove(String key) {
        // Each level is logged only if it actually held the entry; a missing key is a silent
        // no-op.
        if (memory.remove(key) != null) {
        	Log.verbose(LOG_SOURCE, "remove", "%s ... memory storage removed", key);
        }

    	File file = getFile(key);
    	
        if (file.delete()) {
        	Log.verbose(LOG_SOURCE, "remove", "%s ... file storage removed", key);
        }
    }

    public static void remove(URL url) {
    	remove(getKey(url));
    }

    public static void remove(Class<?> clazz, Object key) {
    	remove(getKey(clazz, key));
    }

    private static String generateValidFilename(String url) {
        String tmp = url.trim();

        if (tmp.startsWith("http://")) {
            tmp = tmp.substring(7);
        }

        if (tmp.startsWith("/")) {
            tmp = tmp.substring(1);
        }

        return tmp
                .replace('\\', '_')
                .replace('/', '_')
                .replace(':', '_')
                .replace('*', '_')
                .replace('?', '_')
                .replace('"', '_')
                .replace('\'', '_')
                .replace('<', '_')
                .replace('>', '_')
                .replace('|', '_')
                .replace(' ', '_');
    }
}
