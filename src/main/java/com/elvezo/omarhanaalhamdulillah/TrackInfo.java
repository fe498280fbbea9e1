package com.elvezo.omarhanaalhamdulillah;

/**
 * A track's details from its own tags.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
