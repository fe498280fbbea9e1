/*
 * Keeps a map of audio cache items for the file named by currentFilename, starts the downloader,
 * loader, saver and updater services, and reacts to their local broadcasts to keep item status,
 * pending downloads and saved state in step. A download begins in downloadFile, which sends a
 * request to FileDownloader, records the URI in pendingDownloads, raises activeDownloads and moves
 * the service to the foreground. FileDownloaderReceiver then updates cacheMap, rebroadcasts the
 * result and calls onDownloadFinished, which saves through AudioCacheSaver once the count drops to
 * zero. Maps are published in the static cacheMaps under their file name before a save and looked
 * up there after a load. Item status changes come back through statusListener, which stamps
 * lastChangeTime so isChangedSinceSave can compare it with lastSaveTime.
 */
package com.elvezo.omarhanaalhamdulillah;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves as the CacheStatusListener by forwarding each call to cacheMap. Each query returns a
 * default (empty item, false or "") while cacheMap is null, which it is after onDestroy.
 */
@SuppressWarnings("WeakerAccess")
public class AudioCacheService extends Service implements CacheStatusListener
{
    /**
     * Assigned in onCreate; the PROGRESS handler uses it to update the download notification.
     */
    private NotificationManager notificationManager;
    /**
     * Created on first use by getNotificationBuilder and then reused, so text set by one progress
     * update stays until the next call changes it.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * The map for currentFilename. selectCache and mergeAndDelete replace it, and onDestroy
     * detaches its callbacks and sets it to null.
     */
    AudioCacheMap cacheMap;
    /**
     * Shared by every instance and created lazily by putCacheMap as a ConcurrentHashMap. It is
     * keyed by cache file name and hands maps to the saver and back from the loader.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * savingFilename and loadingFilename name the save and load in flight, and are "" when idle.
     * startSaver and startLoader refuse to start a second job for the same name, and the receivers
     * ignore broadcasts for any other name. A non-empty queuedFilename is passed to startLoader
     * once the current save ends.
     */
    private String savingFilename, loadingFilename, currentFilename = "", queuedFilename = "";
    /**
     * Wall-clock millis. Both start at 0, so isChangedSinceSave stays false until the first status
     * change after startup.
     */
    private long lastSaveTime, lastChangeTime;
    /**
     * Told of each status change after the local broadcast goes out, but only when it is non-null.
     */
    private StatusCallback listener;
    /**
     * URIs whose downloads this service counts as its own. The set is null rather than empty once
     * its last entry is removed.
     */
    private Set<String> pendingDownloads;
    /**
     * Raised only by downloadFile and lowered by onDownloadFinished, which never lets it fall
     * below 0.
     */
    private int activeDownloads;

    /**
     * The four receivers are registered in onCreate and unregistered in onDestroy. The null checks
     * in onCreate keep each one from being registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Assigned in onCreate. Every broadcast this service sends goes through it, so only receivers
     * in this app process see them.
     */
    LocalBroadcastManager broadcastManager;

    // Listen for cache item changes so we can broadcast them
    private StatusCallback statusListener = new StatusCallback() {
        // Stamps lastChangeTime before broadcasting, so any status change makes the next
        // saveIfChanged write the cache.
        @Override
        public void onStatusChanged(String file, CacheItem.Status status) {
            // Broadcast status change
            lastChangeTime = System.currentTimeMillis();
            // Sends a STATUS_CHANGE broadcast carrying the status as its enum name and the item
            // key in FILE.
            broadcastManager.sendBroadcast(buildStatusBroadcast(file, status));

            // Broadcast status change to listener
            if (listener != null)
                listener.onStatusChanged(file, status);
        }
    };

