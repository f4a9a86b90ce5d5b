/*
 * Wraps one MediaPlayer whose lifecycle the caller drives: initializePlayer creates it, playStream
 * resets it and prepares the address asynchronously, and releasePlayer frees it. The prepared flag
 * is set in onPrepared and cleared by a new stream, an error or a release. It guards the calls
 * that need a ready player. playWhenReady carries the caller's play or pause wish across
 * preparation. Status, the audio session id, completion and errors go out through the callback.
 */
package de.solrerel.audioplugin.service;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;

/**
 * Plays a stream address with android.media.MediaPlayer and reports its states through the
 * RadioStreamCallback. Positions and durations are in milliseconds; a live stream has no duration.
 */
public class UrlAudioPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
    MediaPlayer.OnErrorListener {
    private static final String TAG = "UrlAudioPlayer";

    private final Context context;
    private final RadioStreamCallback callback;
    private MediaPlayer player;
    private boolean prepared;
    private boolean playWhenReady;

    public UrlAudioPlayer(Context context, RadioStreamCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    public boolean isUndefined() {
        return player == null;
    }

    public void initializePlayer() {
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .build());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
    }

    /**
     * Starts or pauses a prepared stream; before it is prepared the wish is kept for onPrepared.
     */
    public void setPlayWhenReady(boolean play) {
        playWhenReady = play;
        if (!prepared) {
            return;
        }
        // The isPlaying checks keep a repeated call from restarting playback or reporting the same
        // status twice.
        if (play && !player.isPlaying()) {
            player.start();
            callback.onPlaybackStatusChanged(RadioStreamCallback.PLAY);
        } else if (!play && player.isPlaying()) {
            player.pause();
            callback.onPlaybackStatusChanged(RadioStreamCallback.PAUSED);
        }
    }

    public void playStream(String url) {
        // Cleared before reset, so position, duration and play calls ignore the player until the
        // new stream is ready.
        prepared = false;
        player.reset();
        try {
            player.setDataSource(context, Uri.parse(url));
            callback.onPlaybackStatusChanged(RadioStreamCallback.PREPARING);
            // Nothing plays yet: playback starts in onPrepared, and only if the latest
            // setPlayWhenReady asked for it.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "playStream " + url, e);
            callback.onError("Can not play " + url + ": " + e.getMessage());
        }
    }

    public void releasePlayer() {
        // Afterwards the null player is read only by isUndefined, isPlaying and getAudioSessionId.
        // Calls guarded by prepared do nothing, and initializePlayer must run before playStream.
        player.release();
        player = null;
        prepared = false;
        callback.onPlaybackStatusChanged(RadioStreamCallback.OFF);
    }

    /**
     * A stream with a known length is on demand; a live stream reports none.
     */
    public boolean isOnDemandAudio() {
        return prepared && player.getDuration() > 0;
    }

    public void setPosition(long position) {
        if (prepared) {
            player.seekTo((int) position);
        }
    }

    public String getPosition() {
        return String.valueOf(prepared ? player.getCurrentPosition() : 0);
    }

    public String getDuration() {
        return String.valueOf(isOnDemandAudio() ? player.getDuration() : 0);
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    public int getAudioSessionId() {
        return player == null ? 0 : player.getAudioSessionId();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        callback.onAudioSessionId(mp.getAudioSessionId());
        // Replays the kept wish now that prepared is true, so a play requested during buffering
        // starts here.
        setPlayWhenReady(playWhenReady);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        callback.onCompletion();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        prepared = false;
        callback.onError("MediaPlayer error " + what + " " + extra);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }
}
