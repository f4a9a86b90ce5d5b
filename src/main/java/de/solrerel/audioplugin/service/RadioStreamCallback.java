/*
 * Playback state strings sent to callers, and the four player events the service receives; PAUSED
 * carries the text PAUSE.
 */
package de.solrerel.audioplugin.service;

public interface RadioStreamCallback {
    String PREPARING = "PREPARING";
    String PLAY = "PLAY";
    String PAUSED = "PAUSE";
    String STOP = "STOP";
    String OFF = "OFF";
    void onCompletion();
    void onPlaybackStatusChanged(String state);
    void onError(String error);
    void onAudioSessionId(int audioSessionId);
}
