package com.elvezo.omarhanaalhamdulillah;

/**
 * Receives a track's details, or null when it has none.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
