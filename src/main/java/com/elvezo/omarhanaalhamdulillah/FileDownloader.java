/*
 * Downloads one address to one file per queued request on the service's worker thread and
 * broadcasts each stage locally. onStartCommand runs on the main thread as each intent arrives and
 * records cancelled addresses in a shared set, which onHandleIntent checks before connecting and
 * again before writing each chunk. A CANCEL intent is also queued, so it later reaches
 * onHandleIntent, which clears its leftover entry.
 */
package com.elvezo.omarhanaalhamdulillah;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and reports DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR. Every broadcast echoes AUDIO_CACHE_FILENAME; DOWNLOADED carries
 * all of the request's extras. A response of one of the UNACCEPTABLE_MIME_TYPES is refused. The
 * CANCEL action is acted on as it arrives, so it stops a download that is running.
 */
public class FileDownloader extends IntentService {

    private static final String PREFIX = "com.example.app.";

    private final Set<String> cancelledUris = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The address is recorded before super queues the intent, so a download already running
        // sees it at its next chunk.
        if (intent != null && (PREFIX + "FileDownloader.action.CANCEL").equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
            if (fromUri != null) {
                cancelledUris.add(fromUri);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fromUri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
        // Download requests carry no action, so any intent with an action here is taken as the
        // queued copy of a CANCEL.
        if (intent.getAction() != null) {
            // A CANCEL reaches here after the download it was for; it must not stop a later one.
            cancelledUris.remove(fromUri);
            return;
        }
        File file = new File(intent.getStringExtra(PREFIX + "extra.TO_PATH"));
        // Covers a cancel that arrived while this request was still waiting in the queue.
        if (cancelledUris.remove(fromUri)) {
            send("CANCELLED", intent, null);
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // A status of 400 or above becomes an IOException, which the catch below reports as
            // ERROR.
            if (code >= 400) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String mimeType = connection.getContentType();
            if (mimeType != null) {
                // Parameters and case are dropped before the check, so "Audio/MPEG; charset=x" is
                // compared as "audio/mpeg".
                mimeType = mimeType.split(";")[0].trim().toLowerCase(Locale.US);
                ArrayList<String> refused = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
                if (refused != null && refused.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType);
                }
            }
            // This is -1 when the server sends no length, and TOTAL_BYTES then carries -1.
            long total = connection.getContentLengthLong();
            send("DOWNLOADING", intent, null);
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // The check comes before the write, so a cancelled download leaves no partial
                    // file: the stream is closed first so the file can be deleted.
                    if (cancelledUris.remove(fromUri)) {
                        out.close();
                        file.delete();
                        send("CANCELLED", intent, null);
                        return;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    Intent progress = new Intent();
                    progress.putExtra(PREFIX + "extra.PROGRESS_BYTES", done);
                    progress.putExtra(PREFIX + "extra.TOTAL_BYTES", total);
                    // One broadcast per read. For a 40000-byte body with full reads,
                    // PROGRESS_BYTES goes 16384, 32768, 40000; shorter reads give more steps.
                    send("PROGRESS", intent, progress);
                }
            }
            // The request itself is passed as extras, so every extra it carried is copied onto
            // DOWNLOADED.
            send("DOWNLOADED", intent, intent);
        } catch (IOException | RuntimeException e) {
            // A partial file is removed. A non-HTTP address fails the cast above with a
            // RuntimeException and ends here too.
            file.delete();
            Intent error = new Intent();
            error.putExtra(PREFIX + "extra.ERROR_MESSAGE", e.getMessage());
            send("ERROR", intent, error);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Sends FileDownloader.broadcast.NAME with the extras given, the address, the target path and
     * the cache file's name.
     */
    private void send(String name, Intent request, Intent extras) {
        Intent broadcast = new Intent(PREFIX + "FileDownloader.broadcast." + name);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (extras != null) {
            broadcast.putExtras(extras);
        }
        // These are put after the given extras, so the request's values replace any keys of the
        // same name in them.
        broadcast.putExtra(PREFIX + "extra.FROM_URI", request.getStringExtra(PREFIX + "extra.FROM_URI"));
        broadcast.putExtra(PREFIX + "extra.TO_PATH", request.getStringExtra(PREFIX + "extra.TO_PATH"));
        broadcast.putExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME",
                request.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
