package com.veldatro.android.ndr.api;

import com.veldatro.android.ndr.models.Track;
import com.veldatro.android.tools.CacheExpiration;

import java.util.List;

/**
 * Server response holding a list of tracks.
 */

@CacheExpiration(-1)
public final class TracksResponse {

    /**
     * Tracks returned by the server; may be null if the response carried none.
     */
    public List<Track> tracks;

}
