package com.elvezo.omarhanaalhamdulillah;

/**
 * One track's entry in an audio cache: the key it is filed under, where its copy is, whether the
 * copy is complete, and its download or playback status.
 */
public class CacheItem {

    public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED, PAUSED }

    /**
     * The key, the track's address.
     */
    public String filename;
    public String path = "";
    public Status status = Status.NONE;
    /**
     * Set while a complete copy is at the path.
     */
    public boolean flagged;
    public int progress;

    CacheItem(String filename) {
        this.filename = filename;
    }

    /**
     * An entry for no track.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
