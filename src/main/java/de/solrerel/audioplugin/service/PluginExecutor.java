/*
 * Runs the audio plugin as a service that can be both bound and started. Every command passes
 * through the synchronized setAudioAction, whether it comes from a bound caller, from a
 * notification button through onStartCommand or from a player callback. AudioControls drives the
 * UrlAudioPlayer, VizControls drives the SpectrumVisualizer, RadioCallback receives player events,
 * and LockScreenAudioControls shows the notification. All of them read the MediaMetaData
 * singleton. Replies go through CallbackResponse with the last callback context and message that a
 * caller supplied, so later events reach that same caller.
 */
package de.solrerel.audioplugin.service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import de.solrerel.audioplugin.AudioAction;
import de.solrerel.audioplugin.CallbackResponse;

import org.apache.cordova.CallbackContext;

public class PluginExecutor extends BoundService {

    private class AudioControls {

        UrlAudioPlayer player;
        String currentUrl;

        /**
         * An id of 0 counts as unset, so it never overwrites a stored id.
         */
        void sendAudioSessionId() {
            int audioSessionId = player.getAudioSessionId();
            if (audioSessionId != 0) {
                MediaMetaData.getInstance().setAudioSessionId(audioSessionId);
            }
        }

        /**
         * Also creates the service's radioCallback, so the player and the service share one
         * callback object.
         */
        AudioControls(Context applicationContext) {
            radioCallback = new RadioCallback();
            player = new UrlAudioPlayer(applicationContext, radioCallback);
        }

        /**
         * Reloads the stream when the URL differs from the last one played, after a STOP or OFF
         * state, or for any stream that is not on-demand; otherwise it only resumes. For example,
         * pausing an on-demand file and playing the same URL resumes without reloading, while a
         * live stream is loaded again.
         */
        void play() {
            if (player.isUndefined()) {
                player.initializePlayer();
            }
            String urlString = MediaMetaData.getInstance().getUrl();

            if (!urlString.equals(currentUrl) || radioCallback.isStopped() || !player.isOnDemandAudio()) {
                player.setPlayWhenReady(false);
                player.playStream(urlString);
            }
            player.setPlayWhenReady(true);
            currentUrl = urlString;
        }

        void stop() {
            if (player.isUndefined()) {
                return;
            }
            // Unlike pause, this frees the player.
            player.releasePlayer();
        }

        void pause() {
            player.setPlayWhenReady(false);
        }

        void setPosition(long position) {
            player.setPosition(position);
        }

        String getPosition() {
            return player.getPosition();
        }

        String getDuration() {
            return player.getDuration();
        }

        /**
         * Only two answers are possible: any state that is not playing, including preparing,
         * reports PAUSED.
         */
        String getState() {
            if (player.isPlaying()) {
                return RadioStreamCallback.PLAY;
            }
            return RadioStreamCallback.PAUSED;
        }
    }

    class VizControls {
        SpectrumVisualizer viz;

        /**
         * Turns the visualizer off unless a session id is known, the audio is neither paused nor
         * stopped, and the activity is in the foreground. When all three hold, it follows the
         * visualisation flag.
         */
        void requestViz() {
            MediaMetaData metaData = MediaMetaData.getInstance();
            int audioSessionId = metaData.getAudioSessionId();

            if (audioSessionId == 0) {
                Log.d(TAG, "requestViz() called audio session id is unset");
                disable();
                return;
            }
            if (radioCallback.isPaused()) {
                Log.d(TAG, "requestViz() called audio is stopped");
                disable();
                return;
            }
            if (activityIsInBackground) {
                Log.d(TAG, "requestViz() called activity is in background");
                disable();
                return;
            }

            if (viz == null) {
                // Created once and reused.
                viz = new SpectrumVisualizer(service);
            }
            if (metaData.isVisualisation()) {
                // A visualizer that is already running is left alone, so its setup is not
                // repeated.
                if (viz.isVisualizing()) {
                    return;
                }
                viz.setExecutor(service);
                viz.setupVisualizer(audioSessionId);
                viz.enableVisualizer();
            } else {
                viz.disableVisualizer();
            }
        }

        void disable() {
            if (viz == null) {
                return;
            }
            viz.disableVisualizer();
        }

