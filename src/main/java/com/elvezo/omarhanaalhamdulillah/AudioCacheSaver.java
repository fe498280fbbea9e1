/*
 * Each request names a cache file, and the map that AudioCacheService holds under that name is
 * written to it as JSON in private storage. The result is broadcast locally with the filename.
 * onStartCommand promotes the service to the foreground before IntentService queues the intent, so
 * onHandleIntent runs on the worker thread while the notification shows. AudioCacheUpdater also
 * uses write and startForeground.
 */
package com.elvezo.omarhanaalhamdulillah;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under a cache file's name to that file, as a foreground service, and
 * answers SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, so the service must show itself in the cache
     * notification channel at once.
     */
    static void startForeground(Service service) {
        service.startForeground(NotificationIdGenerator.next(),
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .setSmallIcon(android.R.drawable.stat_sys_download_done).build());
    }

    static void write(Context context, String filename, AudioCacheMap map) throws IOException, JSONException {
        // The JSON is fully built before the file is opened, so a JSONException leaves the old
        // file as it was. MODE_PRIVATE replaces the file's contents rather than appending to them.
        byte[] json = map.toJson().toString().getBytes("UTF-8");
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(json);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "SAVED";
        try {
            // If no map is registered under the name, nothing is written and the request ends as
            // ERROR, the same way a failed write does.
            if (map == null) {
                throw new IOException("No cache map for " + filename);
            }
            write(this, filename, map);
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        // Listeners tell the outcomes apart by the action's suffix, SAVED or ERROR.
        Intent broadcast = new Intent("com.example.app.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.app.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
