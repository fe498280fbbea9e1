package com.elvezo.omarhanaalhamdulillah;

/**
 * Told of every status change of a cache entry.
 */
public interface StatusCallback {
    void onStatusChanged(String file, CacheItem.Status status);
}