        void destroy() {
            if (viz == null) {
                return;
            }
            viz.destroy();
        }
    }

    private class RadioCallback implements RadioStreamCallback {

        String playingState;

        /**
         * STOP counts as both stopped and paused, OFF only as stopped, and PAUSED only as paused.
         * Before the first event the state is null and both checks are false.
         */
        boolean isStopped() {
            return RadioStreamCallback.STOP.equals(playingState) || RadioStreamCallback.OFF.equals(playingState);
        }

        public boolean isPaused() {
            return RadioStreamCallback.STOP.equals(playingState) || RadioStreamCallback.PAUSED.equals(playingState);
        }

        @Override
        public void onCompletion() {
            Log.d(TAG, "onCompletion() called");
            // OFF makes the next play reload the stream, and the notification switches to a play
            // button.
            playingState = RadioStreamCallback.OFF;
            lockScreenAudioControls.updateNotification(AudioAction.stop);
            CallbackResponse.receiveServiceReply(AudioAction.getState, RadioStreamCallback.OFF, callbackContext, callbackMesssage);
        }

        @Override
        public void onPlaybackStatusChanged(String state) {
            playingState = state;
            Log.d(TAG, "onPlaybackStatusChanged() called with: state = [" + state + "]");
            CallbackResponse.receiveServiceReply(AudioAction.getState, state, callbackContext, callbackMesssage);
            if (RadioStreamCallback.PLAY.equals(state)) {
                // Each switch to PLAY also sends the duration to the caller.
                setAudioAction(AudioAction.getDuration, "", callbackContext, callbackMesssage);
            }
        }

        @Override
        public void onError(String error) {
            playingState = RadioStreamCallback.STOP;
            Log.w(TAG, "onError() called " + error);
            CallbackResponse.receiveServiceReply(AudioAction.getState, playingState, callbackContext, callbackMesssage);
            // Null callbacks keep the stored ones, so the kill command still replies to the same
            // caller.
            setAudioAction(AudioAction.onKillService, "", null, null);
        }

        @Override
        public void onAudioSessionId(int id) {
            Log.d(TAG, "onAudioSessionId() called with: id = [" + id + "]");
            MediaMetaData.getInstance().setAudioSessionId(id);
            // A new session id may now let the visualizer start.
            cntrViz.requestViz();
        }
    }

    PluginExecutor service;
    AudioControls cntrAudio;
    LockScreenAudioControls lockScreenAudioControls;
    VizControls cntrViz;
    private static final String TAG = "PluginExecutor";
    RadioCallback radioCallback;
    /**
     * Set in onCreate; until then, setAudioAction only stores callbacks.
     */
    private boolean init;
    private CallbackContext callbackContext;
    private String callbackMesssage;
    VolumeChangeReceiver volumeChangeReceiver;
    /**
     * requestViz has to be obeyed, when app visibility changes
     */
    boolean activityIsInBackground;

