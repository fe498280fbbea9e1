/*
 * Serves audio and status pages from a local HttpServer and drives the track-info flow while the
 * metadata task works in the background, so results are polled for. start() saves a playlist
 * titled by track type and launches a screen. trackInfo() opens dialog 3 from a row, and shown()
 * waits for dialog 2 to replace it and reads its sections. The gate can hold responses to keep a
 * task in flight, and statusPage can be swapped to reach the error paths. The last test calls both
 * screens' callbacks directly, without the server.
 */
package com.elvezo.omarhanaalhamdulillah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/**
 * Track info from the list's context menu: dialog 3 while the metadata task runs, then dialog 2,
 * for asset, URL and live Shoutcast tracks served from 127.0.0.1; the failure paths; and the
 * track-info callbacks of both screens.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * The text the Shoutcast section must show; the served page and the hand-built ShoutcastInfo
     * in the last test both lead to it.
     */
    private static final String STATION = "Status: online\nListeners: 12 (9 unique)\nPeak listeners: 30\n"
            + "Max listeners: 100\nBitrate: 128 kbps";

    private HttpServer server;
    private String base;
    /**
     * Read by the server thread, hence volatile. The values map to 12 current, 1 online, 30 peak,
     * 100 max, 9 unique listeners, a bitrate of 128 and the station name.
     */
    private volatile String statusPage = "<html><body>12,1,30,100,9,128,Station One</body></html>";
    /**
     * A count of zero lets every request through at once; a test swaps in a latch of one to hold
     * responses until it counts down.
     */
    private volatile CountDownLatch gate = new CountDownLatch(0);

    @Before
    public void startServer() throws Exception {
        // Port 0 takes any free port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Paths ending in .html get the status page as text/html; any other path gets a small
            // audio/mpeg body.
            boolean html = exchange.getRequestURI().getPath().endsWith(".html");
            try {
                // Blocks only the handler thread, so the test thread stays free to cancel the task
                // meanwhile.
                gate.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            byte[] body = (html ? statusPage : "audio").getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html" : "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // Releases any handler still blocked on the gate before the server stops.
        gate.countDown();
        server.stop(0);
    }

    /**
     * Starts the screen from the launcher intent (under another class if given), after saving a
     * playlist of the given url/type pairs, titled by type and described as "About " + url.
     */
    private Audio369751 start(Class<? extends Audio369751> screen, String... urlsAndTypes) throws Exception {
        ServiceHost host = ServiceHost.forScreen();
        // With no pairs nothing is saved, and the screen expands its default playlist.
        if (urlsAndTypes.length > 0) {
            // Pairs are read two at a time; an odd last element is ignored.
            int n = urlsAndTypes.length / 2;
            String[] urls = new String[n], types = new String[n], about = new String[n];
            for (int i = 0; i < n; i++) {
                urls[i] = urlsAndTypes[2 * i];
                types[i] = urlsAndTypes[2 * i + 1];
                about[i] = "About " + urls[i];
            }
            // types fills two of the arguments, and the dialog later shows each track's type as
            // its title.
            Playlist playlist = new Playlist.PlaylistExpander(host.app).addTracks(urls, types, about, types).build();
            new Playlist.PlaylistLoader(playlist).saveToFile(host.app, "Audio369751_playlist.json");
        }
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        // Swapping the class keeps the launcher action and categories but opens the given screen
        // subclass.
        if (screen != null) {
            launch.setClass(host.app, screen);
        }
        Class<? extends Audio369751> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Audio369751.class);
        Audio369751 activity = Robolectric.buildActivity(type, launch).setup().get();
        host.run();
        return activity;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times, 20 ms apart (about ten seconds). Each round idles the main looper
        // so results posted from background tasks get handled.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Long-presses the row and picks Track info; dialog 3 shows.
     */
    private static Dialog trackInfo(Audio369751 activity, int row) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        assertTrue(list.getChildAt(row).performLongClick());
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Track info must be the first context menu item, since that item is the one clicked next.
        assertEquals("Track info", menu.getAdapter().getItem(0).toString());
        menu.performItemClick(null, 0, 0);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertEquals(Integer.valueOf(3), shadowOf(activity).getLastShownDialogId());
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        return progress;
    }

    /**
     * Waits for dialog 2, with dialog 3 gone, and gives its title, artist, Shoutcast and description sections ("-" when hidden).
     */
    private static String shown(Audio369751 activity) throws InterruptedException {
        await(() -> Integer.valueOf(2).equals(shadowOf(activity).getLastShownDialogId()));
        Dialog dialog = shadowOf(activity).getDialogById(2);
        assertTrue(dialog.isShowing());
        // Dialog 3 must be removed, not only hidden, once the info arrives.
        assertNull(shadowOf(activity).getDialogById(3));
        StringBuilder text = new StringBuilder();
        for (int id : new int[]{R.id.title_text, R.id.artist_text, R.id.shoutcast_text, R.id.description_text}) {
            TextView view = dialog.findViewById(id);
            // Each section ends in '|', with '-' for a hidden one; for example, a plain asset
            // gives ASSET|-|-|About tone_low.ogg|.
            text.append(view.getVisibility() == View.VISIBLE ? view.getText() : "-").append('|');
        }
        // Robolectric's showDialog runs onPrepareDialog only when it creates the dialog, Android's
        // every time; dropping it lets the next showDialog(2) fill it as Android would.
        activity.removeDialog(2);
        return text.toString();
    }

    @Test
    public void trackInfoShowsAssetUrlAndLiveTracks() throws Exception {
        Audio369751 activity = start(null, "tone_low.ogg", "ASSET", base + "/a.mp3", "URL", base + "/live", "LIVE");

        trackInfo(activity, 0);
        assertEquals("ASSET|-|-|About tone_low.ogg|", shown(activity));
        trackInfo(activity, 1);
        assertEquals("URL|-|-|About " + base + "/a.mp3|", shown(activity));
        trackInfo(activity, 2);
        // The live track's title gains a blank line and the station name from the page, and the
        // Shoutcast section lists the parsed counts.
        assertEquals("LIVE\n\nStation One|-|" + STATION + "|About " + base + "/live|", shown(activity));
    }

    @Test
    public void failedFetchesShowPageOrAppNameAndCancelStopsTask() throws Exception {
        // This page has no comma list, so the live track shows the page itself as its description.
        statusPage = "<html><body>Server busy</body></html>";
        Audio369751 activity = start(null, base + "/live", "LIVE", base + "/page.html", "URL", "missing.ogg", "ASSET");

        trackInfo(activity, 0);
        assertEquals("LIVE|-|-|" + statusPage + "|", shown(activity));
        assertEquals(statusPage, activity.lastErrorHtml);
        // /page.html is served as text/html, so the URL track also shows the page instead of
        // playing audio.
        statusPage = "<p>Moved</p>";
        trackInfo(activity, 1);
        assertEquals("URL|-|-|<p>Moved</p>|", shown(activity));
        trackInfo(activity, 2);
        // A missing asset falls back to the app name as its description.
        assertEquals("ASSET|-|-|Audio Playlist|", shown(activity));

        // Holding every response keeps the next task in flight until it is cancelled.
        gate = new CountDownLatch(1);
        Dialog progress = trackInfo(activity, 0);
        MetadataTask task = activity.pendingMetadataTask;
        // Cancelling the progress dialog cancels the task and clears the screen's pending
        // reference.
        progress.cancel();
        ShadowLooper.idleMainLooper();
        assertTrue(task.isCancelled());
        assertNull(activity.pendingMetadataTask);
        gate.countDown();
        await(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        ShadowLooper.idleMainLooper();
        // The last shown dialog is still 3: the cancelled task shows nothing when it finishes.
        assertEquals(Integer.valueOf(3), shadowOf(activity).getLastShownDialogId());
    }

    @Test
    public void secondScreenStartsAndCallbacksOfBothScreensShowTrackInfo() throws Exception {
        ShoutcastInfo info = new ShoutcastInfo();
        info.online = 1;
        info.currentListeners = 12;
        info.uniqueListeners = 9;
        info.peakListeners = 30;
        info.maxListeners = 100;
        info.bitrate = 128;
        TrackInfo tags = new TrackInfo();
        tags.artist = "Artist";
        AudioItem item = new AudioItem("Song", "Text", "song.ogg", AudioItem.Source.ASSET);

        Audio369747 second = (Audio369747) start(Audio369747.class);
        assertEquals(3, ((RecyclerView) second.findViewById(R.id.recycler)).getAdapter().getItemCount());
        // Each callback is fed directly, with no server or task, and opens dialog 2 with only its
        // own section filled.
        new Audio369747.ShoutcastInfoForwarder(second, item).onInfo(info);
        assertEquals("Song|-|" + STATION + "|Text|", shown(second));
        new Audio369747.TrackInfoFiller(second, item).onTrackInfo(tags);
        assertEquals("Song|Artist|-|Text|", shown(second));
        new Audio369747.PlainTrackInfoShower(second, item).run();
        assertEquals("Song|-|-|Text|", shown(second));
        new Audio369747.TrackInfoFailureNotice(second).run();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());

        Audio369751 first = start(null);
        new Audio369751ShoutcastInfoForwarder(first, item).onInfo(info);
        assertEquals("Song|-|" + STATION + "|Text|", shown(first));
        new Audio369751TrackInfoFiller(first, item).onTrackInfo(tags);
        assertEquals("Song|Artist|-|Text|", shown(first));
        new Audio369751PlainTrackInfoShower(first, item).run();
        assertEquals("Song|-|-|Text|", shown(first));
        // After both errors, lastErrorHtml holds the page sent with -1, not the later one sent
        // with -2.
        new Audio369751ShoutcastInfoForwarder(first, item).onError("<p>Bad</p>", -1);
        new Audio369751ShoutcastInfoForwarder(first, item).onError("<p>Other</p>", -2);
        assertEquals("<p>Bad</p>", first.lastErrorHtml);
        // Clears earlier toasts so the next check cannot pass on the second screen's toast.
        ShadowToast.reset();
        new Audio369751TrackInfoFailureNotice(first).run();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }
}
