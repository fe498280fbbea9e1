/*
 * Runs as a background IntentService that loads, saves and expands a playlist held in a static
 * field shared with the rest of the app. onHandleIntent takes one queued request at a time on a
 * worker thread and dispatches on the intent action. Each outcome is reported to listeners through
 * a local broadcast. Each status change is also written to private shared preferences so that
 * other components can poll it through the static status helpers. A cancel request is caught
 * earlier, in onStartCommand on the main thread, which sets a flag and cancels the current loader
 * or expander while queued work may still be running.
 */
package com.elvezo.omarhanaalhamdulillah;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio369751_PlaylistManager extends IntentService {

    // Action names.
    private static final String ACTION_PREFIX
            = "com.elvezo.omarhanaalhamdulillah.Audio369751.PlaylistManager";
    /**
     * onStartCommand acts on a cancel intent as soon as it arrives. When the same intent later
     * reaches onHandleIntent, it does nothing.
     */
    private static final String ACTION_CANCEL    = ACTION_PREFIX + ".action.CANCEL";
    private static final String ACTION_LOAD      = ACTION_PREFIX + ".action.LOAD";
    private static final String ACTION_SAVE      = ACTION_PREFIX + ".action.SAVE";
    private static final String ACTION_EXPAND    = ACTION_PREFIX + ".action.EXPAND";

    // Extras names.
    private static final String EXTRA_PREFIX     = "com.elvezo.omarhanaalhamdulillah.PlaylistManager";
    private static final String EXTRA_FILENAME   = EXTRA_PREFIX + ".extra.FILENAME";
    /**
     * createLoadIntent puts 0 here, which turns off the staleness check. An intent without this
     * extra falls back to one day.
     */
    private static final String EXTRA_MAX_AGE_MS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS     = EXTRA_PREFIX + ".extra.STATUS";

    // Extra needed by ACTION_EXPAND.
    private static final String EXTRA_SAVE_AFTER_EXPANDING
            = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    /**
     * Holds the ids of string-array resources that supply the expanded tracks. A missing extra
     * reads as 0, which names no resource.
     */
    private static final String EXTRA_FILES_RES_ID
            = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID
            = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID
            = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID
            = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";

    // Extras needed by broadcasts that signal success or error.
    private static final String EXTRA_PLAYLIST_ID
            = EXTRA_PREFIX + ".extra.PLAYLIST_ID";

    /**
     * Every result is sent through LocalBroadcastManager with CATEGORY_DEFAULT, so receivers
     * outside this process never see it.
     */
    private static final String BROADCAST_PREFIX
            = ACTION_PREFIX + ".broadcast";
    private static final String BROADCAST_PLAYLIST_LOADED
            = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED
            = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED
            = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED
            = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
    /**
     * Carries the current status name, plus the filename or playlist id when the failing path
     * knows it.
     */
    private static final String BROADCAST_ERROR =
            BROADCAST_PREFIX + ".ERROR";

    /**
     * Names the private preferences file. Its single key, "STATUS", holds a PlaylistStatus name.
     */
    private static final String PREFS_PLAYLIST_MANAGER =
            "com.elvezo.omarhanaalhamdulillah.Audio369751.PlaylistManager";

    /**
     * In-memory copy of the persisted status. Broadcasts read this field rather than going back to
     * preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the main thread in onStartCommand and read on the worker thread; volatile makes
     * the write visible across threads.
     */
    private volatile boolean cancelled;
    /**
     * Replaced on each load or save so that onStartCommand and onDestroy can cancel whatever is
     * currently running.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Assigned in onCreate, which runs before any intent is handled.
     */
    private LocalBroadcastManager broadcaster;

    // The current playlist, shared with the rest of the app.
    private static Playlist currentPlaylist;

    /**
     * Returns a playlist only when the file loads and is fresh enough. Every other outcome returns
     * null, and the reason is left in status, except a cancelled load, which leaves status at
     * LOADING for the caller to detect.
     */
    private Playlist loadPlaylist(String filename, long max_age_millis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before the file is loaded, so age is measured from the moment
                // the request started. For example, a saved timestamp of 10:00, a now of 10:30 and
                // a max age of one day give an age of 30 minutes, which counts as FRESH.
                long now = System.currentTimeMillis();
                loader.loadFromFile(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;
                    // A max age of zero or less accepts any file. Otherwise a timestamp in the
                    // future gives a negative age, and the playlist is treated as STALE.
                    if (max_age_millis <= 0L ||
                        (age >= 0L && age <= max_age_millis)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the new playlist before onHandleIntent sends
                        // the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException exn) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException exn) {
                exn.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if
     * the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs
                = contextWrapper.getSharedPreferences(PREFS_PLAYLIST_MANAGER,
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String status_str = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(status_str);
        }
        return status;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, is rejected before any file is touched.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Storing the wrapper in the shared loader field lets onStartCommand reach it. onDestroy
        // skips cancelling it while status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) return;
        try {
            loader.saveToFile(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(broadcast);
        } catch (IOException exn) {
            exn.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Includes the trailing dot, so callers can match the start of any action name.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX + ".";
    }

    /**
     * commit writes synchronously, so a readStatus call made right after this returns already sees
     * the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs
                = getSharedPreferences(PREFS_PLAYLIST_MANAGER, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    // A max age of 0 disables the staleness check when loading.
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component means only this service receives the intent.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio369751_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MS, 0L);
        return intent;
    }

    public Audio369751_PlaylistManager() {
        super("Audio369751_PlaylistManager");
    }

    /**
     * Reads the status field for the broadcast, so each caller sets the error status before
     * calling this.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlist_id != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Static and unsynchronized. The load and expand paths replace this value on the worker
     * thread.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These helpers read the persisted status, so any component can call them without a reference
     * to a running service.
     */
    static boolean isExpanding(ContextWrapper context_wrapper) {
        return readStatus(context_wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING ||
               status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is running or pending is cancelled, unless status is SAVING, in which case
        // a save in progress is left to finish.
        if (status != PlaylistStatus.SAVING &&
            loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent == null) return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is persisted before validation, so pollers see the request even if it then
            // fails at once.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long max_age_millis
                    = intent.getLongExtra(EXTRA_MAX_AGE_MS,
                                          DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, max_age_millis);

            // Cancellation from any source turns the result into CANCELLED_LOADING, even if a
            // playlist was loaded. The loader flag alone covers a cancel that arrived while the
            // file was being read.
            if (cancelled ||
                    ((loader != null && loader.isCancelled()) ||
                     (expander != null && expander.isCancelled()))) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The shared playlist is replaced before the broadcast goes out, so a receiver
                    // that calls getCurrentPlaylist gets the new one.
                    currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(broadcast);
                }
            } else {
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // The status here tells receivers why nothing was loaded: STALE, NOT_FOUND or
                // ERROR_LOADING.
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcast);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Takes a local snapshot of the static field, so a concurrent replacement cannot
            // change the source partway through expansion.
            Playlist playlist_to_expand_from = currentPlaylist;
            if (playlist_to_expand_from == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            Playlist playlist_expanded
                    = null;
            String playlist_id = playlist_to_expand_from.id;
            final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String playlist_filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving needs both the flag and a filename that is not the empty string. A null
            // filename passes this test, and savePlaylist then rejects it with ERROR_SAVING.
            final boolean save_after_expanding
                    = !"".equals(playlist_filename) &&
                      intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                    false);
            // Catches a cancel that arrived before this request started, before any resources are
            // read.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist_to_expand_from.id);
                return;
            } else {
                Resources resources = getResources();
                if (resources != null) {
                    expander =
                            new Playlist.PlaylistExpander(playlist_to_expand_from.id,
                                                          playlist_to_expand_from.title);
                    if (expander != null) {
                        // The four arrays are passed side by side to addTracks as its track lists.
                        String[] files = resources.getStringArray(files_res_id);
                        String[] titles = resources.getStringArray(titles_res_id);
                        String[] descriptions = resources.getStringArray(descriptions_res_id);
                        String[] track_types = resources.getStringArray(track_types_res_id);
                        // Playlist's non-track info is set in the expander
                        // separately from the constructor.
                        Playlist.PlaylistExpander playlist_expander = expander;
                        // The expander is built from only the id and title, so the remaining
                        // metadata is copied from the source playlist here.
                        playlist_expander.description = playlist_to_expand_from.description;
                        playlist_expander.author = playlist_to_expand_from.author;
                        playlist_expander.category = playlist_to_expand_from.category;
                        playlist_expander.language = playlist_to_expand_from.language;

                        playlist_expanded
                                = playlist_expander.addTracks(files,
                                                              titles,
                                                              descriptions,
                                                              track_types).build();
                    }
                }
            }
            // build may return after the expander was cancelled from the main thread. That case is
            // reported as a cancellation, not as a result.
            if ((expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist_id);
                return;
            }
            if (playlist_expanded != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is notified before the shared playlist is replaced and the expanded
                // broadcast is sent.
                AudioService.onPlaylistExpanded(playlist_expanded);
                if (playlist_expanded != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist_expanded;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist_expanded.id);
                    broadcaster.sendBroadcast(broadcast);
                }
                // The save runs after the expanded broadcast, so listeners hear of the expansion
                // first and of the save or its error second.
                if (save_after_expanding) {
                    savePlaylist(playlist_expanded, playlist_filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlist_id);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again after its checks. A null current playlist ends in
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist,
                         intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            return;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread, so the flag and the cancel calls take effect while the
        // worker is still busy. stopSelf then ends the service, which runs onDestroy.
        // super.onStartCommand still queues the intent, and onHandleIntent ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
