package com.veldatro.android.ndr.api;

import android.location.Location;

import com.veldatro.android.ndr.models.Contact;
import com.veldatro.android.ndr.models.EPG;
import com.veldatro.android.ndr.models.LiveStream;
import com.veldatro.android.ndr.models.News;
import com.veldatro.android.ndr.models.Podcast;
import com.veldatro.android.ndr.models.PodcastCollection;
import com.veldatro.android.ndr.models.PodcastItem;
import com.veldatro.android.ndr.models.Traffic;
import com.veldatro.android.ndr.models.Track;
import com.veldatro.android.ndr.models.Weather;
import com.veldatro.android.tools.Cache;
import com.veldatro.android.tools.HTTP;
import com.veldatro.android.tools.Log;
import com.veldatro.android.tools.ModelsStorageJSON;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Client of the content server: every answer is JSON read with ModelsStorageJSON.mapper. Classes
 * annotated with CacheExpiration go through Cache, keyed by their address below the base.
 */
public class API {
	private static final String LOG_SOURCE = "API";

	/** Dates and times are shown in German. */
	public static final Locale displayLocale = Locale.GERMANY;
	/** The zone in which the server's times are read. */
	public static final TimeZone parseTimezone = TimeZone.getDefault();

	private final String baseUrl;

	/**
	 * @param baseUrl the server's address, ending with "/"
	 */
	public API(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public LiveStream getLiveStream(int stationId) throws IOException {
		return get(LiveStream.class, "stations/" + stationId + "/livestream");
	}

	public PodcastCollection getPodcasts(int stationId) throws IOException {
		return get(PodcastCollection.class, "stations/" + stationId + "/podcasts");
	}

	public Podcast getPodcast(int stationId, int podcastId, int page) throws IOException {
		// The query is part of the path, so each page is cached under its own key.
		return get(Podcast.class, "stations/" + stationId + "/podcasts/" + podcastId + "?page=" + page);
	}

	/** All the podcast's items: the podcast asked without a page. */
	public List<PodcastItem> getPodcastItems(int stationId, int podcastId) throws IOException {
		return get(Podcast.class, "stations/" + stationId + "/podcasts/" + podcastId).getPodcastItems();
	}

	/** The podcast of the latest news bulletins. */
	public Podcast getCurrentNews() throws IOException {
		return get(Podcast.class, "news/current");
	}

	public List<Track> getTracks(int stationId) throws IOException {
		return get(TracksResponse.class, "stations/" + stationId + "/tracks").tracks;
	}

	public List<Contact> getContact(int stationId) throws IOException {
		// Arrays.asList gives a fixed-size list, and adding or removing throws.
		return Arrays.asList(get(Contact[].class, "stations/" + stationId + "/contacts"));
	}

	public EPG getEPG(int stationId) throws IOException {
		return get(EPG.class, "stations/" + stationId + "/epg");
	}

	public News getNews() throws IOException {
		return get(News.class, "news");
	}

	/** The forecast for the server's default city. */
	public Weather getWeather() throws IOException {
		return get(Weather.class, "weather");
	}

	public Weather getWeather(Location location) throws IOException {
		return get(Weather.class, "weather?" + coordinates(location));
	}

	public Weather getWeather(String city) throws IOException {
		// A city with spaces, such as "Hamburg Mitte", is sent as "Hamburg+Mitte".
		return get(Weather.class, "weather?city=" + URLEncoder.encode(city, "UTF-8"));
	}

	public Traffic getTraffic() throws IOException {
		return get(Traffic.class, "traffic");
	}

	public Traffic getTraffic(Location location) throws IOException {
		return get(Traffic.class, "traffic?" + coordinates(location));
	}

	/** The reports whose text holds the term. */
	public Traffic getTraffic(String search) throws IOException {
		return get(Traffic.class, "traffic?search=" + URLEncoder.encode(search, "UTF-8"));
	}

	private static String coordinates(Location location) {
		// Locale.US keeps the decimal point a "." and not a ",". %f gives six decimals, e.g. 53.55
		// becomes "lat=53.550000".
		return String.format(Locale.US, "lat=%f&lon=%f", location.getLatitude(), location.getLongitude());
	}

	/**
	 * A 404 answer throws NotFoundException, any other failure APIException.
	 */
	private <T> T get(Class<T> clazz, String path) throws APIException {
		try {
			byte[] body = null;
			boolean cacheable = Cache.isCacheable(clazz);
			// An entry that isn't expired can still come back null. Then it is fetched like an
			// uncached one.
			if (cacheable && !Cache.isExpired(clazz, path)) {
				body = Cache.get(clazz, path, true, false);
			}
			if (body == null) {
				body = HTTP.getByteArray(new URL(baseUrl + path), HTTP.Method.Get);
				if (cacheable) {
					// The fresh answer replaces the cached one under the same path, query
					// included.
					Cache.put(clazz, path, body, true, false);
				}
			}
			return ModelsStorageJSON.mapper.readValue(body, clazz);
		} catch (FileNotFoundException e) {
			throw new NotFoundException(path);
		} catch (IOException e) {
			Log.exception(LOG_SOURCE, "get", e, "%s", path);
			throw new APIException(path + ": " + e.getMessage());
		}
	}
}
