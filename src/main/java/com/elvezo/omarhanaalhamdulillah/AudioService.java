package com.elvezo.omarhanaalhamdulillah;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays a playlist's tracks through MediaPlayer: assets from the playlist's folder, other tracks
 * from their address. It is driven by PLAY, PAUSE, STOP, PREV and NEXT intents and by bound
 * clients, and reports through local broadcasts. At a track's end the playlist's repeat and
 * shuffle modes pick the next one.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.elvezo.omarhanaalhamdulillah.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREV = PREFIX + "audio.action.PREV";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

    /**
     * The running service, for the playlist managers' static hooks. Read and written on the main
     * thread only.
     */
    private static AudioService instance;

    /**
     * The track a PLAY without a track index plays, and the one played once a requested playlist
     * has loaded.
     */
    public int startTrackIndex;

    /**
     * Set while a PLAY waits for its playlist to load; the loaded playlist then plays at once.
     */
    private boolean autoPlay;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private LocalBroadcastManager broadcastManager;

    /**
     * Called by a playlist manager's worker thread. A service waiting for a playlist plays the
     * requested track of it; one that holds no tracks takes it without playing.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service == null || loaded == null) {
                    return;
                }
                if (service.autoPlay) {
                    service.autoPlay = false;
                    service.setPlaylist(loaded);
                    service.play(service.startTrackIndex);
                } else if (service.playlist == null || service.playlist.size() == 0) {
                    service.setPlaylist(loaded);
                }
            }
        });
    }

    /**
     * Called by a playlist manager's worker thread with the expanded playlist. A service that holds
     * the playlist of the same id without playing takes the expanded one in its place.
     */
    static void onPlaylistExpanded(final Playlist expanded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && service.playlist != null && service.state == PlaybackState.Stopped
                        && TextUtils.equals(service.playlist.id, expanded.id)) {
                    service.setPlaylist(expanded);
                }
            }
        });
    }

    public String playAction() {
        return ACTION_PLAY;
    }

    public String pauseAction() {
        return ACTION_PAUSE;
    }

    public String stopAction() {
        return ACTION_STOP;
    }

    public String prevAction() {
        return ACTION_PREV;
    }

    public String nextAction() {
        return ACTION_NEXT;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    /**
     * A PLAY that finds no playlist here sends its PLAYLIST_LOAD_INTENT and plays once the manager
     * hands the loaded playlist over. A TRACK_INDEX of -1, or none, plays the current track.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
            if (playlist == null || playlist.size() == 0) {
                PendingIntent loadIntent = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
                if (loadIntent != null) {
                    startTrackIndex = Math.max(index, 0);
                    autoPlay = true;
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        autoPlay = false;
                        broadcastError(e.getMessage());
                    }
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                playlist.previous();
                playMoved();
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                playMoved();
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Resumes when the track is the paused one, and otherwise starts it from the beginning.
     */
    private void play(int index) {
        if (index < 0) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : startTrackIndex;
        }
        if (!playlist.isValidIndex(index)) {
            return;
        }
        if (state == PlaybackState.Paused && index == playlist.getCurrentIndex()
                && playlist.get(index).isSameAs(currentItem)) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        playlist.setCurrentIndex(index);
        playCurrent();
    }

    /**
     * Plays the track PREV or NEXT moved to. A stopped service only moves the cursor, and repeats
     * its state so clients redraw the list.
     */
    private void playMoved() {
        if (state == PlaybackState.Stopped) {
            setState(state);
        } else {
            playCurrent();
        }
    }

    private void playCurrent() {
        releasePlayer();
        currentItem = playlist.getCurrent();
        if (currentItem == null) {
            setState(PlaybackState.Stopped);
            return;
        }
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                String assetName = folder != null && !"".equals(folder) ? folder + "/" + currentItem.url : currentItem.url;
                AssetFileDescriptor afd = getAssets().openFd(assetName);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                player.setDataSource(currentItem.url);
            }
            sendBroadcast("broadcast.TRACK_CHANGED", null, null);
            sendBroadcast("broadcast.NOW_PLAYING_TEXT_CHANGED", "extra.NOW_PLAYING_TEXT", currentItem.title);
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            releasePlayer();
            setState(PlaybackState.Stopped);
            broadcastError(e.getMessage());
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (mediaPlayer == player && state == PlaybackState.Preparing) {
            mediaPlayer.start();
            setState(PlaybackState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            playCurrent();
        } else {
            stop();
        }
    }

    /**
     * The error follows the stop, so a client's Stopped handling does not clear its message.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        stop();
        broadcastError("Playback error " + what + " (" + extra + ")");
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        Intent intent = new Intent(PREFIX + "broadcast.STATE_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", 0);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        sendBroadcast("broadcast.ERROR", "extra.ERROR_MESSAGE", message);
    }

    private void sendBroadcast(String action, String extra, String value) {
        Intent intent = new Intent(PREFIX + action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (extra != null) {
            intent.putExtra(PREFIX + extra, value);
        }
        broadcastManager.sendBroadcast(intent);
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playbackState = state;
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getTrackTitle() {
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    /**
     * -1 while no track is prepared.
     */
    public int getPosition() {
        return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
    }

    /**
     * -1 while no track is prepared.
     */
    public int getDuration() {
        return isPlaying() || isPaused() ? player.getDuration() : -1;
    }

    /**
     * Moves within the track and tells the clients the new position.
     */
    public void seekTo(int ms) {
        if (isPlaying() || isPaused()) {
            player.seekTo(ms);
            Intent intent = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(PREFIX + "extra.SEEK_POSITION", ms);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /**
     * Holds a playlist but plays nothing from it.
     */
    public boolean isLoaded() {
        return playlist != null && state == PlaybackState.Stopped;
    }

    public boolean hasTrack() {
        return currentItem != null && state != PlaybackState.Stopped;
    }

    /**
     * Playing a track from the web rather than from the app's assets.
     */
    public boolean isStreaming() {
        return isPlaying() && !currentItem.isAsset();
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