    // Callback from AudioCacheMap when an entry's file is deleted
    private AudioCacheMap.EntryDeleteCallback mapCallback = new AudioCacheMap.EntryDeleteCallback() {
        // A deletion that succeeds becomes a DELETED broadcast for the key and path. A failed one
        // becomes an ERROR broadcast whose message names the path.
        @Override
        public void onEntryDeleted(String key, String value, boolean success) {
            if (success)
                broadcastDeleted(key, value);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, value));
        }
    };

    /**
     * Turns downloader broadcasts into status updates, rebroadcasts and notification changes. Each
     * action is acted on when its URI is non-empty and either the request was made for the current
     * cache file or cacheMap.isDownloaded(uri) is true. A DOWNLOADED broadcast for another cache
     * file still hands its result to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            String fromUri, toPath;
            boolean usePending = false;
            boolean currentCache = false;

            // downloadFile stores currentFilename here when it sends the request. If the current
            // file has changed since then, the match fails and currentCache stays false.
            String intentFilename = intent.getStringExtra("com.example.app.extra.AUDIO_CACHE_FILENAME");
            if (intentFilename != null && intentFilename.equals(currentFilename)) {
                currentCache = true;
            }

            // Adding the URI to pendingDownloads lets later DOWNLOADED, CANCELLED or ERROR
            // broadcasts for it call onDownloadFinished.
            if ("com.example.app.FileDownloader.broadcast.DOWNLOADING".equals(intentAction)) {
                fromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 &&
                	(currentCache || cacheMap.isDownloaded(fromUri))) {
                    toPath = intent.getStringExtra("com.example.app.extra.TO_PATH");

                    // Update status and add to pending download list
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    addPendingDownload(fromUri);

                    // Notify listeners of status change
                    broadcastDownloading(fromUri, toPath);
                }
            }

            // Marks the item downloaded, fires any autoplay intent, rebroadcasts and completes the
            // download. A result for another cache file is also passed to startUpdater so that
            // file's map records it.
            if ("com.example.app.FileDownloader.broadcast.DOWNLOADED".equals(intentAction)) {
                fromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (currentCache || cacheMap.isDownloaded(fromUri)) {
                        toPath = intent.getStringExtra("com.example.app.extra.TO_PATH");

                        // Update status
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        // Autoplay if requested
                        if (intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false)) {
                            // The autoplay PendingIntent is the one downloadFile put into the
                            // request. A cancelled intent is skipped and the rest of the handling
                            // still runs.
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Ignored
                                }
                            }
                        }

                        // Only finish downloads of the current cache or ones started here
                        usePending = (currentCache || isPendingDownload(fromUri));

						// Remove from pending
						removePendingDownload(fromUri);

						// Notify listeners of status change
                        broadcastDownloaded(fromUri, toPath);

                        // Complete the download process
                        if (usePending)
                            onDownloadFinished();
                    }

					// Do we need to cache this into a parent cache?
					if (!currentCache) {
						// For example, a request made while "a" was current that finishes after
						// the switch to "b" arrives with filename "a". currentCache is false, so
						// the updater is started for "a" with this URI and path. startUpdater does
						// nothing when the filename is null or empty.
						toPath = intent.getStringExtra("com.example.app.extra.TO_PATH");
						startUpdater(intentFilename, fromUri, toPath, intent);
					}
                }
            }

            // Refreshes the foreground notification with the target file's name and a determinate
            // progress bar.
            if ("com.example.app.FileDownloader.broadcast.PROGRESS".equals(intentAction)) {
                fromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 &&
                	(currentCache || cacheMap.isDownloaded(fromUri))) {

                    // A missing extra reads as 0, so a broadcast without TOTAL_BYTES gives a bar
                    // with a maximum of 0.
                    long progress = intent.getLongExtra("com.example.app.extra.PROGRESS_BYTES", 0);
                    long size = intent.getLongExtra("com.example.app.extra.TOTAL_BYTES", 0);
                    String progressText = "";
                    toPath = intent.getStringExtra("com.example.app.extra.TO_PATH");
                    if (toPath != null) {
                        // Only the last path segment is shown. For example, "/data/cache/x.mp3"
                        // shows "x.mp3".
                        progressText = fileNameOf(toPath);
                    }
                    // The byte counts are narrowed to int for the bar. For example, size 2,000,000
                    // and progress 500,000 draw a bar one quarter full.
                    Notification notification = getNotificationBuilder()
                            .setContentText(progressText)
                            .setProgress((int) size, (int) progress, false).build();
                    // Uses the same id as startForeground in downloadFile, so this replaces the
                    // foreground notification instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            // Sets the status to CANCELLED, then lowers the active count only for the current
            // cache or a URI pending here.
            if ("com.example.app.FileDownloader.broadcast.CANCELLED".equals(intentAction)){
                fromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                    (currentCache || cacheMap.isDownloaded(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    // Broadcasts for downloads this service did not count leave activeDownloads
                    // alone.
                    if (currentCache || isPendingDownload(fromUri)) {
                        removePendingDownload(fromUri);
                        onDownloadFinished();
                    }
                }
            }

            // Sets the status to ERROR, rebroadcasts the error and completes the download under
            // the same condition as CANCELLED.
            if ("com.example.app.FileDownloader.broadcast.ERROR".equals(intentAction)){
                fromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                    (currentCache || cacheMap.isDownloaded(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                    String message = intent.getStringExtra("com.example.app.extra.ERROR_MESSAGE");
                    // A non-empty downloader message is rebroadcast in the ERROR_MESSAGE extra, with
                    // the failed item in FILE. Otherwise a generic error with an empty FILE goes out.
                    if (message != null && message.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.example.app.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.example.app.extra.ERROR_MESSAGE", message);
                        errorIntent.putExtra("com.example.app.extra.FILE", fromUri);
                        broadcastManager.sendBroadcast(errorIntent);
                    }
                    else
                        broadcastError();
                    if (currentCache || isPendingDownload(fromUri)) {
                        removePendingDownload(fromUri);
                        onDownloadFinished();
                    }
                }
            }
        }
    }

    /**
     * Handles the end of a save for savingFilename only. Clearing savingFilename lets startSaver
     * accept that name again, and then any queued load starts.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            String filename;

            if ("com.example.app.AudioCacheSaver.broadcast.SAVED".equals(intentAction)) {
                filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Only a successful save moves lastSaveTime. After a cancelled or failed save,
                    // isChangedSinceSave stays true, so the next saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }

            // A cancelled save reports CANCELLED for the file but leaves the unsaved changes
            // marked as unsaved.
            if ("com.example.app.AudioCacheSaver.broadcast.CANCELLED".equals(intentAction)) {
                filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }

            // A failed save sends a generic ERROR with an empty FILE.
            if ("com.example.app.AudioCacheSaver.broadcast.ERROR".equals(intentAction)) {
                filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results of two kinds. Loads started by requestLoad carry MERGE_AND_DELETE and
     * are folded into the current map. Ordinary loads count only for currentFilename or
     * loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            String filename;

            // A merge load is reported as LOADED only when mergeAndDelete found the loaded map. An
            // ordinary load is reported only if its file is still the current one.
            if ("com.example.app.AudioCacheLoader.broadcast.LOADED".equals(intentAction)) {
                filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                	if (intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false)) {
                		if (mergeAndDelete(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
						}
					}
					else if (filename.equals(currentFilename)) {
						// Merges the map now in memory into the loaded one. If no map is stored
						// under this name, selectCache creates an empty one and calls
						// startLoader(filename). That call does nothing, because loadingFilename
						// still equals filename until the line below clears it.
						selectCache(filename, true);
						if (filename.equals(queuedFilename))
							queuedFilename = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            }

            // Only a cancel for the load in flight is reported. Clearing loadingFilename lets
            // startLoader start it again.
            if ("com.example.app.AudioCacheLoader.broadcast.CANCELLED".equals(intentAction)) {
                filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }

            // For a merge load, the missing file is recorded in preferences so requestLoad never
            // asks for it again; markNotFound ignores a null or empty name. For an ordinary load,
            // the failure is reported as ERROR.
            if ("com.example.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(intentAction)) {
				filename = intent.getStringExtra("com.example.app.extra.FILENAME");
				if (intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, filename);
				}
				else {
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
            }

            // Errors in merge loads are not reported and not recorded as not found, so a later
            // requestLoad for the same file tries again.
            if ("com.example.app.AudioCacheLoader.broadcast.ERROR".equals(intentAction)) {
                filename = intent.getStringExtra("com.example.app.extra.FILENAME");
				if (!intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false)) {
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
            }
        }
    }

    /**
     * Handles updater results. KEY and PATH carry the URI and path that startUpdater put into the
     * request.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            String fromUri;
            String toPath;

            // The updater got every extra of the original download broadcast, so its SAVED reply
            // can fire the same autoplay intent again.
            if ("com.example.app.AudioCacheUpdater.broadcast.SAVED".equals(intentAction)) {
                fromUri = intent.getStringExtra("com.example.app.extra.KEY");

                if (fromUri != null && fromUri.length() > 0) {
                    toPath = intent.getStringExtra("com.example.app.extra.PATH");

                    // Autoplay if requested
                    if (intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignored
                            }
                        }
                    }

                    // Only finish downloads that were started here
                    boolean usePending = isPendingDownload(fromUri);
                    // Either way DOWNLOADED is rebroadcast, but only a URI pending here is removed
                    // and counted as finished.
                    if (usePending) {
                        // Remove from pending and complete the download process
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        onDownloadFinished();
                    }
                    else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            }

            // Cancelled or failed updates only complete the download when this service was
            // counting that URI.
            if ("com.example.app.AudioCacheUpdater.broadcast.CANCELLED".equals(intentAction)) {
                fromUri = intent.getStringExtra("com.example.app.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPendingDownload(fromUri)) {
                        removePendingDownload(fromUri);
                        onDownloadFinished();
                    }
                }
            }

            if ("com.example.app.AudioCacheUpdater.broadcast.ERROR".equals(intentAction)) {
                fromUri = intent.getStringExtra("com.example.app.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPendingDownload(fromUri)) {
                        removePendingDownload(fromUri);
                        onDownloadFinished();
                    }
                }
            }
        }
    }

    /**
     * The map exists before onCreate. Its status callback is attached in onCreate, because
     * statusListener uses broadcastManager, which is set there.
     */
    public AudioCacheService() {
        cacheMap = new AudioCacheMap(mapCallback);
    }

    /**
     * A null map removes the entry for the name, and an empty or null name is ignored. startSaver
     * and mergeAndDelete publish maps here, and mergeAndDelete passes null to drop a merged file's
     * entry.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap){
    	if (filename != null && filename.length() > 0) {
    		if (AudioCacheService.cacheMaps == null)
    			AudioCacheService.cacheMaps = new ConcurrentHashMap<>();
    		if (AudioCacheService.cacheMaps != null) {
    			if (cacheMap != null)
                	AudioCacheService.cacheMaps.put(filename, cacheMap);
    			else
                    AudioCacheService.cacheMaps.remove(filename);
			}
        }
	}

	/**
	 * Returns null for a null or empty name, a name with no entry, or before any map has been
	 * stored.
	 */
	public static AudioCacheMap getCacheMap(String filename){
    	AudioCacheMap result = null;
    	if (filename != null && filename.length() > 0 && AudioCacheService.cacheMaps != null)
    		result = AudioCacheService.cacheMaps.get(filename);
		return result;
	}

	/**
	 * Saves the current map under the given name. startSaver ignores the request if that name is
	 * already being saved.
	 */
	private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Writes the current map only when a status change came after the last successful save. With
     * an empty currentFilename, startSaver does nothing.
     */
    private void saveIfChanged(){
        if (isChangedSinceSave()) {
            saveCache(currentFilename);
        }
    }

    /**
     * For example, a change at 1000 ms and a save at 900 ms give true. Equal times give false,
     * since a save in the same millisecond covers the change.
     */
    private boolean isChangedSinceSave(){
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Sets the flag "notfound_" + filename in the private "AudioCacheService" preferences, which
     * requestLoad checks before loading. apply() writes to disk in the background.
     */
    private static void markNotFound(Context context, String filename){
		if (filename != null && filename.length() > 0) {
			SharedPreferences settings = context.getSharedPreferences(
					"AudioCacheService", Context.MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Returns true when a map loaded for another file was found and adopted. For example, with "a"
	 * current, a merge load of "b" makes b's map the current one, merges a's items into it and
	 * stores it under "a". It then deletes b's file, flags "b" as not found and removes its static
	 * entry.
	 */
	private boolean mergeAndDelete(String filename) {
		boolean result = false;

		if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
			AudioCacheMap loadedMap = AudioCacheService.getCacheMap(filename);
			if (loadedMap != null) {
				// Load and merge any new map items
				if (loadedMap != null) {
					// Points the adopted map's callbacks at this service so its status changes and
					// deletions are broadcast from here.
					loadedMap.deleteCallback = mapCallback;
					loadedMap.statusCallback = statusListener;
					// Skips merging when both references are the same map, which would merge a map
					// into itself.
					if (loadedMap != cacheMap && cacheMap != null)
						loadedMap.merge(cacheMap);
					cacheMap = loadedMap;

					// Update the map
					AudioCacheService.putCacheMap(currentFilename, cacheMap);
				}

				// Delete the merged file
				File cacheFile;
				String cacheFilePath;
				// getFileStreamPath resolves the name inside the app's private files directory,
				// where the cache file for that name lives.
				cacheFile = getFileStreamPath(filename);
				cacheFilePath = cacheFile.getAbsolutePath();
				if (cacheFile.exists()) {
					// The deletion runs as a background task and its result is ignored. The
					// not-found flag below stops reloads whether or not the delete succeeds.
					FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
						@Override
						public void onResult(boolean result) {
						}
					});
					deleteTask.execute(cacheFilePath);
				}

                // Flag as gone so we don't load it again later
                markNotFound(this, filename);
                // The merged file's map now lives under currentFilename only, so its own entry is
                // dropped.
                AudioCacheService.putCacheMap(filename, null);

                result = true;
			}
		}

		return result;
	}

	/**
	 * Starts AudioCacheLoader for a non-empty name unless that same name is already loading.
	 * loadingFilename is set before the start so a repeat request is refused, and the queue is
	 * cleared when it names this file.
	 */
	final void startLoader(String filename){
        if (filename != null && filename.length() > 0 &&
            !filename.equals(loadingFilename)) {
            // Start the loader
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.example.app.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);

            // Clear queue if already loading
            if (filename.equals(queuedFilename))
                queuedFilename = "";
        }
    }

    /**
     * Publishes the map under the filename before starting AudioCacheSaver, with that same name in
     * the intent. startForegroundService is used so the saver can also be started from the
     * background on Android 8.0 and later.
     */
    private void startSaver(String filename, AudioCacheMap cache){
        if (filename != null && filename.length() > 0 && cache != null &&
                !filename.equals(savingFilename)) {
			// Start the saver
			Intent intent = new Intent(this, AudioCacheSaver.class);
			AudioCacheService.putCacheMap(filename, cache);
			intent.putExtra("com.example.app.extra.FILENAME", filename);
			savingFilename = filename;
			ContextCompat.startForegroundService(this, intent);
		}
    }

    /**
     * Sends the URI and path of a download finished for another cache file to AudioCacheUpdater,
     * to record in that file's map. The original broadcast's extras are copied first, then
     * filename, KEY and PATH are set on top, so those three take these values.
     */
    private void startUpdater(String parentFilename, String fromUri, String toPath, Intent intent){
        if (parentFilename != null && !parentFilename.isEmpty() &&
        	fromUri != null && !fromUri.isEmpty() &&
			toPath != null && !toPath.isEmpty()) {
			// Start the updater
			Intent updaterIntent = new Intent("com.example.app.AudioCacheUpdater.action.SET_DOWNLOADED",
					null,
					getApplicationContext(),
					AudioCacheUpdater.class);
			if (intent != null) {
				updaterIntent.putExtras(intent.getExtras());
			}
			updaterIntent.putExtra("com.example.app.extra.AUDIO_CACHE_FILENAME", parentFilename);
			updaterIntent.putExtra("com.example.app.extra.KEY", fromUri);
			updaterIntent.putExtra("com.example.app.extra.PATH", toPath);
			ContextCompat.startForegroundService(this, updaterIntent);
		}
    }

    /**
     * Switches the current map to the one stored for filename. If none is stored, a fresh empty
     * map is registered under that name and a load is started to fill it. If one is stored, it
     * takes over the callbacks, and with merge true the old current map's items are merged into
     * it.
     */
    private void selectCache(String filename, boolean merge){
        // Merge the current cache if needed, then attempt to load the existing one
        AudioCacheMap existingCache = AudioCacheService.getCacheMap(filename);
        if (existingCache == null) {
            cacheMap = new AudioCacheMap(mapCallback);
            cacheMap.statusCallback = statusListener;
            AudioCacheService.putCacheMap(filename, cacheMap);
            startLoader(filename);
        }
        else {
            existingCache.deleteCallback = mapCallback;
            existingCache.statusCallback = statusListener;
            if (merge && cacheMap != null && existingCache != cacheMap)
				existingCache.merge(cacheMap);
			cacheMap = existingCache;
        }
        // The name changes last, after cacheMap has been set for it.
        currentFilename = filename;
    }

    /**
     * Built once with the "audio_cache" channel id that onCreate creates. Ongoing and
     * only-alert-once let repeated progress updates replace it quietly.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download).setTicker("")
                    .setOnlyAlertOnce(true)
					.setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true whenever the item is in the cache and NetworkUtils.isAvailable() is true,
     * before any background delete finishes. The outcome comes later as DELETED or ERROR. It
     * returns false for a null map, an empty URI, no network or an item not in the cache.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        boolean result = false;

        if (cacheMap != null && fromUri != null && fromUri.length() > 0){
            if (NetworkUtils.isAvailable())
                if (cacheMap.isInCache(fromUri)) {
                    final String path = cacheMap.getPath(fromUri);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                @Override
                                public void onResult(boolean result) {
                                    // A deleted file resets the item to not downloaded and READY,
                                    // so a later downloadFile fetches it again.
                                    if (result) {
                                        cacheMap.setDownloaded(fromUri, false);
                                        cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                                        broadcastDeleted(fromUri, path);
                                    } else {
                                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            deleteTask.execute(path);
                        }
                        else {
                            // When the file is already gone, the item is reset at once and no
                            // DELETED broadcast is sent.
                            cacheMap.setDownloaded(fromUri, false);
                            cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                        }
                    }
                    result = true;
                }
        }

        return result;
    }

    /**
     * Returns the text after the last '/', or after the last '\' only when there is no '/'. For
     * example, "C:\a\b.mp3" gives "b.mp3", "dir/" gives "", and null gives "".
     */
    private static String fileNameOf(String path) {
        if (path == null)
            return "";

        // Find the last path separator in the string
        int lastSlashIndex = path.lastIndexOf('/');
        if (lastSlashIndex < 0)
            lastSlashIndex = path.lastIndexOf('\\');

        // If there is a separator, then return the following substring
        if (lastSlashIndex >= 0)
            return path.substring(lastSlashIndex + 1);

        // If we found no separator, then return the whole string
        return path;
    }

    /**
     * The set is created on first use. Adding a URI that is already there has no effect.
     */
    private void addPendingDownload(String uri) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(uri);
    }

    /**
     * Drops the set when it empties, so null means no pending downloads. isPendingDownload handles
     * that case.
     */
    private void removePendingDownload(String uri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(uri);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Returns false for a null URI or when nothing is pending.
     */
    final boolean isPendingDownload(String uri) {
        boolean result = false;

        if (pendingDownloads != null) {
            if (uri != null) {
                result = pendingDownloads.contains(uri);
            }
        }

        return result;
    }

    /**
     * For example, with two active downloads the first finish brings the count to 1 and nothing
     * else happens. The second brings it to 0, which saves the cache if it changed and leaves the
     * foreground, removing the notification. Finishes past zero leave the count at 0.
     */
    private void onDownloadFinished() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Initialize broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Initialize notification manager
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Initialize notification channel
        // if needed for Android 8.0+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance with no badge, lights or vibration keeps progress updates silent.
            // Android 8.0 and later require the channel before the builder's "audio_cache"
            // notifications can show.
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Initialize cache
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
			cacheMap = new AudioCacheMap(mapCallback);
		// Status changes from the map go through statusListener, which needs broadcastManager, set
		// at the top of this method.
		cacheMap.statusCallback = statusListener;

        // Create and register receiver for file downloads
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.app.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.example.app.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.example.app.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.example.app.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.app.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        // Create and register receiver for cache saver
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.app.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.example.app.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.example.app.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Resets the in-flight save name whenever the saver receiver is registered, so a
                // leftover value cannot block startSaver.
                savingFilename = "";
            }
        }

        // Create and register receiver for cache loader
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.app.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.example.app.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.example.app.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFilename = "";
            }
        }

        // Create and register receiver for cache updater
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.app.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.example.app.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.example.app.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    /**
     * Unregisters the receivers first so no broadcast reaches the service while it is torn down.
     * It then saves unsaved changes while cacheMap and currentFilename are still set, and detaches
     * the callbacks, since the map may stay in the static cacheMaps after this service is gone.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
			cacheMap.statusCallback = null;
			cacheMap.deleteCallback = null;
		}
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Each bind returns a new LocalBinder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    /**
     * Returning true means Android calls onRebind, not onBind, when a client binds again after
     * every client has unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Dispatches on the intent's action. START_NOT_STICKY means Android does not restart the
     * service after killing it unless start requests are still waiting, so the intent passed here
     * is not null.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        String fromUri, filename;

        if (action.equals("com.example.app.AudioCache.action.START")) {
            // Nothing to do here
        }
        else if (action.equals("com.example.app.AudioCache.action.SAVE_CACHE")) {
            // Save using specified filename, or current if none specified
            filename = intent.getStringExtra("com.example.app.extra.FILENAME");
            // With no FILENAME extra, the current file is used. If that is empty too, startSaver
            // ignores the request.
            if ((filename == null || filename.length() == 0) &&
                (currentFilename != null && currentFilename.length() > 0))
                filename = currentFilename;
            // Save the cache immediately if requested, or if out of date
            if (!intent.getBooleanExtra("com.example.app.extra.ONLY_IF_CHANGED", false) ||
                    isChangedSinceSave()){
                saveCache(filename);
            }
        }
        else if (action.equals("com.example.app.AudioCache.action.LOAD_CACHE")) {
            // Load using specified filename, or current if none specified
            filename = intent.getStringExtra("com.example.app.extra.FILENAME");
			if ((filename == null || filename.length() == 0) &&
					(currentFilename != null && currentFilename.length() > 0))
				filename = currentFilename;
            // startLoader ignores an empty name and a name already loading.
            startLoader(filename);
        }
        else if (action.equals("com.example.app.AudioCache.action.SET_ITEM")) {
            // Nothing to do here
        }
        else if (action.equals("com.elvezo.omarhanaalhamdulillah.AudioCache.action.DOWNLOAD")) {
            // The DOWNLOAD and DELETE actions use extra names under the package prefix. The other
            // actions use the "com.example.app" names.
            fromUri = intent.getStringExtra("com.elvezo.omarhanaalhamdulillah.extra.FROM_URI");

            downloadFile(fromUri,
                    intent.getBooleanExtra("com.elvezo.omarhanaalhamdulillah.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.elvezo.omarhanaalhamdulillah.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.elvezo.omarhanaalhamdulillah.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("com.elvezo.omarhanaalhamdulillah.AudioCache.action.DELETE")) {
            fromUri = intent.getStringExtra("com.elvezo.omarhanaalhamdulillah.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }

        return START_NOT_STICKY;
    }

    /**
     * Like the two methods below, this does nothing once onDestroy has cleared cacheMap.
     */
    @Override
    public final void setItemStatus(String key, CacheItem.Status status){
        if (cacheMap != null)
            cacheMap.setStatus(key, status);
    }

    @Override
    public final void setItemProgress(String key, int progress){
        if (cacheMap != null)
            cacheMap.setProgress(key, progress);
    }

    @Override
    public final void setItemFlag(String key, boolean flag){
        if (cacheMap != null)
            cacheMap.setDownloaded(key, flag);
    }

    // Request for another service to load some cache info about the specified filename
    public final void requestLoad (String filename) {
        // Starts a merge load for another cache file, unless that file was flagged as not found or
        // is the current one. The loader's reply, marked MERGE_AND_DELETE, goes to mergeAndDelete.
        if (filename.length() > 0) {
			// Don't try to reload files we already know aren't there
			boolean notFound = false;
			if (filename != null && filename.length() > 0) {
				SharedPreferences settings = getSharedPreferences(
						"AudioCacheService", Context.MODE_PRIVATE);
				if (settings != null)
					notFound = settings.getBoolean("notfound_" + filename, false);
			}

			if (!notFound && !filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.example.app.extra.FILENAME", filename);
				// This flag routes the loader's LOADED, FILE_NOT_FOUND and ERROR replies to the
				// merge branches of AudioCacheLoaderReceiver.
				intent.putExtra("com.example.app.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    // Select cache for specified filename
    public final void setCurrentFile (String filename) {
        // Switches to another cache file. Selecting the current name does nothing.
        if (filename.length() > 0) {

            // Bail if no change
            if (cacheMap != null) {
                if (filename.equals(currentFilename))
                    return;

                // No current cache file, so merge into the selected one
				if (currentFilename == null || currentFilename.length() <= 0) {
					selectCache(filename, true);
					return;
				}

                // Save existing cache
				AudioCacheService.putCacheMap(currentFilename, cacheMap);
				// The outgoing map is published and saved under its own name before the switch.
				// selectCache below does not merge, so its items stay in that file.
				saveCache(currentFilename);
            }

            // Select cache for the specified filename
            selectCache(filename, false);
        }
    }

    /**
     * Without a map, an empty item is returned rather than null.
     */
    @Override
    public final CacheItem getItem (String key) {
        if (cacheMap != null)
            return cacheMap.getItem(key);
        return CacheItem.empty();
    }

    /**
     * False without a map.
     */
    @Override
    public final boolean isItemDownloaded (String key) {
        if (cacheMap != null)
            return cacheMap.isDownloaded(key);
        return false;
    }

    /**
     * False without a map.
     */
    @Override
    public final boolean isItemInCache (String key) {
        if (cacheMap != null)
            return cacheMap.isInCache(key);
        return false;
    }

    /**
     * An empty path without a map.
     */
    @Override
    public final String getItemPath (String key) {
        if (cacheMap != null)
            return cacheMap.getPath(key);
        return "";
    }

    /**
     * Returns true when the download is already pending, the file is already cached on disk, or a
     * new request was sent. It returns false for a null map, an empty URI, or no network. Only a
     * new request changes activeDownloads and the foreground state.
     */
    public final boolean downloadFile(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean result = false;
        String toPath;

        // Already being downloaded
        if (isPendingDownload(fromUri))
            return true;

        // Display download notification
        final Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        // Need a cache and a URI
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // If overwrite not requested, and already downloaded, then just rebroadcast
            if (!overwrite && cacheMap.isInCache(fromUri)) {
                // A cached item with its file still on disk is reported as ALREADY_IN_CACHE and
                // set to READY. If the file is gone, the code falls through and downloads it
                // again.
                toPath = cacheMap.getPath(fromUri);
                File cachedFile = new File(toPath);
                if (cachedFile.exists()) {
                    result = true;

                    // Set status
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);

                    // Broadcast already downloaded via an intent
                    broadcastManager.sendBroadcast(buildAlreadyInCacheBroadcast(fromUri, toPath));

                    return result;
                }
            }

            // Make sure we can actually perform the download
            if (NetworkUtils.isAvailable()) {
                // Set status
                cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);

                // Make sure our save folder exists
                File folder = new File(cacheMap.getFolder());
                folder.mkdirs();

                // Create the file name
                toPath = cacheMap.makePath(fromUri);
                cacheMap.setPath(fromUri, toPath);

                // Build the downloader request
                Intent intent = new Intent(this, FileDownloader.class);
                // The request carries the current file name so FileDownloaderReceiver can later
                // tell whether the result belongs to the cache that is current then.
                intent.putExtra("com.example.app.extra.FROM_URI", fromUri);
                intent.putExtra("com.example.app.extra.TO_PATH", cacheMap.getPath(fromUri));
                intent.putExtra("com.example.app.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.example.app.extra.AUTOPLAY", autoplay);
                intent.putExtra("com.example.app.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.example.app.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    intent.putExtra("com.example.app.extra.AUTOPLAY_INTENT", autoplayIntent);
                intent.putExtra("com.example.app.extra.OVERWRITE", false);

                // Reject HTML responses
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                // The downloader gets the MIME types to reject, so an HTML page served in place of
                // audio is not saved as a cached file.
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.example.app.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                // Only a download that starts raises the count that onDownloadFinished lowers, and
                // puts the service in the foreground. The notification starts with empty text
                // until PROGRESS broadcasts fill it in.
                activeDownloads++;
                // The same notification id is later updated by the PROGRESS handler and removed by
                // stopForeground in onDownloadFinished.
                startForeground(R.id.audio_download_notification, notification);

                // Start downloader
                startService(intent);
                // The URI is recorded after the request is sent. The downloader's replies come
                // back as broadcasts, which then find it pending.
                addPendingDownload(fromUri);

                result = true;
            }
        }

        return result;
    }

    /**
     * Downloads without overwrite or autoplay.
     */
    public final boolean startDownload(String fromUri){
        return downloadFile(fromUri, false, false, null);
    }

    /**
     * Cancels only items still QUEUED or DOWNLOADING. The result comes back as a CANCELLED
     * broadcast, which updates the status and the counts.
     */
    public final void cancelDownload(String fromUri){
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.Status state = cacheMap.getStatus(fromUri);
            if (state == CacheItem.Status.QUEUED || state == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("com.example.app.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.example.app.extra.FROM_URI", fromUri);
                intent.putExtra("com.example.app.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.example.app.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * The status goes out as its enum name so receivers can convert it back with
     * CacheItem.Status.valueOf.
     */
    private Intent buildStatusBroadcast(String key, CacheItem.Status status){
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.example.app.AudioCache.broadcast.STATUS_CHANGE");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.example.app.extra.STATUS", status.name());
        statusIntent.putExtra("com.example.app.extra.FILE", key);
        return statusIntent;
    }

    /**
     * Sent when downloadFile finds the file already cached, instead of starting a download.
     */
    private Intent buildAlreadyInCacheBroadcast(String fromUri, String toPath){
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.app.extra.TO_PATH", toPath);
        return intent;
    }

    /**
     * Sent both for downloads finished here and for results the updater saved into another cache
     * file.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.app.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a cached file is deleted, by deleteCachedFile or through the map's delete
     * callback.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.app.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when the downloader reports that it started on an item tracked here.
     */
    void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.app.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent only after a save that matches savingFilename.
     */
    void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for loads of the current file and for merge loads that mergeAndDelete adopted.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both cancelled saves and cancelled loads. Receivers tell them apart only by the
     * file name.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE, used when there is no item or message to report.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error tied to one item, with a readable message in ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.example.app.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }
}
