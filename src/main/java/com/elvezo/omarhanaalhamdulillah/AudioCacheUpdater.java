/*
 * Runs on the IntentService worker thread as a foreground service, with the notification set up by
 * AudioCacheSaver. Null intents and other actions are dropped with no broadcast. If no map is
 * registered for the filename, one is read from the file just for this update and is never
 * registered.
 */
package com.elvezo.omarhanaalhamdulillah;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in another cache file: KEY is complete at PATH in the cache
 * AUDIO_CACHE_FILENAME, whose registered map, or else its file, is updated and saved. It answers
 * SAVED, echoing AUTOPLAY and AUTOPLAY_INTENT, or ERROR.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"com.example.app.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.example.app.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.app.extra.KEY");
        String path = intent.getStringExtra("com.example.app.extra.PATH");
        // The action starts as SAVED and changes to ERROR only on failure. KEY is attached either
        // way, while PATH and the autoplay extras are attached only on success.
        Intent broadcast = new Intent("com.example.app.AudioCacheUpdater.broadcast.SAVED");
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                map = new AudioCacheMap(null);
                try {
                    // A corrupt file throws IOException, JSONException or IllegalArgumentException
                    // (an unknown status name) and ends as ERROR. Only a missing file is
                    // tolerated.
                    AudioCacheLoader.read(this, filename, map);
                } catch (FileNotFoundException e) {
                    // A new cache file starts empty.
                }
            }
            // Path, flag and status are set together, so isInCache reports true whenever the path
            // is non-empty. The status change also reaches the map's status callback, if one is
            // set.
            map.setPath(key, path);
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            // The whole map is written back, including any changes other services made to a
            // registered map.
            AudioCacheSaver.write(this, filename, map);
            broadcast.putExtra("com.example.app.extra.PATH", path);
            broadcast.putExtra("com.example.app.extra.AUTOPLAY",
                    intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false));
            broadcast.putExtra("com.example.app.extra.AUTOPLAY_INTENT",
                    (PendingIntent) intent.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT"));
        } catch (IOException | JSONException | IllegalArgumentException e) {
            broadcast.setAction("com.example.app.AudioCacheUpdater.broadcast.ERROR");
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.app.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
