/*
 * Polls the track list of one station every 15 seconds and sorts it into the previous, current and
 * next track. The listener receives the result on the given activity's UI thread. Player.stop
 * cancels the instance stored in Player.trackUpdate.
 */
package com.veldatro.android.ndr;

import android.app.Activity;

import com.veldatro.android.ndr.models.Track;
import com.veldatro.android.tools.Log;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class TrackUpdate {
    private static final String LOG_SOURCE = "TrackUpdate";

    public interface TrackUpdateListener {
        void onTrackUpdate(int stationId, Track oldTrack, Track nowTrack, Track nextTrack);
    }

    // shared by all instances
    private static final Timer timer = new Timer("TrackUpdate Timer");

    private TrackUpdateTask task;
    private int stationId;
    private TrackUpdateListener listener;
    private Track lastOld;
    private Track lastNow;
    private Track lastNext;

    private Activity activity;

    public TrackUpdate(Activity activity, int stationId, TrackUpdateListener listener) {
        this.activity = activity;
        this.stationId = stationId;
        this.listener = listener;
        Log.debug(LOG_SOURCE, "create", "Station ID %d", stationId);
        task = new TrackUpdateTask();
        // A delay of 0 fetches at once, then every 15000 ms until cancel.
        timer.schedule(task, 0, 15000);
    }

    public void cancel() {
        Log.debug(LOG_SOURCE, "cancel", "Station ID %d", stationId);

        if(task != null) {
            task.cancel();
            task = null;
            // purge removes cancelled tasks from the shared queue; the timer keeps running for
            // other instances.
            timer.purge();
        }
    }

    /**
     * For each state, the last matching track in the list wins. "now" also needs isNow, and "next"
     * also needs isFuture. A state with no match is passed as null, which replaces the previous
     * value.
     */
    public void update() {
        try {
            List<Track> tracks = App.api.getTracks(stationId);
            Track newOld = null;
            Track newNow = null;
            Track newNext = null;
            if(tracks != null) {
                for(Track track : tracks) {
                    if(track.state.equals("old")) {
                        newOld = track;
                    } else if(track.state.equals("now") && track.isNow()) {
                        newNow = track;
                    } else if(track.state.equals("next") && track.isFuture()) {
                        newNext = track;
                    }
                }
            }
            lastOld = newOld;
            lastNow = newNow;
            lastNext = newNext;

            if(listener != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.debug(LOG_SOURCE, "update", "Station ID %d", stationId);
                        listener.onTrackUpdate(stationId, lastOld, lastNow, lastNext);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private class TrackUpdateTask extends TimerTask {
        @Override
        public void run() {
            update();
        }
    }
}
