/*
 * IntentService that loads, expands and saves a Playlist on its worker thread, driven by LOAD,
 * EXPAND and SAVE action intents. CANCEL is handled on the main thread in onStartCommand. Progress
 * is kept as a PlaylistStatus, both in a volatile field and in private SharedPreferences, so other
 * components can query it through the static helpers. Results go out as local broadcasts carrying
 * file name, playlist id and status extras. The last loaded or expanded playlist lives in a static
 * field, so an EXPAND or SAVE needs a prior LOAD or setCurrentPlaylist.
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

public class Audio369747_PlaylistManager extends IntentService {
  /**
   * Static, so it outlives any one service instance. Load, expand and setCurrentPlaylist write it;
   * expand and save read it.
   */
  private static Playlist currentPlaylist = null;
  
  /**
   * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  private LocalBroadcastManager broadcastManager;
  
  /**
   * Volatile because onStartCommand cancels the loader from the main thread while the worker
   * thread may be using it; the same holds for expander.
   */
  private volatile Playlist.PlaylistLoader loader;
  
  private volatile Playlist.PlaylistExpander expander;
  
  /**
   * Set only by CANCEL and never reset within an instance. LOAD checks it after loading and EXPAND
   * checks it before building.
   */
  private volatile boolean cancelled;
  
  public Audio369747_PlaylistManager() {
    super("Audio369747_PlaylistManager");
  }
  
  /**
   * A max age of 0 turns off the staleness check in loadPlaylist; an intent without this extra
   * gets one day instead.
   */
  static Intent createLoadIntent(Context context, String fileName) {
    Intent intent = new Intent("com.elvezo.omarhanaalhamdulillah.Audio369747.PlaylistManager.action.LOAD", null, context, Audio369747_PlaylistManager.class);
    intent.putExtra("com.elvezo.omarhanaalhamdulillah.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.elvezo.omarhanaalhamdulillah.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns null on every failure, with status set to STALE, NOT_FOUND or ERROR_LOADING. A
   * cancelled load returns null and leaves LOADING for onHandleIntent to replace.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
    this.loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.loader != null) {
      PlaylistStatus errorStatus;
      try {
        // The time is taken before the load, so age is measured from the start of loading.
        long now = System.currentTimeMillis();
        this.loader.loadFromFile(this, fileName);
        if (!this.loader.isCancelled() && !this.loader.isFailed()) {
          long age = now - this.loader.timestamp;
          // Any age outside 0 to maxAgeMillis is stale. With a one-day limit, a timestamp 25 hours
          // old is STALE, and a future timestamp (negative age) is stale too.
          if (maxAgeMillis > 0L && 
            (age < 0L || age > maxAgeMillis)) {
            setStatus(PlaylistStatus.STALE);
            return null;
          } 
          playlist = this.loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told before the caller sends the PLAYLIST_LOADED broadcast.
          AudioService.onPlaylistLoaded(playlist);
          return playlist;
        } 
        if (this.loader.isFailed())
          setStatus(PlaylistStatus.ERROR_LOADING); 
        return playlist;
      } catch (FileNotFoundException exn) {
        errorStatus = PlaylistStatus.NOT_FOUND;
      } catch (IOException exn) {
        exn.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      } 
      setStatus(errorStatus);
    } 
    return playlist;
  }
  
  /**
   * Reads the persisted status, so it reflects the last setStatus from any instance, and UNKNOWN
   * if none was ever written. The stored text must be a PlaylistStatus name, which setStatus
   * guarantees.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.elvezo.omarhanaalhamdulillah.Audio369747.PlaylistManager", Context.MODE_PRIVATE);
    if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
      playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())); 
    return playlistStatus;
  }
  
  /**
   * Prefix shared by the action and broadcast strings used in this class.
   */
  public static String getActionPrefix() {
    return "com.elvezo.omarhanaalhamdulillah.Audio369747.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
  
  /**
   * A null playlist or a null or empty name goes straight to ERROR_SAVING and an error broadcast;
   * an IOException reaches the same path after its stack trace is printed.
   */
  private void savePlaylist(Playlist playlist, String fileName) {
    if (playlist != null && fileName != null && !"".equals(fileName)) {
      setStatus(PlaylistStatus.SAVING);
      // Replaces any earlier loader, so onDestroy sees the saving one; SAVING status keeps
      // onDestroy from cancelling it.
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null)
        return; 
      try {
        this.loader.saveToFile(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction("com.elvezo.omarhanaalhamdulillah.Audio369747.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elvezo.omarhanaalhamdulillah.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
        return;
      } catch (IOException exn) {
        exn.printStackTrace();
      } 
    } 
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }
  
  /**
   * commit() writes synchronously, so the static readers see the new status before any broadcast
   * that follows.
   */
  private void setStatus(PlaylistStatus playlistStatus) {
    this.status = playlistStatus;
    SharedPreferences sharedPreferences = getSharedPreferences("com.elvezo.omarhanaalhamdulillah.Audio369747.PlaylistManager", MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString("STATUS", playlistStatus.name());
        editor.commit();
      } 
    } 
  }
  
  /**
   * The STATUS extra is whatever status was set last, so callers set the status before calling
   * this.
   */
  private void broadcastError(String fileName, String playlistId) {
    Intent intent = new Intent();
    intent.setAction("com.elvezo.omarhanaalhamdulillah.Audio369747.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.elvezo.omarhanaalhamdulillah.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      intent.putExtra("com.elvezo.omarhanaalhamdulillah.PlaylistManager.extra.FILENAME", fileName); 
    if (playlistId != null)
      intent.putExtra("com.elvezo.omarhanaalhamdulillah.PlaylistManager.extra.PLAYLIST_ID", playlistId); 
    this.broadcastManager.sendBroadcast(intent);
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper contextWrapper) {
    return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus playlistStatus = getStatus(contextWrapper);
    return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus playlistStatus = getStatus(contextWrapper);
    return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    // Must exist before onHandleIntent sends any broadcast.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
    // The loader is left alone during SAVING so an in-progress save is not cut off; a pending or
    // running expander is always cancelled.
    if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning()))
      this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED; 
    if (this.expander != null && (this.expander.isPending() || this.expander.isRunning()))
      this.expander.cancel(); 
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null)
      return; 
    String action = intent.getAction();
    if ("com.elvezo.omarhanaalhamdulillah.Audio369747.PlaylistManager.action.LOAD".equals(action)) {
      setStatus(PlaylistStatus.LOADING);
      String fileName = intent.getStringExtra("com.elvezo.omarhanaalhamdulillah.PlaylistManager.extra.FILENAME");
      // One day is the default when the intent has no max-age extra.
      long maxAgeMillis = intent.getLongExtra("com.elvezo.omarhanaalhamdulillah.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
      if (fileName == null || "".equals(fileName)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      } 
      Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
      // Checked after the load, so a CANCEL that arrives mid-load yields CANCELLED_LOADING instead
      // of a not-loaded broadcast.
      if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && 
        this.expander.isCancelled())) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(fileName, null);
        return;
      } 
      if (playlist != null) {
        if (playlist != null) {
          Intent loadedIntent = new Intent();
          loadedIntent.setAction("com.elvezo.omarhanaalhamdulillah.Audio369747.PlaylistManager.broadcast.PLAYLIST_LOADED");
          loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // The static playlist is replaced before broadcasting, so receivers calling
          // getCurrentPlaylist see the new one.
          currentPlaylist = playlist;
          loadedIntent.putExtra("com.elvezo.omarhanaalhamdulillah.PlaylistManager.extra.FILENAME", fileName);
          loadedIntent.putExtra("com.elvezo.omarhanaalhamdulillah.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
          this.broadcastManager.sendBroadcast(loadedIntent);
        } 
        return;
      } 
      // The STATUS extra tells apart STALE, NOT_FOUND and ERROR_LOADING.
      Intent notLoadedIntent = new Intent();
      notLoadedIntent.setAction("com.elvezo.omarhanaalhamdulillah.Audio369747.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
      notLoadedIntent.putExtra("com.elvezo.omarhanaalhamdulillah.PlaylistManager.extra.STATUS", this.status.name());
      notLoadedIntent.putExtra("com.elvezo.omarhanaalhamdulillah.PlaylistManager.extra.FILENAME", fileName);
      this.broadcastManager.sendBroadcast(notLoadedIntent);
      return;
    } 
    if ("com.elvezo.omarhanaalhamdulillah.Audio369747.PlaylistManager.action.EXPAND".equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist original = currentPlaylist;
      if (original == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      } 
      String playlistId = original.id;
      boolean saveAfterExpanding = false;
      // Each of the four ids must name a string-array resource, since getStringArray is called on
      // all of them.
      int filesResId = intent.getIntExtra("com.elvezo.omarhanaalhamdulillah.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = intent.getIntExtra("com.elvezo.omarhanaalhamdulillah.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId = intent.getIntExtra("com.elvezo.omarhanaalhamdulillah.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResId = intent.getIntExtra("com.elvezo.omarhanaalhamdulillah.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String fileName = intent.getStringExtra("com.elvezo.omarhanaalhamdulillah.PlaylistManager.extra.FILENAME");
      // Saving happens only when the flag is set and the name is not empty. A null name passes
      // this test, and savePlaylist then reports ERROR_SAVING.
      if (!"".equals(fileName) && intent.getBooleanExtra("com.elvezo.omarhanaalhamdulillah.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
        saveAfterExpanding = true; 
      Playlist expanded;
      if (this.cancelled) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, original.id);
        expanded = null;
        return;
      } else if (original != null) {
        Resources resources = getResources();
        if (resources != null) {
          // The expander copies id, title and metadata from the original, then appends tracks from
          // the four parallel arrays.
          this.expander = new Playlist.PlaylistExpander(original.id, original.title);
          if (this.expander != null) {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            Playlist.PlaylistExpander playlistExpander = this.expander;
            playlistExpander.description = original.description;
            playlistExpander.baseUrl = original.baseUrl;
            playlistExpander.imageUrl = original.imageUrl;
            playlistExpander.defaultType = original.defaultType;
            expanded = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
          } else {
            expanded = null;
          } 
        } else {
          expanded = null;
        } 
      } else {
        expanded = null;
      } 
      // Catches a cancel that arrived while the expanded playlist was being built.
      if (this.expander != null && this.expander.isCancelled()) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      } 
      if (expanded != null) {
        setStatus(PlaylistStatus.EXPANDED);
        // AudioService is told, and the static playlist replaced, before the PLAYLIST_EXPANDED
        // broadcast goes out.
        AudioService.onPlaylistExpanded(expanded);
        if (expanded != null) {
          Intent expandedIntent = new Intent();
          expandedIntent.setAction("com.elvezo.omarhanaalhamdulillah.Audio369747.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          currentPlaylist = expanded;
          expandedIntent.putExtra("com.elvezo.omarhanaalhamdulillah.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
          this.broadcastManager.sendBroadcast(expandedIntent);
        } 
        // The save runs after the expanded broadcast and moves the status on to SAVING, then SAVED
        // or ERROR_SAVING.
        if (saveAfterExpanding) {
          savePlaylist(expanded, fileName);
          return;
        } 
      } else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      } 
      return;
    } 
    if ("com.elvezo.omarhanaalhamdulillah.Audio369747.PlaylistManager.action.SAVE".equals(action)) {
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, intent.getStringExtra("com.elvezo.omarhanaalhamdulillah.PlaylistManager.extra.FILENAME"));
      return;
    } 
    // cancel requests are handled in onStartCommand
    "com.elvezo.omarhanaalhamdulillah.Audio369747.PlaylistManager.action.CANCEL".equals(action);
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread before the intent is queued, so a cancel reaches work already
    // running on the worker thread. stopSelf leads to onDestroy. super still queues the CANCEL
    // intent, which onHandleIntent passes over.
    if (intent != null && "com.elvezo.omarhanaalhamdulillah.Audio369747.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED; 
      if (this.expander != null)
        this.expander.cancel(); 
      stopSelf();
    } 
    return super.onStartCommand(intent, flags, startId);
  }
}
