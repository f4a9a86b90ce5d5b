/*
 * Keeps one MediaPlayer in static state for the whole app, together with fields describing what is
 * playing (type, ids, names, detail texts). The public start overloads for a station, a web
 * channel, a podcast item or a favorite position fill those fields and then call the private
 * start(String). That method stops any earlier player, builds a new one and prepares it
 * asynchronously. When it is prepared, the volume fades in and a fade-out timer is set for content
 * with a known length. On completion, playback either moves to the next favorite or restarts the
 * last station. Every state change is reported to the single registered StatusChangedListener.
 */
package com.veldatro.android.ndr;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.veldatro.android.ndr.api.NotFoundException;
import com.veldatro.android.ndr.models.Favorite;
import com.veldatro.android.ndr.models.Favorites;
import com.veldatro.android.ndr.models.LiveStream;
import com.veldatro.android.ndr.models.Podcast;
import com.veldatro.android.ndr.models.PodcastItem;
import com.veldatro.android.ndr.models.Station;
import com.veldatro.android.ndr.models.WebChannel;
import com.veldatro.android.tools.Exceptions;
import com.veldatro.android.tools.Log;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Provides one centralized player to be used from anywhere in the app.
 * The style is loosely based on the singleton pattern, but since we only deal with the player here,
 * we don't need any instances.
 *
 */
public abstract class Player {

	/**
	 * This interface represents a set of methods that are invoked when the player starts or stops or when
	 * anything else happens that the UI needs to know about.
	 *
	 */
	public interface StatusChangedListener {
		public void onStartBuffering();
		public void onStopBuffering();
		public void onStart();
		public void onStop();
		public void onResume();
		public void onPause();
		public void onContentChanged();
		public void onContentWithDetailsStart();
	}

	/**
	 * Represents all possible content types of this player
	 *
	 */
	public enum Type {
		/** There is no content */
		NONE,
		/** The content is a livestream of a radio station */
		LIVESTREAM,
		/** There is podcast content */
		PODCAST,
		/** There is webchannel content */
		CHANNEL
	}

	/**
	 * Decides how pause and resume behave (a live stream is stopped rather than paused) and
	 * whether hasDetails is true.
	 */
	public static Type type = Type.NONE;

	public static int stationId;
	public static int contentId;
	public static String contentName;
	public static String contentDescription;

	public static String detailTitle;
	public static String detailDescription;
	public static String detailImage;
	public static String detailDate;

	private static MediaPlayer player;
	/**
	 * Index into App.favorites of the favorite that started last; the completion listener
	 * increments it to move to the next favorite.
	 */
	static int lastFavoritePosition;
	/**
	 * True from onBufferingStarted until the prepared callback or stop, so isPlaying and isPausing
	 * can tell preparation apart from real playback.
	 */
	private static boolean isBuffering;

	/**
	 * Holds the station to restart on resume, because pausing a live stream stops it instead of
	 * pausing it.
	 */
	private static Station resumeStation;
	/**
	 * Fallback for the completion listener; only start(Station) sets it, so channel and podcast
	 * playback keep the previous station.
	 */
	private static Station lastStation;

	private static StatusChangedListener statusChangedListener;
	public static boolean isFavorite;
	public static TrackUpdate trackUpdate;

	private static Timer fadeOutTimer;
	/**
	 * 15 steps of 75 ms give a fade of 1125 ms; the fade-out timer uses the same product as its
	 * distance from the end.
	 */
	private static final int FADEOUT_STEPS = 15;
	private static final int FADEOUT_STEP_DURATION = 75;
	private static final int FADEIN_STEPS = 15;
	private static final int FADEIN_STEP_DURATION = 75;

	private static final String LOG_SOURCE = "Player";

	public static void setOnStatusChangedListener(
			StatusChangedListener listener) {

		statusChangedListener = listener;
	}

