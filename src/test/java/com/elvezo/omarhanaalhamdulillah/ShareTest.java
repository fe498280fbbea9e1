/*
 * Checks the text of the ACTION_SEND intent that the screen starts for sharing. The saved playlist
 * holds a URL track with album, artist and year, plus a plain asset. A row's context menu shares
 * that row: the details go in parentheses after the title, followed by the URL for a web track.
 * The options menu names the app before anything has played. It shares the playing track's title
 * and URL without details, and the list's current track once playback is stopped.
 */
package com.elvezo.omarhanaalhamdulillah;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileOutputStream;

/**
 * The options menu's Share and the track context menu's Share send a text naming the track.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    /**
     * JUnit makes a new test object for each test, so each test gets its own host.
     */
    private final ServiceHost host = ServiceHost.forScreen();
    private Audio369751 activity;

    /** Opens the launcher screen on a saved playlist of a web track with details and a plain asset. */
    private void launch() throws Exception {
        try (FileOutputStream out = host.app.openFileOutput("Audio369751_playlist.json", 0)) {
            out.write(("{\"timestamp\":" + System.currentTimeMillis() + ",\"playlist\":{\"defaultType\":\"ASSET\",\"tracks\":["
                    + "{\"title\":\"Song\",\"url\":\"http://127.0.0.1:9/song.mp3\",\"source\":\"URL\",\"album\":\"Album\",\"artist\":\"Artist\",\"year\":\"1999\"},"
                    + "{\"title\":\"Tone\",\"url\":\"tone_low.ogg\",\"source\":\"ASSET\"}]}}").getBytes("UTF-8"));
        }
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        activity = Robolectric.buildActivity(Audio369751.class, launch).setup().get();
        host.run();
    }

    private String shared() {
        // Takes the intent off the started-activity queue, so each share is read once and the next
        // call sees the next share.
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private String shareRow(int row) {
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).performLongClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Share is the context menu's last item, so its index is taken from the item count.
        items.performItemClick(null, items.getCount() - 1, 0);
        return shared();
    }

    @Test
    public void sharesTracksOrTheAppName() throws Exception {
        launch();
        assertEquals("Listening to Song (Album, Artist, 1999) http://127.0.0.1:9/song.mp3", shareRow(0));
        assertEquals("Listening to Tone", shareRow(1));
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Audio Playlist", shared());
    }

    @Test
    public void sharesThePlayingOrStoppedTrack() throws Exception {
        // Gives every data source a duration of 3000 ms and no preparation delay, so the shadow
        // player can prepare the URL track without the network.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        launch();
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(0).performClick();
        // Delivers the play request to the audio service, so the service holds the playing track.
        host.run();
        shadowOf(activity).clickMenuItem(R.id.share);
        // While the track plays, the text has only its title and URL, without album, artist and
        // year.
        assertEquals("Listening to Song http://127.0.0.1:9/song.mp3", shared());
        // Stopped, the service has no track and the list's current one is described.
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.run();
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Song (Album, Artist, 1999) http://127.0.0.1:9/song.mp3", shared());
    }
}
