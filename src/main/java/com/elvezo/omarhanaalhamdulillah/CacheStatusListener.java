package com.elvezo.omarhanaalhamdulillah;

/**
 * The cache entries of tracks, by their address, as a bound client reads and changes them.
 */
public interface CacheStatusListener {
    void setItemStatus(String key, CacheItem.Status status);

    void setItemProgress(String key, int progress);

    void setItemFlag(String key, boolean flag);

    CacheItem getItem(String key);

    boolean isItemDownloaded(String key);

    boolean isItemInCache(String key);

    String getItemPath(String key);
}
