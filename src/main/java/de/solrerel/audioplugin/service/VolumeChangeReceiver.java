/*
 * Registers for the volume broadcast through the executor as soon as it is constructed. It reacts
 * only to the music stream going from silent to audible, and then sends onVolumeOn with an empty
 * argument.
 */
package de.solrerel.audioplugin.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import de.solrerel.audioplugin.AudioAction;

/**
 * Registers itself for the system's volume changes; when the music volume comes back from 0 the
 * executor asks for the visualizer again.
 */
public class VolumeChangeReceiver extends BroadcastReceiver {
    static final String VOLUME_CHANGED_ACTION = "android.media.VOLUME_CHANGED_ACTION";
    static final String EXTRA_STREAM_TYPE = "android.media.EXTRA_VOLUME_STREAM_TYPE";
    static final String EXTRA_VOLUME = "android.media.EXTRA_VOLUME_STREAM_VALUE";
    static final String EXTRA_PREV_VOLUME = "android.media.EXTRA_PREV_VOLUME_STREAM_VALUE";

    private final PluginExecutor executor;

    public VolumeChangeReceiver(PluginExecutor executor) {
        this.executor = executor;
        executor.registerReceiver(this, new IntentFilter(VOLUME_CHANGED_ACTION));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getIntExtra(EXTRA_STREAM_TYPE, -1) != AudioManager.STREAM_MUSIC) {
            return;
        }
        // The defaults keep a missing extra from firing: a missing previous volume reads -1, not
        // 0, and a missing new volume reads 0. A change from 0 to 5 fires; a change from 3 to 5 or
        // from 0 to 0 does not.
        if (intent.getIntExtra(EXTRA_PREV_VOLUME, -1) == 0 && intent.getIntExtra(EXTRA_VOLUME, 0) > 0) {
            executor.setAudioAction(AudioAction.onVolumeOn, "", null, null);
        }
    }
}
