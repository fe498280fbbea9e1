package com.elvezo.omarhanaalhamdulillah;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache entries of one cache file, by track address. Every status change is told to the
 * status callback. The cache service and its helper services share maps, so every access is
 * synchronized; the callbacks run outside the lock.
 */
public class AudioCacheMap {

    public interface EntryDeleteCallback {
        void onEntryDeleted(String key, String value, boolean success);
    }

    /**
     * A shared map that stands for no cache.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    EntryDeleteCallback deleteCallback;
    StatusCallback statusCallback;

    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(EntryDeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    /**
     * The entry, or an empty one for an unknown key.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isDownloaded(String key) {
        return getItem(key).flagged;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        entry(key).flagged = downloaded;
    }

    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            entry(key).status = status;
        }
        StatusCallback callback = statusCallback;
        if (callback != null) {
            callback.onStatusChanged(key, status);
        }
    }

    public synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    public synchronized void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    /**
     * A complete copy is recorded, with its path.
     */
    public synchronized boolean isInCache(String key) {
        CacheItem item = getItem(key);
        return item.flagged && item.path.length() > 0;
    }

    /**
     * "" when no path is recorded.
     */
    public synchronized String getPath(String key) {
        return getItem(key).path;
    }

    public synchronized void setPath(String key, String path) {
        entry(key).path = path;
    }

    /**
     * The cache folder, in the app's files.
     */
    public String getFolder() {
        return new File(AudioApplication.getContext().getFilesDir(), "audio_cache").getPath();
    }

    /**
     * A path in the cache folder named after the address, keeping its file extension.
     */
    public String makePath(String uri) {
        String name = uri.substring(uri.lastIndexOf('/') + 1);
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        int dot = name.lastIndexOf('.');
        String extension = dot >= 0 ? name.substring(dot) : "";
        return getFolder() + "/" + Integer.toHexString(uri.hashCode()) + extension;
    }

    /**
     * Copies in the other map's entries. A complete copy wins over an incomplete one; when both
     * have a complete copy at different paths, the other one's file is deleted and the delete is
     * told to the delete callback.
     */
    public void merge(AudioCacheMap other) {
        List<String[]> deletes = new ArrayList<>();
        Map<String, CacheItem> theirs;
        synchronized (other) {
            theirs = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                CacheItem their = entry.getValue();
                if (mine == null || (!mine.flagged && their.flagged)) {
                    items.put(entry.getKey(), their);
                } else if (mine.flagged && their.flagged && !mine.path.equals(their.path)) {
                    deletes.add(new String[]{entry.getKey(), their.path});
                }
            }
        }
        for (String[] delete : deletes) {
            boolean success = new File(delete[1]).delete();
            EntryDeleteCallback callback = deleteCallback;
            if (callback != null) {
                callback.onEntryDeleted(delete[0], delete[1], success);
            }
        }
    }

    synchronized JSONArray toJson() throws JSONException {
        JSONArray json = new JSONArray();
        for (CacheItem item : items.values()) {
            JSONObject entry = new JSONObject();
            entry.put("key", item.filename);
            entry.put("path", item.path);
            entry.put("status", item.status.name());
            entry.put("downloaded", item.flagged);
            entry.put("progress", item.progress);
            json.put(entry);
        }
        return json;
    }

    /**
     * Adds the entries read from a cache file. Entries this map already has are newer and stay.
     */
    synchronized void readJson(JSONArray json) throws JSONException {
        for (int i = 0; i < json.length(); i++) {
            JSONObject entry = json.getJSONObject(i);
            String key = entry.getString("key");
            if (!items.containsKey(key)) {
                CacheItem item = entry(key);
                item.path = entry.getString("path");
                item.status = CacheItem.Status.valueOf(entry.getString("status"));
                item.flagged = entry.getBoolean("downloaded");
                item.progress = entry.getInt("progress");
            }
        }
    }
}
