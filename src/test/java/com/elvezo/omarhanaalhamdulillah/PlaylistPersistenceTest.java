/*
 * Checks how the screen and both playlist managers keep a playlist in a JSON file under the app's
 * files directory. Screen tests build the launcher activity from the launch intent and move it
 * through its lifecycle, then edit the saved JSON to see whether the next start reads it. Manager
 * tests feed intents straight to the manager's onStartCommand and run the worker with host.run().
 * A local receiver collects the broadcasts, and ask() turns them, together with the stored STATUS
 * preference, into one string to compare against. The manager field chooses which manager prefix()
 * and in() build names for, so it must be set before they are called.
 */
package com.elvezo.omarhanaalhamdulillah;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * The screen keeps its playlist in Audio369751_playlist.json through its playlist
 * manager, and both managers answer LOAD, EXPAND, SAVE and CANCEL.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistPersistenceTest {

    private static final String FILE = "Audio369751_playlist.json";
    /**
     * Prefix shared by the extra keys of both managers, such as FILENAME, STATUS and PLAYLIST_ID.
     */
    private static final String X = "com.elvezo.omarhanaalhamdulillah.PlaylistManager.extra.";
    /**
     * One day in milliseconds. Timestamps are pushed back by a day plus a minute to cross the
     * default 24 h limit.
     */
    private static final long DAY = 86400000L;

    private final ServiceHost host = ServiceHost.forScreen();
    /**
     * Filled by the receiver that manages() registers, and cleared at the start of each ask().
     */
    private final List<Intent> got = new ArrayList<>();
    private Class<? extends Service> manager;

    @Test
    public void playlistIsSavedReadAgainOnRestartAndRefreshed() throws Exception {
        ActivityController<? extends Audio369751> controller = start();
        // Deleting the file first proves that the file read below is the one written when the
        // screen stops.
        new File(host.app.getFilesDir(), FILE).delete();
        controller.pause().stop();
        host.run();
        // Saved on stop; a title changed in the file shows when the screen comes back.
        JSONObject saved = read(FILE);
        track(saved).put("title", "Changed");
        write(FILE, saved);
        // The edited title appears after restart, so the screen reads the file again instead of
        // keeping its list in memory.
        Audio369751 screen = controller.restart().resume().get();
        host.run();
        assertEquals("Changed", row(screen));

        shadowOf(screen).clickMenuItem(R.id.refresh);
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // While refreshing, the refresh item carries an action view. The view is removed once
        // host.run() has let the refresh finish.
        assertNotNull(refresh.getActionView());
        host.run();
        assertNull(refresh.getActionView());
        // Refreshing rebuilds the list from the app's resources, replacing "Changed" with "Low
        // tone", and writes the rebuilt list back to the file.
        assertEquals("Low tone", row(screen));
        assertEquals("Low tone", track(read(FILE)).getString("title"));
    }

    @Test
    public void laterStartReadsFileUnlessOldOrBroken() throws Exception {
        stop(start());
        JSONObject saved = read(FILE);
        track(saved).put("title", "Changed");
        write(FILE, saved);
        ActivityController<? extends Audio369751> next = start();
        assertEquals("Changed", row(next.get()));
        stop(next);
        saved = read(FILE);
        // Makes the saved file older than one day, so the next start ignores it and falls back to
        // the resource list.
        saved.put("timestamp", saved.getLong("timestamp") - DAY - 60000);
        write(FILE, saved);
        next = start();
        assertEquals("Low tone", row(next.get()));
        stop(next);
        // A lone "{" is not valid JSON. The start still shows the resource list and overwrites the
        // broken file with it.
        Files.write(new File(host.app.getFilesDir(), FILE).toPath(), "{".getBytes(UTF_8));
        assertEquals("Low tone", row(start().get()));
        assertEquals("Low tone", track(read(FILE)).getString("title"));
    }

    @Test
    public void managersAnswerLoadExpandSaveAndCancel() throws Exception {
        // Both managers must give the same answers, so the same sequence runs once for each, with
        // that manager's own static holder of the current playlist.
        manages(Audio369751_PlaylistManager.class, Audio369751_PlaylistManager::setCurrentPlaylist);
        manages(Audio369747_PlaylistManager.class, Audio369747_PlaylistManager::setCurrentPlaylist);
    }

    private void manages(Class<? extends Service> type, Consumer<Playlist> holder) throws Exception {
        manager = type;
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(prefix() + "broadcast." + name);
        }
        // The default category is added to the filter alongside the actions.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);

        // A stopped audio service holding the playlist is handed the expanded one.
        Playlist original = new Playlist.PlaylistExpander("list", "Title").build();
        holder.accept(original);
        // The audio service holds the same playlist object as the manager. After EXPAND, that
        // service sees the three expanded tracks.
        host.service(AudioService.class).setPlaylist(original);
        Intent expand = in("EXPAND", "m.json").putExtra(X + "SAVE_AFTER_EXPANDING", true)
                .putExtra(X + "FILES_RES_ID", R.array.Audio369751_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audio369751_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio369751_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio369751_track_types);
        // Answers read as ACTION:ID then the stored status. "PLAYLIST_SAVED:null" means the saved
        // broadcast carried neither STATUS nor PLAYLIST_ID.
        assertEquals("PLAYLIST_EXPANDED:list PLAYLIST_SAVED:null SAVED", ask(expand));
        assertEquals(3, host.service(AudioService.class).getPlaylist().size());
        assertEquals("PLAYLIST_LOADED:list FRESH", ask(in("LOAD", "m.json")));
        assertEquals("PLAYLIST_SAVED:null SAVED", ask(in("SAVE", "n.json")));
        JSONObject saved = read("n.json");
        assertEquals("Title", saved.getJSONObject("playlist").getString("title"));
        assertEquals(3, saved.getJSONObject("playlist").getJSONArray("tracks").length());

        // Error paths: no file name, a broken file, no file, a file older than the default 24 h, nothing to expand or save, a cancel.
        assertEquals("ERROR:ERROR_LOADING ERROR_LOADING", ask(in("LOAD", null)));
        Files.write(new File(host.app.getFilesDir(), "b.json").toPath(), "{".getBytes(UTF_8));
        assertEquals("PLAYLIST_NOT_LOADED:ERROR_LOADING ERROR_LOADING", ask(in("LOAD", "b.json")));
        assertEquals("PLAYLIST_NOT_LOADED:NOT_FOUND NOT_FOUND", ask(in("LOAD", "none.json")));
        // saved still holds the n.json content read above, so only its timestamp changes.
        saved.put("timestamp", System.currentTimeMillis() - DAY - 60000);
        write("n.json", saved);
        assertEquals("PLAYLIST_NOT_LOADED:STALE STALE", ask(in("LOAD", "n.json")));
        // With no current playlist, both EXPAND and SAVE have nothing to work on and report
        // errors.
        holder.accept(null);
        assertEquals("ERROR:ERROR_EXPANDING ERROR_EXPANDING", ask(expand));
        assertEquals("ERROR:ERROR_SAVING ERROR_SAVING", ask(in("SAVE", "n.json")));
        // Both intents are queued before host.run() runs the worker, so the CANCEL arrives in time
        // to stop the LOAD.
        assertEquals("ERROR:CANCELLED_LOADING CANCELLED_LOADING", ask(in("LOAD", "m.json"), in("CANCEL", null)));
    }

    private String prefix() {
        // Underscores in the class name become dots. For example, Audio369751_PlaylistManager
        // gives "com.elvezo.omarhanaalhamdulillah.Audio369751.PlaylistManager.".
        return "com.elvezo.omarhanaalhamdulillah." + manager.getSimpleName().replace('_', '.') + ".";
    }

    private Intent in(String action, String filename) {
        Intent intent = new Intent(prefix() + "action." + action, null, host.app, manager);
        // A null file name leaves FILENAME unset, which the LOAD error case relies on.
        return filename == null ? intent : intent.putExtra(X + "FILENAME", filename);
    }

    /**
     * Hands the intents to the manager as the system would, runs its worker, and lists the
     * broadcasts (with their STATUS or PLAYLIST_ID) and the stored status.
     */
    private String ask(Intent... intents) {
        got.clear();
        for (Intent intent : intents) {
            // Calling onStartCommand directly queues every intent before any of them is processed.
            host.service(manager).onStartCommand(intent, 0, 0);
        }
        host.run();
        StringBuilder answer = new StringBuilder();
        for (Intent broadcast : got) {
            String status = broadcast.getStringExtra(X + "STATUS");
            // prefix().length() + 10 skips the prefix plus the 10 characters of "broadcast.",
            // leaving names such as PLAYLIST_LOADED.
            answer.append(broadcast.getAction().substring(prefix().length() + 10)).append(':')
                    .append(status != null ? status : broadcast.getStringExtra(X + "PLAYLIST_ID")).append(' ');
        }
        // The preferences file is named by the prefix without its trailing dot. A null here means
        // no status was stored.
        return answer + host.app.getSharedPreferences(prefix().substring(0, prefix().length() - 1), 0).getString("STATUS", null);
    }

    private ActivityController<? extends Audio369751> start() throws Exception {
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        ActivityController<? extends Audio369751> controller = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Audio369751.class), launch).setup();
        host.run();
        return controller;
    }

    private void stop(ActivityController<? extends Audio369751> controller) {
        // Destroying the screen between starts makes the next start() build a new instance, which
        // must read the file on its own.
        controller.pause().stop().destroy();
        host.run();
    }

    private static String row(Audio369751 screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Measure specs of 0 are UNSPECIFIED. Laying out at 1000 x 1000 then binds at least the
        // first row so getChildAt(0) exists.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        return ((TextView) list.getChildAt(0).findViewById(R.id.row_title)).getText().toString();
    }

    private static JSONObject track(JSONObject file) throws Exception {
        return file.getJSONObject("playlist").getJSONArray("tracks").getJSONObject(0);
    }

    private JSONObject read(String name) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(host.app.getFilesDir(), name).toPath()), UTF_8));
    }

    private void write(String name, JSONObject json) throws Exception {
        Files.write(new File(host.app.getFilesDir(), name).toPath(), json.toString().getBytes(UTF_8));
    }
}
