/*
 * Exercises the audio cache end to end under Robolectric. A local HTTP server serves 40000-byte
 * audio or HTML bodies, and can pause after the first 1000 bytes. A local-broadcast receiver
 * records each cache event name in order and keeps the latest download notification. Tests start
 * intents through a ServiceHost and either run all queued work or hand single intents over, so a
 * download can be cancelled or retargeted mid-stream. They then check broadcasts, item states,
 * files and notifications. newProcess clears the static cache maps to act as a restart for the
 * load and merge checks.
 */
package com.elvezo.omarhanaalhamdulillah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The audio cache: AudioCacheService downloads through FileDownloader from a local HTTP server,
 * cancels, deletes, and saves, loads and merges its map files.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Two prefixes are in use: E for the download, delete and play intents, X for broadcasts, the
     * filename extra and the save and load actions.
     */
    private static final String E = "com.elvezo.omarhanaalhamdulillah.", X = "com.example.app.";
    /**
     * Every response declares this length; it is sent as 1000 bytes, then the rest.
     */
    private static final int SIZE = 40000;

    private HttpServer server;
    /**
     * firstBytes opens once a slow response has sent its first 1000 bytes, and resume lets that
     * response finish. Both are one-shot latches.
     */
    private final CountDownLatch firstBytes = new CountDownLatch(1), resume = new CountDownLatch(1);
    private ServiceHost host;
    private final List<String> seen = new ArrayList<>();
    private Notification progressNote;
    /**
     * Incremented on the server's thread and read on the test thread, hence volatile.
     */
    private volatile int requests;

    /**
     * A new process: no cache maps, no receivers of earlier services.
     */
    private void newProcess() {
        // With the static maps cleared, the next service starts with none loaded, as after a
        // restart.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        host = ServiceHost.forScreen();
    }

    @Before
    public void setUp() throws Exception {
        newProcess();
        // AsyncTask work runs on the calling thread, so tasks finish inside host.run and deliver.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests++;
            String path = exchange.getRequestURI().getPath();
            // Paths starting with /page are served as text/html; all others as audio/mpeg.
            exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html" : "audio/mpeg");
            exchange.sendResponseHeaders(200, SIZE);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[1000]);
                out.flush();
                if (path.startsWith("/slow")) {
                    firstBytes.countDown();
                    // Holds the response mid-body, for up to ten seconds, so the test can act
                    // while the download is under way.
                    resume.await(10, TimeUnit.SECONDS);
                }
                out.write(new byte[SIZE - 1000]);
            } catch (InterruptedException e) {
                // An interruption surfaces as an error instead of finishing the body.
                throw new AssertionError(e);
            }
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"AudioCache.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS",
                "AudioCache.broadcast.DOWNLOADED", "FileDownloader.broadcast.CANCELLED", "AudioCache.broadcast.ERROR",
                "AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCache.broadcast.DELETED", "AudioCache.broadcast.SAVED"}) {
            filter.addAction(X + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the action's last segment, e.g. X + "AudioCache.broadcast.DOWNLOADED"
                // becomes "DOWNLOADED".
                String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                if ("PROGRESS".equals(name)) {
                    // Progress events are kept out of seen; only the download notification as it
                    // stood at the latest one is kept.
                    progressNote = shadowOf(notifications()).getNotification(R.id.audio_download_notification);
                } else {
                    // Errors are recorded with their message, e.g. "ERROR:Unacceptable content
                    // type text/html".
                    seen.add("ERROR".equals(name) ? name + ":" + intent.getStringExtra(X + "extra.ERROR_MESSAGE") : name);
                }
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private NotificationManager notifications() {
        return (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * The download intent Audio369751 sends when the cache service is not bound.
     */
    private Intent download(String url) {
        // Action and URL extra use the E prefix.
        return new Intent(E + "AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra(E + "extra.FROM_URI", url);
    }

    private void run(Intent intent) {
        host.app.startService(intent);
        host.run();
    }

    /**
     * Hands the next started intent to the service without waiting for its worker.
     */
    private void deliver(Class<? extends Service> type) {
        // Takes the next intent the application started and passes it to that service's
        // onStartCommand with start id 1.
        host.service(type).onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
    }

    /**
     * Opens the launcher screen, which binds the cache service.
     */
    private Audio369751 launch() {
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        // setup takes the activity through create, start and resume; host.run then completes the
        // binding it asked for.
        Audio369751 screen = Robolectric.buildActivity(Audio369751.class, launch).setup().get();
        host.run();
        return screen;
    }

    private Intent cacheAction(String name, String filename) {
        return new Intent(X + "AudioCache.action." + name, null, host.app, AudioCacheService.class)
                .putExtra(X + "extra.FILENAME", filename);
    }

    @Test
    public void screenBindsCacheThatDownloadsAutoPlaysAndDeletes() throws Exception {
        // Every media source reports a 3000 ms duration, so the auto-played track can be prepared.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        launch();
        AudioCacheService cache = host.service(AudioCacheService.class);
        // The bound service's current cache file is audio_cache.dat.
        assertEquals("audio_cache.dat", ReflectionHelpers.getField(cache, "currentFilename"));
        // Drops events from the launch, so the list below holds only this download's events.
        seen.clear();

        String url = url("/a.mp3");
        Intent play = new Intent(E + "audio.action.PLAY", null, host.app, AudioService.class)
                .putExtra(E + "extra.TRACK_INDEX", 1);
        // The pending intent asks the audio service to play track 1. The current-index check below
        // shows it was sent after the download.
        run(download(url).putExtra(E + "extra.AUTOPLAY", true).putExtra(E + "extra.AUTOPLAY_INTENT",
                PendingIntent.getService(host.app, 1, play, PendingIntent.FLAG_IMMUTABLE)));
        String path = cache.getItemPath(url);
        assertEquals(SIZE, new File(path).length());
        // One DOWNLOADING, one DOWNLOADED and one SAVED, in that order; progress events are not in
        // the list.
        assertEquals("[DOWNLOADING, DOWNLOADED, SAVED]", seen.toString());
        // The last progress notification reported all 40000 bytes.
        assertEquals(SIZE, progressNote.extras.getInt(Notification.EXTRA_PROGRESS));
        // After the download the notification is removed and the service leaves the foreground.
        assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertEquals(1, host.service(AudioService.class).getPlaylist().getCurrentIndex());
        assertTrue(cache.isItemInCache(url));

        run(new Intent(E + "AudioCache.action.DELETE", null, host.app, AudioCacheService.class)
                .putExtra(E + "extra.FROM_URI", url));
        assertFalse(new File(path).exists());
        assertEquals("DELETED", seen.get(seen.size() - 1));
        assertFalse(cache.isItemDownloaded(url));
    }

    @Test
    public void refreshBringsStaleCacheStatesInLine() {
        Audio369751 screen = launch();
        AudioCacheService cache = host.service(AudioCacheService.class);
        // Track 0 of the service's playlist is marked downloaded and PLAYING, though it has no
        // file and is not playing.
        String track = host.service(AudioService.class).getPlaylist().getUrl(0);
        cache.setItemFlag(track, true);
        cache.setItemStatus(track, CacheItem.Status.PLAYING);
        // The refresh menu item makes the screen re-check cache states; host.run finishes the work
        // it queues.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        host.run();
        // Its file is missing and it is not the service's track
        assertFalse(cache.isItemDownloaded(track));
        // The stale PLAYING status falls back to STOPPED.
        assertEquals(CacheItem.Status.STOPPED, cache.getItem(track).status);
    }

    @Test
    public void cancelMidDownloadEndsCancelled() throws Exception {
        AudioCacheService cache = host.service(AudioCacheService.class);
        String url = url("/slow.mp3");
        host.app.startService(download(url));
        // The cache service takes the download request and starts a FileDownloader job, which
        // begins reading the slow response.
        deliver(AudioCacheService.class);
        deliver(FileDownloader.class);
        assertTrue(firstBytes.await(10, TimeUnit.SECONDS));
        // Cancels while the server is paused mid-body.
        cache.cancelDownload(url);
        // Hands FileDownloader the intent that cancelDownload started.
        deliver(FileDownloader.class);
        // Only now may the response finish; host.run then drains the remaining work.
        resume.countDown();
        host.run();
        assertTrue(seen.contains("CANCELLED"));
        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(url).status);
        // The partly written file is removed.
        assertFalse(new File(cache.getItemPath(url)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        AudioCacheService cache = host.service(AudioCacheService.class);
        // The download starts while one.dat is the current map file.
        cache.setCurrentFile("one.dat");
        host.run();
        String url = url("/slow.mp3");
        host.app.startService(download(url));
        deliver(AudioCacheService.class);
        deliver(FileDownloader.class);
        assertTrue(firstBytes.await(10, TimeUnit.SECONDS));
        // The current file changes mid-download; the finished item is still recorded in one.dat,
        // where it started.
        cache.setCurrentFile("two.dat");
        resume.countDown();
        host.run();
        assertTrue(seen.contains("DOWNLOADED"));
        // Reads one.dat from storage into a fresh map to see what was saved there.
        AudioCacheMap one = new AudioCacheMap(null);
        AudioCacheLoader.read(host.app, "one.dat", one);
        assertTrue(one.isInCache(url));
        assertTrue(new File(one.getPath(url)).exists());
        // two.dat, now current, does not hold the item.
        assertFalse(cache.isItemDownloaded(url));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void downloadRefusesHtmlAndStartsNothingOffline() throws Exception {
        AudioCacheService cache = host.service(AudioCacheService.class);
        String url = url("/page.mp3");
        run(download(url));
        assertEquals("ERROR:Unacceptable content type text/html", seen.get(seen.size() - 1));
        assertEquals(CacheItem.Status.ERROR, cache.getItem(url).status);
        assertFalse(new File(cache.getItemPath(url)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());

        // With no active network the next download does not start: no notification, and the status
        // stays NONE.
        shadowOf(cache.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        run(download(url("/b.mp3")));
        assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
        assertEquals(CacheItem.Status.NONE, cache.getItem(url("/b.mp3")).status);
    }

    @Test
    public void cachedTrackIsNotFetchedAgainUnlessOverwritten() throws Exception {
        AudioCacheService cache = host.service(AudioCacheService.class);
        String url = url("/a.mp3");
        run(download(url));
        seen.clear();
        // A second request for a cached url only reports ALREADY_IN_CACHE.
        run(download(url));
        assertEquals("[ALREADY_IN_CACHE]", seen.toString());
        assertEquals(CacheItem.Status.READY, cache.getItem(url).status);
        assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
        run(download(url).putExtra(E + "extra.OVERWRITE", true));
        // Two server hits: the first download and the overwrite; the cached repeat made none.
        assertEquals(2, requests);
    }

    @Test
    public void savedMapsAreMergedAndLoadedByFreshServices() throws Exception {
        String url = url("/a.mp3");
        AudioCacheService cache = host.service(AudioCacheService.class);
        run(download(url));
        String path = cache.getItemPath(url);
        // Saves the current map under the screen's own cache file name.
        run(cacheAction("SAVE_CACHE", "Audio369751_cache.dat"));
        assertEquals("SAVED", seen.get(seen.size() - 1));

        // The screen's fresh service merges the screen's cache file into audio_cache.dat, and deletes it
        newProcess();
        launch();
        cache = host.service(AudioCacheService.class);
        assertTrue(cache.isItemInCache(url));
        assertEquals(path, cache.getItemPath(url));
        // Once its entries are in audio_cache.dat, the screen's file is deleted.
        assertFalse(cache.getFileStreamPath("Audio369751_cache.dat").exists());

        // With a null filename the map is saved to audio_cache.dat, which LOAD_CACHE below reads
        // back after another restart.
        run(cacheAction("SAVE_CACHE", null));
        newProcess();
        cache = host.service(AudioCacheService.class);
        run(cacheAction("LOAD_CACHE", "audio_cache.dat"));
        cache.setCurrentFile("audio_cache.dat");
        assertTrue(cache.isItemInCache(url));
    }
}
