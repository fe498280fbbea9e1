package com.elvezo.omarhanaalhamdulillah;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file into the map registered under its name, registering a new map when there is
 * none, and answers LOADED, FILE_NOT_FOUND or ERROR. MERGE_AND_DELETE is echoed in each answer.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Adds the file's entries to the map. A missing file throws FileNotFoundException.
     */
    static void read(Context context, String filename, AudioCacheMap map) throws IOException, JSONException {
        try (InputStream in = context.openFileInput(filename)) {
            map.readJson(new JSONArray(MetadataTask.readAll(in)));
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map == null) {
            map = new AudioCacheMap(null);
            AudioCacheService.putCacheMap(filename, map);
        }
        String result = "LOADED";
        try {
            read(this, filename, map);
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.example.app.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.app.extra.FILENAME", filename);
        broadcast.putExtra("com.example.app.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