	/**
	 * Returns false only when setting the data source throws an IOException (including
	 * MalformedURLException, caught first as the subclass). Other exceptions are printed and still
	 * return true. True means preparation was queued, not that sound is playing.
	 */
	private static boolean start(String url) {
		try {
			// Stopping first removes the old completion listener and releases the old player, so
			// only one MediaPlayer exists at a time.
			stop();
			Log.debug(LOG_SOURCE, "start");

			player = new MediaPlayer();
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);

			// Buffering is flagged before setDataSource, so isStarted reports true during the
			// whole preparation.
			Player.onBufferingStarted();
			player.setDataSource(url);
			player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					// A player stopped while it buffered is no longer the player and stays silent.
					if (mp == player) {
						Player.onBufferingStopped();
						mp.start();
						Player.onStarted();
					}
				}
			});
			// For favorites, the position moves forward. start(int) returns false past the end of
			// the list, and then the last station plays. Example: with 3 favorites, completing
			// position 2 gives 3, and since 3 > 3 is false, lastStation starts. Outside favorites,
			// the last station restarts only if pref_resumestream is on.
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					Log.debug(LOG_SOURCE, "onCompletion");
					Player.onStopped();
					if (isFavorite) {
						lastFavoritePosition++;
						if (!Player.start(lastFavoritePosition)) {
							if (lastStation != null) {
								Player.start(lastStation);
							}
						}

					} else if (lastStation != null) {
						if (App.preferences.getBoolean("pref_resumestream",
								false)) {
							Player.start(lastStation);
						}
					}
				}
			});
			// Returns at once; onPrepared runs later and starts the actual playback.
			player.prepareAsync();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return true;
	}

	private static void onBufferingStarted() {
		Log.debug(LOG_SOURCE, "bufferingStarted");

		isBuffering = true;

		if (statusChangedListener != null) {
			statusChangedListener.onStartBuffering();
		}
	}

	private static void onBufferingStopped() {
		Log.debug(LOG_SOURCE, "bufferingStopped");

		isBuffering = false;

		if (statusChangedListener != null) {
			statusChangedListener.onStopBuffering();
		}
	}

	private static void onStarted() {
		Log.debug(LOG_SOURCE, "started");
		Player.fadeIn();
		// The timer only starts when getDuration is positive, so content without a known length
		// gets no automatic fade-out.
		Player.startFadeOutTimer();

		if (statusChangedListener != null) {
			statusChangedListener.onStart();
		}
	}

	private static void onStopped() {
		Log.debug(LOG_SOURCE, "stopped");
		stopFadeOutTimer();
		// Stopping also hides the app notification, so it never outlives playback.
		App.hideNotification();

		if (statusChangedListener != null) {
			statusChangedListener.onStop();
		}
	}

	public static void startStation(int stationId) {
		start(App.getStationById(stationId));
	}

	/**
	 * The content fields are set before the stream lookup. The lookup runs synchronously on the
	 * calling thread, and if it fails the error is logged and no player is created.
	 */
	private static void start(Station station) {
		stop();

		type = Type.LIVESTREAM;

		lastStation = station;
		isFavorite = false;
		// For a live stream, the station id doubles as the content id.
		Player.stationId = station.getId();
		contentId = station.getId();
		contentName = station.getName();
		contentDescription = "Live";

		// get stream
		try {
			LiveStream liveStream = App.api.getLiveStream(Player.stationId);
			start(liveStream.getStreamURL());
		} catch (Exception ex) {
			Log.exception(LOG_SOURCE, "startStation", ex,
					"LiveStream konnte nicht geladen werden");
		}
	}

	/**
	 * The content id is the channel's own id, while stationId comes from the caller. detailDate
	 * holds the channel type here.
	 */
	public static void start(WebChannel channel, int stationId) {
		stop();

		type = Type.CHANNEL;

		isFavorite = false;
		Player.stationId = stationId;
		contentId = channel.getId();
		contentName = channel.getName();
		contentDescription = null;

		Player.detailTitle = channel.getName();
		Player.detailDescription = channel.getDescription();
		Player.detailDate = channel.getType();
		Player.detailImage = channel.getImage();

		start(channel.getStreamURL());

		// The listener is told about the details after preparation is queued, whatever
		// start(String) returned.
		if (statusChangedListener != null) {
			statusChangedListener.onContentWithDetailsStart();
		}
	}

	/**
	 * The content id and image come from the podcast; the description and detail texts come from
	 * the single item being played.
	 */
	public static void start(PodcastItem item, Podcast podcast, int stationId) {
		stop();

		type = Type.PODCAST;

		isFavorite = false;
		Player.stationId = stationId;
		contentId = podcast.getId();
		contentName = podcast.getTitle();
		contentDescription = item.getTitle();

		Player.detailTitle = item.getTitle();
		Player.detailDescription = item.getDescription();
		Player.detailDate = item.getFormattedPublishDate();
		Player.detailImage = podcast.getImage();

		start(item.getLink());

		if (statusChangedListener != null) {
			statusChangedListener.onContentWithDetailsStart();
		}
	}

	/**
	 * Returns true whenever the position is inside the list, even if loading the content then
	 * failed. Those errors go to Exceptions.handle and are not returned to the caller.
	 */
	public static boolean start(int favoritePosition) {
		stop();
		if (App.favorites.size() > favoritePosition) {
			lastFavoritePosition = favoritePosition;
			Favorite fav = App.favorites.get(favoritePosition);

			switch (fav.objectType) {
			case Station:
				startStation(fav.stationId);
				break;
			case Channel:
				try {
					// A channel favorite is resolved by fetching its station's live stream and
					// looking up the channel by objectId.
					LiveStream liveStream = App.api
							.getLiveStream(fav.stationId);
					WebChannel channel = liveStream
							.getWebChannelById(fav.objectId);
					start(channel, fav.stationId);
				} catch (Exception ex) {
					Exceptions.handle(ex);
				}
				break;
			case Podcast:
				try {
					Podcast pod;
					// Favorites.CURRENTNEWS is a special object id that loads current news
					// instead of parsing objectId as a podcast number.
					if (fav.objectId.equals(Favorites.CURRENTNEWS)) {
						pod = App.api.getCurrentNews();
					} else {
						// Any other objectId is parsed as a number; a NumberFormatException lands
						// in the catch below like an API failure.
						pod = App.api.getPodcast(fav.stationId,
								Integer.parseInt(fav.objectId), 1);
					}
					if (pod != null) {
						List<PodcastItem> items = pod.getPodcastItems();
						if (items != null && items.size() != 0) {
							// Only the first item of the podcast is played.
							start(items.get(0), pod, fav.stationId);
						} else {
							Exceptions.handle(new NotFoundException());
						}
					} else {
						Exceptions.handle(new NotFoundException());
					}
				} catch (Exception ex) {
					Exceptions.handle(ex);
				}
				break;
			}
			// Must come after the inner start calls, because each of them sets isFavorite to
			// false.
			isFavorite = true;

			return true;
		} else {
			return false;
		}
	}

	public static void stop() {
		if (player != null) {
			// Removing the completion listener first keeps a stop from triggering the move to the
			// next favorite or station.
			player.setOnCompletionListener(null);
			// onStopped fires only while playing or buffering; a paused player gets no onStop
			// event.
			if (player.isPlaying() || isBuffering) {
				Log.debug(LOG_SOURCE, "stop");

				isBuffering = false;
				player.stop();
				Player.onStopped();
			}
			// Track polling for the old content is cancelled along with the player.
			if (trackUpdate != null) {
				trackUpdate.cancel();
				trackUpdate = null;
			}
			// A paused player skips onStopped above, so its fade-out timer is stopped here.
			stopFadeOutTimer();
			player.stop();
			player.release();
			// Nulling the player makes isStarted, isBuffering, isPlaying and isPausing all return
			// false.
			player = null;
			isBuffering = false;
		}
	}

	public static void pause() {
		Log.debug(LOG_SOURCE, "pause");
		// A live stream cannot be paused in place, so it is stopped and its station is saved in
		// resumeStation for resume.
		if (type == Type.LIVESTREAM) {
			resumeStation = lastStation;
			player.stop();
		} else {
			player.pause();
		}
		if (statusChangedListener != null) {
			statusChangedListener.onPause();
		}
		// Cleared after the listener is told, so the completion fallback will not restart the
		// paused live station.
		if (type == Type.LIVESTREAM) {
			lastStation = null;
		}
	}

	public static void resume() {
		Log.debug(LOG_SOURCE, "resume");
		// A paused live stream restarts through start(Station), which fetches a fresh stream URL.
		// Other content continues in the same MediaPlayer. resumeStation is kept after use.
		if (type == Type.LIVESTREAM && resumeStation != null) {
			start(resumeStation);
		} else {
			player.start();
		}
		if (statusChangedListener != null) {
			statusChangedListener.onResume();
		}
	}

	/**
	 * True in any of the three states; false once stop has released the player.
	 */
	public static boolean isStarted() {
		return player != null
				&& (isBuffering() || Player.isPlaying() || Player.isPausing());
	}

	public static boolean isBuffering() {
		return player != null && isBuffering;
	}

	public static boolean isPlaying() {
		return player != null && !isBuffering() && player.isPlaying();
	}

	/**
	 * Covers every non-buffering, non-playing state of an existing player, including after pause
	 * or after completion.
	 */
	public static boolean isPausing() {
		return player != null && !isBuffering() && !player.isPlaying();
	}

	/**
	 * Runs on its own thread and changes the device's music stream volume. It takes the current
	 * volume as the target, drops it to 0, then raises it in 15 steps. Example: a target of 12
	 * gives steps of 0.8, reaching 12 after 15 steps, 1125 ms in total. A target of 0 skips the
	 * loop.
	 */
	private static void fadeIn() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				AudioManager am = (AudioManager) App.context
						.getSystemService(Context.AUDIO_SERVICE);

				int targetVol = am.getStreamVolume(AudioManager.STREAM_MUSIC);
				float volStep = (float) targetVol / (float) FADEIN_STEPS;
				float vol = 0;

				am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);

				Log.debug(LOG_SOURCE, "fadeIn", "fading from volume %d to %d",
						0, targetVol);

				while (Math.round(vol) < targetVol) {
					vol += volStep;
					Log.debug(LOG_SOURCE, "fadeIn", "set to volume %d",
							Math.round(vol));
					am.setStreamVolume(AudioManager.STREAM_MUSIC,
							Math.round(vol), 0);
					try {
						Thread.sleep(FADEIN_STEP_DURATION);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

			}
		}).start();

	}

	/**
	 * Lowers the music volume step by step to 0, then puts back the starting volume so the next
	 * playback is audible. Example: starting at 12, each step removes 0.8.
	 */
	private static void fadeOut() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				AudioManager am = (AudioManager) App.context
						.getSystemService(Context.AUDIO_SERVICE);

				int sourceVol = am.getStreamVolume(AudioManager.STREAM_MUSIC);
				float volStep = (float) sourceVol / (float) FADEOUT_STEPS;
				float vol = sourceVol;

				Log.debug(LOG_SOURCE, "fadeOut",
						"fading from volume %d to %d", sourceVol,
						0);

				while (Math.round(vol) > 0) {
					vol -= volStep;
					Log.debug(LOG_SOURCE, "fadeOut", "set to volume %d",
							Math.round(vol));
					am.setStreamVolume(AudioManager.STREAM_MUSIC,
							Math.round(vol), 0);
					try {
						Thread.sleep(FADEOUT_STEP_DURATION);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				Log.debug(LOG_SOURCE, "fadeOut",
						"set to volume back to %d", sourceVol);
				am.setStreamVolume(AudioManager.STREAM_MUSIC, sourceVol, 0);
			}
		}).start();

	}

	/**
	 * After a 5 s delay, the position is checked every 500 ms on the timer's thread. Example: for
	 * a duration of 60000 ms, the fade starts once the position passes 58875 ms. The timer stops
	 * itself, so the fade runs only once.
	 */
	private static void startFadeOutTimer() {
		stopFadeOutTimer();
		if (player.getDuration() > 0) {
			fadeOutTimer = new Timer("Player FadeOut Timer");
			fadeOutTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					if (player.getCurrentPosition() > player.getDuration() - (FADEOUT_STEPS * FADEOUT_STEP_DURATION)) {
						stopFadeOutTimer();
						fadeOut();
					}
				}
			}, 5000, 500);
		}
	}

	private static void stopFadeOutTimer() {
		if (fadeOutTimer != null) {
			fadeOutTimer.cancel();
			fadeOutTimer = null;
		}
	}

	/**
	 * Only podcast and channel playback fill the detail fields.
	 */
	public static boolean hasDetails() {
		switch(type) {
			case PODCAST:
			case CHANNEL:
				return true;
			default:
				return false;
		}
	}
}
