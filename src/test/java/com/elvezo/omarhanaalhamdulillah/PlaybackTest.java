/*
 * Drives the launcher screen against the real AudioService and checks what the screen shows
 * alongside what the service reports. Each helper performs one action, such as a click, a menu
 * pick, a row tap or a clock advance, and then calls host.run() so the checks that follow see the
 * result. The open() helper builds the screen from the launch intent and lays it out. The save()
 * helper writes a playlist file with a chosen number of tracks. It must run before open(), or
 * before a direct service start, so the file already exists when it is loaded.
 */
package com.elvezo.omarhanaalhamdulillah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Playback from the launcher screen through the real AudioService. ShadowMediaPlayer makes every
 * track 3 s long.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private ServiceHost host;
    private Audio369751 activity;

    private void open() throws Exception {
        host = ServiceHost.forScreen();
        // Gives every data source a 3000 ms duration and no preparation delay, which is why the
        // total time reads "0:03".
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        // Resolves the launcher activity class from the package manager rather than naming it
        // directly. setup() then takes it through create, start and resume.
        activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Audio369751.class), launch).setup().get();
        host.run();
        View root = activity.getWindow().getDecorView();
        // Without a measure and layout pass the RecyclerView binds no rows, and
        // findViewHolderForAdapterPosition in row() would return null.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
    }

    /**
     * A host with no screen, and the screen's playlist file saved with n web tracks "T0".. at
     * 127.0.0.1 (ShadowMediaPlayer never fetches them).
     */
    private void save(int n) throws Exception {
        // A host without a screen is enough to write the file. open() later replaces it with a
        // screen host.
        host = new ServiceHost();
        String[] urls = new String[n];
        String[] titles = new String[n];
        String[] types = new String[n];
        for (int i = 0; i < n; i++) {
            urls[i] = "http://127.0.0.1/" + i + ".ogg";
            titles[i] = "T" + i;
            types[i] = "URL";
        }
        // The titles array is passed twice, so each track's second text field equals its title
        // "Tn".
        Playlist list = new Playlist.PlaylistExpander("web", "Web").addTracks(urls, titles, titles, types).build();
        // This is the same file name that the screen's playlist manager reads, so the screen
        // opened next shows these tracks.
        new Playlist.PlaylistLoader(list).saveToFile(host.app, "Audio369751_playlist.json");
    }

    private void tap(int id) {
        // host.run() after the click lets the service's work triggered by it finish before any
        // assertion.
        activity.findViewById(id).performClick();
        host.run();
    }

    /**
     * The index is an adapter position. It works only after open() has laid the list out.
     */
    private void row(int index) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(index).itemView.performClick();
        host.run();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        host.run();
    }

    private void idle(long ms) {
        // Advances the main looper clock, so ShadowMediaPlayer's 3 s tracks progress and the
        // screen's timers fire.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        host.run();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    @Test
    public void rowPlaysAndPauseThenPlayResumesWithBlinkingTime() throws Exception {
        open();
        row(1);
        assertEquals("Middle tone", text(R.id.track_title));
        // The seek bar maximum and the total time both come from the 3000 ms duration set in
        // open().
        assertEquals("0:03", text(R.id.time_total));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        idle(1500);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        assertEquals(3000, seekBar.getMax());
        assertTrue(seekBar.getProgress() >= 1000);
        // The 1500 ms played is shown floored to whole seconds, so "0:01".
        assertEquals("0:01", text(R.id.time_current));

        tap(R.id.pause);
        assertTrue(shown(R.id.play));
        // The position is captured while paused, so after resuming it can be checked not to have
        // gone backwards.
        int position = service().getPosition();
        idle(500);
        // While paused the current time blinks: it is hidden after 500 ms and shown again after
        // another 500 ms.
        assertFalse(shown(R.id.time_current));
        idle(500);
        assertTrue(shown(R.id.time_current));

        tap(R.id.play);
        assertTrue(service().isPlaying());
        assertTrue(service().getPosition() >= position);
        assertTrue(shown(R.id.pause));
        idle(500);
        // Once playback resumes the blinking stops, so the time is still visible after 500 ms.
        assertTrue(shown(R.id.time_current));
    }

    @Test
    public void prevNextSeekStopAndPlayAgain() throws Exception {
        open();
        // Nothing playing: Next moves the list's cursor only.
        int cursor = service().getPlaylist().getCurrentIndex();
        tap(R.id.next);
        // The default list has three tracks and Next wraps around. For example, a cursor at 2
        // moves to 0.
        assertEquals((cursor + 1) % 3, service().getPlaylist().getCurrentIndex());
        assertFalse(service().hasTrack());
        assertTrue(shown(R.id.play));

        // Worked order: row 2, then Next wraps to index 0 ("Low tone"). Prev goes 0 to 2, and Prev
        // again goes 2 to 1 ("Middle tone").
        row(2);
        tap(R.id.next);
        assertEquals("Low tone", text(R.id.track_title));
        tap(R.id.prev);
        tap(R.id.prev);
        assertEquals("Middle tone", text(R.id.track_title));

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Calls the listener with fromUser true, as a drag would. A value of 2000 seeks the
        // service to 2000 ms and shows "0:02".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.run();
        assertEquals(2000, service().getPosition());
        assertEquals("0:02", text(R.id.time_current));

        menu(R.id.stop);
        assertFalse(service().hasTrack());
        assertTrue(shown(R.id.play));
        // Stop clears the track and resets both the seek bar and the current time to zero.
        assertEquals(0, seekBar.getProgress());
        assertEquals("0:00", text(R.id.time_current));

        tap(R.id.play);
        // Play after Stop starts the track at the list's cursor, which is still index 1 from the
        // earlier Prev presses.
        assertEquals("Middle tone", service().getTrackTitle());
        assertTrue(shown(R.id.pause));
    }

    @Test
    public void shuffleAndRepeatAreSetShownStoredAndObeyed() throws Exception {
        open();
        // Shuffle and repeat modes are stored under the keys PLAYLIST_MODE and REPEAT_MODE in this
        // preferences file.
        SharedPreferences prefs = activity.getSharedPreferences("com.elvezo.omarhanaalhamdulillah.AudioActivity", 0);
        ImageView shuffle = activity.findViewById(R.id.indicator_shuffle);
        ImageView repeat = activity.findViewById(R.id.indicator_repeat);
        // The indicator's color filter stands for its state. Comparing it against the value
        // captured here shows whether the indicator changed.
        Object sequential = shuffle.getColorFilter();
        tap(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        assertNotEquals(sequential, shuffle.getColorFilter());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getShuffleMode());
        assertEquals(sequential, shuffle.getColorFilter());

        Object off = repeat.getColorFilter();
        // Each tap on the repeat indicator advances OFF to ONE_TRACK to ALL_TRACKS, and from there
        // back to OFF.
        tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        tap(R.id.indicator_repeat);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertNotEquals(off, repeat.getColorFilter());
        // A detached PopupMenu gives a Menu to inflate the options menu into, so
        // onPrepareOptionsMenu can be checked for which repeat item it marks.
        Menu options = new PopupMenu(activity, repeat).getMenu();
        activity.getMenuInflater().inflate(R.menu.audio_list_options_menu, options);
        activity.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());

        // ALL_TRACKS: the last track's end plays the first.
        row(2);
        // 3100 ms is just past the 3 s track end. Under ALL_TRACKS, the end of row 2 wraps to
        // index 0, "Low tone".
        idle(3100);
        assertEquals("Low tone", text(R.id.track_title));
        // ONE_TRACK: the track plays again.
        menu(R.id.repeat_mode_single);
        idle(3100);
        assertEquals("Low tone", service().getTrackTitle());
        assertTrue(service().isPlaying());
        // OFF: playback stops after the last track.
        tap(R.id.indicator_repeat);
        tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, service().getRepeatMode());
        row(2);
        idle(3100);
        assertFalse(service().hasTrack());
        assertTrue(shown(R.id.play));
    }

    @Test
    public void shuffledTracksAndPrevFollowOneDrawnOrder() throws Exception {
        save(10);
        open();
        tap(R.id.indicator_shuffle);
        menu(R.id.repeat_mode_all);
        row(0);
        List<String> titles = new ArrayList<>();
        // Twenty track ends over ten tracks covers two full passes through the shuffled order.
        for (int i = 0; i < 20; i++) {
            titles.add(service().getTrackTitle());
            idle(3100);
        }
        assertEquals(10, new HashSet<>(titles.subList(0, 10)).size());
        // The second pass repeats the first pass's order exactly, so a new order is not drawn when
        // the list wraps.
        assertEquals(titles.subList(0, 10), titles.subList(10, 20));
        assertNotEquals(List.of("T0", "T1", "T2", "T3", "T4", "T5", "T6", "T7", "T8", "T9"), titles.subList(0, 10));
        tap(R.id.prev);
        // After 20 ends the first drawn track plays again, so Prev steps back to the last track of
        // the drawn order, titles[9].
        assertEquals(titles.get(9), service().getTrackTitle());
    }

    @Test
    public void playIntentLoadsPlaylistIntoFreshService() throws Exception {
        save(3);
        // No screen is opened in this test, so the 3 s provider that open() would set is installed
        // here.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        Intent play = new Intent("com.elvezo.omarhanaalhamdulillah.audio.action.PLAY", null, host.app, AudioService.class);
        play.putExtra("com.elvezo.omarhanaalhamdulillah.extra.TRACK_INDEX", 1);
        // The service is handed a PendingIntent for the manager's load intent, letting a freshly
        // started service load the saved three-track list and then play index 1, "T1".
        play.putExtra("com.elvezo.omarhanaalhamdulillah.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1,
                Audio369751_PlaylistManager.createLoadIntent(host.app, "Audio369751_playlist.json"),
                PendingIntent.FLAG_IMMUTABLE));
        host.app.startService(play);
        host.run();
        assertTrue(service().isPlaying());
        assertEquals("T1", service().getTrackTitle());
    }

    @Test
    public void playbackErrorStopsAndShowsItsMessage() throws Exception {
        open();
        // Replaces the provider after open(), so only the data source that row(0) sets later gets
        // an error scheduled 1000 ms into the track.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(3000, 0);
            info.scheduleErrorAtOffset(1000, 1, 0);
            return info;
        });
        row(0);
        // 1500 ms passes the 1000 ms error offset but stays short of the 3 s end, so the stop is
        // caused by the error rather than by the track finishing.
        idle(1500);
        assertFalse(service().hasTrack());
        assertTrue(shown(R.id.play));
        assertTrue(text(R.id.track_title).contains("error"));
    }
}
