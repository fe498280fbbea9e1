/*
 * Handles one ringtone request per intent on the IntentService worker thread. It reads the track,
 * its asset folder and the sound type from extras, then picks the matching public folder. It
 * registers a media-store row flagged for that type, copies the track's bytes into it and makes it
 * the system default for that type. Any I/O or runtime failure on the way turns the answer into
 * ERROR. Either way, one local broadcast named by the prefix plus the result reports the outcome.
 */
package com.elvezo.omarhanaalhamdulillah;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to the shared ringtone, notification or alarm folder, adds it to the media store
 * as that kind of sound and makes it the default one. It answers RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Prefix for both the extra keys read here and the broadcast action names sent back.
     */
    private static final String PREFIX = "com.elvezo.omarhanaalhamdulillah.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // With no intent there is no request, so nothing is broadcast.
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type means a phone ringtone. A value other than alarm or notification also
        // lands in the ringtones folder, while all three IS_ flags below are then false.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = "RINGTONE_SET";
        try {
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            // Takes the part of the address after its last slash, e.g. "audio/track.mp3" gives
            // "track.mp3". An address with no slash is used whole, since lastIndexOf returns -1
            // and the substring starts at 0.
            String name = item.url.substring(item.url.lastIndexOf('/') + 1);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // For each of the three known types exactly one of these three flags is true.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            File file = null;
            // From Android 10 the media store names the file in the folder and the app writes it
            // through the store; before that the app writes the file and gives its path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // If the folder cannot be made, opening the output file below throws and the
                // request is answered with ERROR.
                dir.mkdirs();
                file = new File(dir, name);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            }
            // The row is inserted before any bytes are copied. From Android 10 the returned uri is
            // also where the copy writes.
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IOException("The media store did not take " + name);
            }
            // An asset is opened under the folder when one is given, e.g. folder "audio" and url
            // "a.mp3" open "audio/a.mp3"; any other track is read from its URL. Both streams close
            // when the copy ends or fails.
            try (InputStream in = item.isAsset()
                    ? getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url)
                    : new URL(item.url).openStream();
                 OutputStream out = file != null ? new FileOutputStream(file)
                         : getContentResolver().openOutputStream(uri)) {
                byte[] buffer = new byte[8192];
                int count;
                // read returns -1 at end of stream; only the count bytes it filled are written.
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            // Reached only after the whole copy succeeds, so a failed copy never becomes the
            // default.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent(PREFIX + result);
        // A receiver's filter must list the default category for this broadcast to match it.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
