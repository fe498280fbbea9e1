package com.elvezo.omarhanaalhamdulillah;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * An ordered list of tracks with a current position and the shuffle and repeat modes that decide
 * which track comes next. Positions are always indexes into the list as shown; the shuffled play
 * order is kept beside it.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * How a playlist came to be. AUTOMATIC ones are expanded from the app's resource arrays.
     */
    public enum PlaylistSource { AUTOMATIC }

    /**
     * MANUAL moves always wrap around; TRACK_ENDED follows the repeat mode.
     */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /**
     * Held while a playlist file is read, so ensureLoaded can wait for a read in progress.
     */
    private static final Object LOAD_LOCK = new Object();

    public String id;
    public String title;
    public String description;
    public String author;
    public String category;
    public String language;
    public String baseUrl;
    public String imageUrl;
    public String folder;
    public String ownerName;
    public PlaylistSource source;
    public AudioItem.Source defaultType = AudioItem.Source.ASSET;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    private List<Integer> shuffledOrder;
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * Waits until no playlist file is being read, so a comparison sees the finished list.
     */
    public static void ensureLoaded() {
        synchronized (LOAD_LOCK) {
            // Nothing to do once the lock is free.
        }
    }

    /**
     * True when both arrays exist and list at least one track, one type per file.
     */
    public static boolean hasResources(Context context, int typesArrayId, int filesArrayId) {
        try {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesArrayId);
            String[] types = resources.getStringArray(typesArrayId);
            return files.length > 0 && files.length == types.length;
        } catch (Resources.NotFoundException e) {
            return false;
        }
    }

    public int size() {
        return items.size();
    }

    public AudioItem get(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrent() {
        return get(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isPlayable(int index) {
        String url = getUrl(index);
        return url != null && url.length() > 0;
    }

    public String getUrl(int index) {
        AudioItem item = get(index);
        return item != null ? item.url : null;
    }

    /**
     * -1 when no track of this list is the same track as the item.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).url != null && items.get(i).url.equals(url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * An equivalent playlist: the same id and the same tracks in the same places.
     */
    public boolean sameAs(Playlist other) {
        if (other == null || items.size() != other.items.size()
                || (id == null ? other.id != null : !id.equals(other.id))) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Stricter than sameAs: also at the same track, in the same play order.
     */
    public boolean isEqualTo(Playlist other) {
        return this == other || (sameAs(other) && currentIndex == other.currentIndex
                && shuffleMode == other.shuffleMode && playOrder().equals(other.playOrder()));
    }

    /**
     * Draws a new play order. The current track goes first, so the others all follow it.
     */
    public void reshuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
        shuffledOrder = order;
    }

    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (shuffledOrder == null || shuffledOrder.size() != items.size()) {
                reshuffle();
            }
            return shuffledOrder;
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves to the next track in play order and returns whether there is one to play. At a
     * track's end ONE_TRACK stays on it, ALL_TRACKS wraps from the last to the first and OFF stops
     * after the last.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        List<Integer> order = playOrder();
        int position = order.indexOf(currentIndex) + 1;
        if (position >= order.size()) {
            if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return true;
    }

    /**
     * Moves to the previous track in play order, from the first to the last.
     */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        List<Integer> order = playOrder();
        int position = order.indexOf(currentIndex) - 1;
        if (position < 0) {
            position = order.size() - 1;
        }
        currentIndex = order.get(position);
    }

    /**
     * Builds a playlist from its details and tracks. It can be cancelled from another thread, and a
     * cancel during build() is seen through isCancelled() afterwards.
     */
    public static class PlaylistExpander {

        private enum ExpandState { PENDING, RUNNING, DONE }

        public String playlistId;
        public String title;
        public String description;
        public String author;
        public String category;
        public String language;
        public String baseUrl;
        public String imageUrl;
        public String ownerName;
        public PlaylistSource source;
        public AudioItem.Source defaultType = AudioItem.Source.ASSET;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile ExpandState state = ExpandState.PENDING;
        private volatile boolean cancelled;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.playlistId = id;
            this.title = title;
        }

        public PlaylistExpander fromResources(Context context, int files, int titles, int descriptions, int types) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(files), resources.getStringArray(titles),
                    resources.getStringArray(descriptions), resources.getStringArray(types));
        }

        /**
         * One track per file. A missing or empty type takes defaultType; titles and descriptions
         * may be shorter than the files.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; i++) {
                String type = i < types.length ? types[i] : "";
                tracks.add(new AudioItem(i < titles.length ? titles[i] : "",
                        i < descriptions.length ? descriptions[i] : "", files[i],
                        type.length() > 0 ? AudioItem.Source.valueOf(type.toUpperCase(Locale.US)) : defaultType));
            }
            return this;
        }

        public Playlist build() {
            state = ExpandState.RUNNING;
            Playlist playlist = new Playlist();
            playlist.id = playlistId;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.language = language;
            playlist.baseUrl = baseUrl;
            playlist.imageUrl = imageUrl;
            playlist.ownerName = ownerName;
            playlist.source = source;
            playlist.defaultType = defaultType;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            for (AudioItem track : tracks) {
                if (cancelled) {
                    break;
                }
                playlist.items.add(track);
            }
            state = ExpandState.DONE;
            return playlist;
        }

        public boolean isRunning() {
            return state == ExpandState.RUNNING;
        }

        public boolean isPending() {
            return state == ExpandState.PENDING;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
        }
    }

    /**
     * Saves a playlist as JSON in the app's files, with the time of saving, and reads it back.
     * A missing file throws FileNotFoundException and an unreadable one IOException; a file that
     * is not a playlist, or a cancelled load, returns normally with isFailed() or isCancelled().
     */
    public static class PlaylistLoader {

        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoadState state = LoadState.PENDING;
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public void loadFromFile(Context context, String filename) throws IOException {
            synchronized (LOAD_LOCK) {
                if (state == LoadState.CANCELLED) {
                    return;
                }
                state = LoadState.RUNNING;
                String text;
                try (InputStream in = context.openFileInput(filename)) {
                    text = MetadataTask.readAll(in);
                }
                if (state == LoadState.CANCELLED) {
                    return;
                }
                try {
                    JSONObject json = new JSONObject(text);
                    timestamp = json.getLong("timestamp");
                    playlist = fromJson(json.getJSONObject("playlist"));
                    state = LoadState.DONE;
                } catch (JSONException | IllegalArgumentException e) {
                    state = LoadState.FAILED;
                }
            }
        }

        public void saveToFile(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            try {
                long now = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("timestamp", now);
                json.put("playlist", toJson(playlist));
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
                timestamp = now;
                state = LoadState.DONE;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            }
        }

        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public boolean isFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("description", playlist.description);
            json.put("author", playlist.author);
            json.put("category", playlist.category);
            json.put("language", playlist.language);
            json.put("baseUrl", playlist.baseUrl);
            json.put("imageUrl", playlist.imageUrl);
            json.put("folder", playlist.folder);
            json.put("ownerName", playlist.ownerName);
            json.put("defaultType", playlist.defaultType.name());
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject track = new JSONObject();
                track.put("title", item.title);
                track.put("description", item.description);
                track.put("url", item.url);
                track.put("album", item.album);
                track.put("artist", item.artist);
                track.put("year", item.year);
                track.put("source", item.source.name());
                tracks.put(track);
            }
            json.put("tracks", tracks);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = json.optString("id", null);
            playlist.title = json.optString("title", null);
            playlist.description = json.optString("description", null);
            playlist.author = json.optString("author", null);
            playlist.category = json.optString("category", null);
            playlist.language = json.optString("language", null);
            playlist.baseUrl = json.optString("baseUrl", null);
            playlist.imageUrl = json.optString("imageUrl", null);
            playlist.folder = json.optString("folder", null);
            playlist.ownerName = json.optString("ownerName", null);
            playlist.defaultType = AudioItem.Source.valueOf(json.getString("defaultType"));
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(track.optString("title", null),
                        track.optString("description", null), track.getString("url"),
                        AudioItem.Source.valueOf(track.getString("source")));
                item.album = track.optString("album", null);
                item.artist = track.optString("artist", null);
                item.year = track.optString("year", null);
                playlist.items.add(item);
            }
            return playlist;
        }
    }
}