    @Override
    public void onCreate() {
        super.onCreate();
        this.service = this;
        this.cntrAudio = new AudioControls(getApplicationContext());
        this.lockScreenAudioControls = new LockScreenAudioControls(this);
        this.cntrViz = new VizControls();
        this.volumeChangeReceiver = new VolumeChangeReceiver(this);
        activityIsInBackground = false;
        init = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand() called with: intent = [" + intent + "], flags = [" + flags + "], startId = [" + startId + "]");
        AudioAction action = AudioAction.onKillService;
        if (intent != null) {
            action = AudioAction.valueOfAction(intent.getAction());
        }
        setAudioAction(action, "", null, null);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public synchronized void setAudioAction(AudioAction audioAction, String data, CallbackContext callback, String callbackMsg) {
        if (callback != null) {
            this.callbackContext = callback;
        }
        if (callbackMsg != null) {
            this.callbackMesssage = callbackMsg;
        }
        if (!init) {
            return;
        }
        // Position and duration requests are left out of the verbose log.
        if (!(AudioAction.getPosition.equals(audioAction) || AudioAction.getDuration.equals(audioAction))) {
            Log.v(TAG, "-in-> " + audioAction.name() + " " + data);
        }

        MediaMetaData metaData = MediaMetaData.getInstance();

        switch (audioAction) {
            case play:
                // play carries the URL in data, while ntfnPlay from the notification reuses the
                // stored URL.
                metaData.setUrl(data);
                playAction(audioAction);
                break;
            case ntfnPlay:
                playAction(audioAction);
                break;
            case stop:
                stopAction(audioAction);
                break;
            case ntfnStop:
                stopAction(audioAction);
                break;
            case viz:
                // Boolean.valueOf yields true only for the text true, ignoring case; anything
                // else, null included, turns visualisation off.
                metaData.setVisualisation(Boolean.valueOf(data));
                if (metaData.isVisualisation()) {
                    // Storing the player's session id first lets requestViz start when the player
                    // already has an id.
                    cntrAudio.sendAudioSessionId();
                }
                cntrViz.requestViz();
                break;
            case setCoverImageIdentifier:
                metaData.setImageIdentifier(data);
                break;
            case setTitle:
                metaData.setTitle(data);
                break;
            case setColor:
                metaData.setColor(data);
                break;
            case getState:
                CallbackResponse.receiveServiceReply(AudioAction.getState, cntrAudio.getState(), callbackContext, callbackMesssage);
                break;
            case getPosition:
                CallbackResponse.receiveServiceReply(AudioAction.getPosition, cntrAudio.getPosition(), callbackContext, callbackMesssage);
                break;
            case getDuration:
                CallbackResponse.receiveServiceReply(AudioAction.getDuration, cntrAudio.getDuration(), callbackContext, callbackMesssage);
                break;
            case setPosition:
                // Long.valueOf throws NumberFormatException for non-numeric data.
                cntrAudio.setPosition(Long.valueOf(data));
                break;
            case onKillService:
                lockScreenAudioControls.destroy();
                cntrAudio.stop();
                cntrViz.destroy();
                try {
                    // unregisterReceiver throws IllegalArgumentException for a receiver that is
                    // not registered; it is ignored so a repeated kill still finishes.
                    unregisterReceiver(volumeChangeReceiver);
                } catch (IllegalArgumentException e) {
                }
                // playAction creates a new receiver while this is null.
                volumeChangeReceiver = null;
                break;
            case onResume:
                activityIsInBackground = false;
                cntrAudio.sendAudioSessionId();
                cntrViz.requestViz();
                break;
            case onPause:
                activityIsInBackground = true;
                // With the flag cleared, a later onResume leaves the visualizer off until a viz
                // command turns it on again.
                metaData.setVisualisation(false);
                cntrViz.disable();
                break;
            case onVolumeOn:
                cntrViz.requestViz();
                break;
            default:
                break;
        }
    }

    /**
     * Updates the notification before playback starts, then reports whatever playingState
     * RadioCallback holds at that moment.
     */
    private void playAction(AudioAction audioAction) {
        Log.d(TAG, "playAction() called with: action = [" + audioAction + "]");
        // Both play and ntfnPlay store play.
        MediaMetaData.getInstance().setNotificationPlayPauseState(AudioAction.play);
        lockScreenAudioControls.updateNotification(audioAction);
        if (volumeChangeReceiver == null) {
            volumeChangeReceiver = new VolumeChangeReceiver(this);
        }
        cntrAudio.play();
        CallbackResponse.receiveServiceReply(audioAction, radioCallback.playingState, callbackContext, callbackMesssage);
    }

    /**
     * Pauses rather than releases, so the player and its loaded stream stay available for the next
     * play; visualisation is switched off along with it.
     */
    private void stopAction(AudioAction audioAction) {
        Log.d(TAG, "stopAction() called with: action = [" + audioAction + "]");
        MediaMetaData.getInstance().setNotificationPlayPauseState(AudioAction.stop);
        MediaMetaData.getInstance().setVisualisation(false);
        lockScreenAudioControls.updateNotification(audioAction);
        cntrViz.disable();
        cntrAudio.pause();
        CallbackResponse.receiveServiceReply(audioAction, radioCallback.playingState, callbackContext, callbackMesssage);
    }

    public void sendSpectrum(AudioAction viz, String spectrumData) {
        CallbackResponse.receiveServiceReply(viz, spectrumData, this.callbackContext, this.callbackMesssage);
    }

}
