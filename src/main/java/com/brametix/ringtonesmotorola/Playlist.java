package com.brametix.ringtonesmotorola;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A screen's list of tracks with its current track, its shuffle and repeat modes and the player
 * state its rows show. Built by a PlaylistExpander, or read from a file by a PlaylistLoader.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** How the playlist continues; the screens use only AUTOMATIC. */
    public enum PlaylistSource { AUTOMATIC }

    /** Why the player moves on: a user's request, or the end of the track (AUTOMATIC). */
    public enum AdvanceReason { MANUAL, AUTOMATIC }

    /** The screen's class name. */
    public String id;
    /** The asset folder; an asset track's path is folder + "/" + uri. */
    public String folder;
    public PlaylistSource source;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    /**
     * A new playlist starts Stopped; its rows show this state.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public String author;
    public String description;
    public String category;
    public String version;

    /**
     * Never changes after construction: the constructor is private and each builder hands it a
     * list of its own. A play order therefore always has one entry per item.
     */
    private final List<AudioItem> items;
    /** -1 when there is no current track. */
    private int currentIndex;
    /** The item indexes in shuffled play order; null until shuffle() makes one. */
    private int[] playOrder;

    private Playlist(List<AudioItem> items) {
        this.items = items;
        // An empty list has no current track; otherwise the first track is current.
        this.currentIndex = items.isEmpty() ? -1 : 0;
    }

    public int size() {
        return items.size();
    }

    /**
     * Returns null for an index outside the list.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Not checked against the list. An index outside it makes getCurrentItem return null.
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * Returns null when there is no current track.
     */
    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /**
     * Returns the uri of the item at the index, or null for an index outside the list.
     */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Returns the index of the first item that is the same as the given one (same uri and type),
     * or -1.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the index of the first item with the given uri, or -1.
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri never matches.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * True when the other playlist has the same id, whatever its tracks: it is the same screen's
     * list.
     */
    public boolean isSameAs(Playlist other) {
        // A null id matches only another null id.
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    /**
     * True for the same playlist (same id) with the same items in the same order.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof Playlist && isSameAs((Playlist) other) && hasSameOrder((Playlist) other);
    }

    @Override
    public int hashCode() {
        // Built from the id alone, which agrees with equals: equal playlists always share an id.
        return id != null ? id.hashCode() : 0;
    }

    /**
     * True when the other playlist holds the same items in the same order and the same shuffled
     * play order.
     */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        // Arrays.equals takes two null orders as equal, but a shuffled list never equals an
        // unshuffled one.
        return Arrays.equals(playOrder, other.playOrder);
    }

    /**
     * Makes a new random play order for SHUFFLE mode. The current track stays current and comes
     * first, so every other track plays once before the order ends. The items keep their places.
     */
    public void shuffle() {
        List<Integer> others = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            // The current track is left out here and put first below. With no current track every
            // item is shuffled.
            if (i != currentIndex) {
                others.add(i);
            }
        }
        Collections.shuffle(others);
        // Example: 4 items with current index 2 can give [2, 0, 3, 1].
        int[] order = new int[items.size()];
        int position = 0;
        if (isValidIndex(currentIndex)) {
            order[position++] = currentIndex;
        }
        for (Integer index : others) {
            order[position++] = index;
        }
        playOrder = order;
    }

    /**
     * Moves the current track back one place in play order. At the start it wraps to the end under
     * ALL_TRACKS; otherwise it returns false and the current track stays.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // With no current track this is -2 under SEQUENTIAL and SHUFFLE alike, so it counts as the
        // start.
        int position = currentPosition() - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            // The last place in play order, which under SHUFFLE is the last shuffled track.
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves the current track on one place in play order (index order under SEQUENTIAL, the
     * shuffled order under SHUFFLE). After a completed track (AUTOMATIC) under ONE_TRACK the same
     * track stays current. At the end it wraps to the start under ALL_TRACKS; otherwise it returns
     * false and the current track stays.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // ONE_TRACK repeats only after a completed track; a MANUAL advance moves on. Without a
        // current track it falls through and the first track in play order becomes current.
        if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.AUTOMATIC && isValidIndex(currentIndex)) {
            return true;
        }
        // With no current track this is 0, the first place in play order.
        int position = currentPosition() + 1;
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * The place of the current track in play order, -1 when there is none. The first use under
     * SHUFFLE makes the shuffled order.
     */
    private int currentPosition() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return currentIndex;
        }
        // Made on first use only; the order stays valid because the items never change.
        if (playOrder == null) {
            shuffle();
        }
        for (int position = 0; position < playOrder.length; position++) {
            if (playOrder[position] == currentIndex) {
                return position;
            }
        }
        // Reached only when currentIndex is outside the list, so the caller treats it as the
        // start.
        return -1;
    }

    private int indexAt(int position) {
        // Under SHUFFLE this reads playOrder, so currentPosition must run first to make it.
        return shuffleMode == ShuffleMode.SHUFFLE ? playOrder[position] : position;
    }

    /**
     * True when one of the screen's tracks is a remote playlist, which the PlaylistManager
     * expands; such a list is loaded from its saved file or expanded instead of being built from
     * the arrays at once.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        // Entries past the end of the shorter array are ignored.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromString(types[i]) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a playlist from a screen's four string arrays (files, titles, descriptions, types),
     * one item per entry, the entries of remote playlists included when expanded.
     */
    public static class PlaylistExpander {
        /**
         * Example: "file2=x.mp3" gives "file", "2" and "x.mp3". Case is ignored.
         */
        private static final Pattern PLS_LINE = Pattern.compile("(?i)(File|Title)(\\d+)=(.*)");
        /**
         * Compared against the lowercased path, so ".MP3" matches too.
         */
        private static final String[] AUDIO_EXTENSIONS = {".mp3", ".ogg", ".m4a", ".wav", ".aac"};

        public String id;
        public String folder;
        public String author;
        public String description;
        public String category;
        public String version;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile because other threads read these flags while expand runs on its own thread.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        private volatile boolean failed;

        /**
         * For a screen: the id is the screen's class name.
         */
        public PlaylistExpander(Context context) {
            // The context's own class name is used, so the context must be the screen itself.
            this(context.getClass().getName(), null);
        }

        public PlaylistExpander(String id, String folder) {
            this.id = id;
            this.folder = folder;
        }

        /**
         * Adds one item per entry of the string arrays; remote playlists are not fetched.
         */
        public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes,
                int typesRes) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(typesRes);
            // The other three arrays must be at least as long as files, or this throws
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.fromString(types[i])));
            }
            return this;
        }

        /**
         * Adds one item per entry; an entry of type PLAYLIST is fetched over HTTP and adds one item
         * per entry of its .m3u or .pls body instead. Runs on the caller's thread and stops early
         * when cancelled. When a fetch fails, build() returns null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            started = true;
            running = true;
            try {
                // The cancel is checked before each entry. Entries added before it stay, and build
                // still returns them.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.fromString(types[i]);
                    if (type == AudioItem.TrackType.PLAYLIST) {
                        addRemoteEntries(files[i], titles[i], descriptions[i]);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                failed = true;
            } finally {
                running = false;
            }
            return this;
        }

        /**
         * Reads an .m3u body (one address per line that is not a # comment) or a .pls body
         * ("[playlist]" with FileN= and TitleN= lines). An entry without its own title gets the
         * playlist's title.
         */
        private void addRemoteEntries(String url, String title, String description) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                // 15 s each, so a server that doesn't answer fails the fetch instead of blocking
                // the expander.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                // For an error status getInputStream throws, which fails the expansion.
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                // Sorted by number, so the entries come out as File1, File2, … in whatever order
                // the lines arrived. A repeated number keeps its last line.
                SortedMap<Integer, String> plsFiles = new TreeMap<Integer, String>();
                Map<Integer, String> plsTitles = new HashMap<Integer, String>();
                boolean pls = false;
                boolean firstLine = true;
                String line;
                while (!cancelled && (line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.length() == 0) {
                        continue;
                    }
                    // Only the first non-empty line decides the format.
                    if (firstLine) {
                        firstLine = false;
                        pls = line.equalsIgnoreCase("[playlist]");
                        if (pls) {
                            continue;
                        }
                    }
                    if (pls) {
                        Matcher matcher = PLS_LINE.matcher(line);
                        if (matcher.matches()) {
                            Integer number = Integer.valueOf(matcher.group(2));
                            if ("file".equalsIgnoreCase(matcher.group(1))) {
                                plsFiles.put(number, matcher.group(3).trim());
                            } else {
                                plsTitles.put(number, matcher.group(3).trim());
                            }
                        }
                    } else if (!line.startsWith("#")) {
                        addRemoteEntry(line, title, description);
                    }
                }
                // Runs after the whole body is read, and also after a cancel, with the entries
                // read so far. A TitleN without a FileN adds nothing.
                for (Map.Entry<Integer, String> file : plsFiles.entrySet()) {
                    String fileTitle = plsTitles.get(file.getKey());
                    addRemoteEntry(file.getValue(), fileTitle != null ? fileTitle : title, description);
                }
            } finally {
                connection.disconnect();
            }
        }

        /**
         * An address whose path ends in an audio file extension is a FILE, any other a
         * LIVE_STREAM.
         */
        private void addRemoteEntry(String url, String title, String description) throws IOException {
            // getPath leaves out the query, so an address ending in ".mp3?x=1" is still a FILE.
            String path = new URL(url).getPath().toLowerCase(Locale.US);
            AudioItem.TrackType type = AudioItem.TrackType.LIVE_STREAM;
            for (String extension : AUDIO_EXTENSIONS) {
                if (path.endsWith(extension)) {
                    type = AudioItem.TrackType.FILE;
                }
            }
            items.add(new AudioItem(url, title, description, type));
        }

        /**
         * Returns the playlist, or null when expanding it failed.
         */
        public Playlist build() {
            if (failed) {
                return null;
            }
            // A copy, so a later expand on this builder doesn't change a playlist already built.
            Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
            playlist.id = id;
            playlist.folder = folder;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.author = author;
            playlist.description = description;
            playlist.category = category;
            playlist.version = version;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        /**
         * True until expand starts, unless cancelled.
         */
        public boolean isPending() {
            return !started && !cancelled;
        }
    }

    /**
     * Reads a playlist from, or writes it to, a JSON file in the app's files folder, with the
     * time it was saved.
     */
    public static class PlaylistLoader {
        public enum LoadState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /** Set to CANCELLED by another thread to stop a load. */
        public volatile LoadState state = LoadState.IDLE;
        /** When the file was saved, in ms since the epoch. */
        public long timestamp;

        private Playlist playlist;

        /**
         * To load a playlist.
         */
        public PlaylistLoader() {
        }

        /**
         * To save the given playlist.
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; FileNotFoundException when there is none. A file that holds no playlist
         * leaves the state FAILED without an exception, and a cancel during the read leaves it
         * CANCELLED.
         */
        public void load(Context context, String fileName) throws IOException {
            state = LoadState.LOADING;
            String text;
            try {
                // openFileInput throws FileNotFoundException when the file doesn't exist.
                text = readText(context.openFileInput(fileName));
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
            // The cancel is checked only once the whole file is read; the read itself is not
            // stopped.
            if (state == LoadState.CANCELLED) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text);
                playlist = fromJson(json);
                // A missing timestamp throws JSONException, so the load fails.
                timestamp = json.getLong("timestamp");
                state = LoadState.LOADED;
            } catch (JSONException e) {
                e.printStackTrace();
                state = LoadState.FAILED;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                state = LoadState.FAILED;
            }
        }

        /**
         * Returns the loaded playlist, or null when none was loaded.
         */
        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        /**
         * Writes the playlist with the current time as its timestamp, replacing the file.
         */
        public void save(Context context, String fileName) throws IOException {
            state = LoadState.SAVING;
            // Set before the write, so it changes even when the save fails.
            timestamp = System.currentTimeMillis();
            try {
                byte[] bytes;
                try {
                    // Encoded in full before the file is opened, so a JSON error leaves the old
                    // file as it was.
                    bytes = toJson(playlist, timestamp).toString().getBytes("UTF-8");
                } catch (JSONException e) {
                    throw new IOException(e);
                }
                // MODE_PRIVATE replaces what the file held.
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
            state = LoadState.SAVED;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isLoading() {
            return state == LoadState.LOADING;
        }

        public boolean isSaving() {
            return state == LoadState.SAVING;
        }

        private static String readText(InputStream in) throws IOException {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                // Decoded only at the end, so a character whose bytes fall across two buffers
                // still decodes correctly.
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        }

        private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject json = new JSONObject();
                // put with a null value leaves the key out, and optString(..., null) reads it back
                // as null.
                json.put("uri", item.uri);
                json.put("title", item.title);
                json.put("description", item.description);
                json.put("album", item.album);
                json.put("artist", item.artist);
                json.put("year", item.year);
                json.put("type", name(item.type));
                items.put(json);
            }
            JSONObject json = new JSONObject();
            json.put("timestamp", timestamp);
            json.put("id", playlist.id);
            json.put("folder", playlist.folder);
            json.put("source", name(playlist.source));
            json.put("shuffleMode", name(playlist.shuffleMode));
            json.put("repeatMode", name(playlist.repeatMode));
            json.put("author", playlist.author);
            json.put("description", playlist.description);
            json.put("category", playlist.category);
            json.put("version", playlist.version);
            // Saved as it stands, -1 included. The shuffled order isn't saved, so a loaded list
            // makes a new one on first use under SHUFFLE.
            json.put("currentIndex", playlist.currentIndex);
            json.put("items", items);
            return json;
        }

        /**
         * Values saved as null are absent from the file and read back as null.
         */
        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray array = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                AudioItem audioItem = new AudioItem(item.optString("uri", null), item.optString("title", null),
                        item.optString("description", null), valueOf(AudioItem.TrackType.class, item.optString("type", null)));
                audioItem.album = item.optString("album", null);
                audioItem.artist = item.optString("artist", null);
                audioItem.year = item.optString("year", null);
                items.add(audioItem);
            }
            Playlist playlist = new Playlist(items);
            playlist.id = json.optString("id", null);
            playlist.folder = json.optString("folder", null);
            playlist.source = valueOf(PlaylistSource.class, json.optString("source", null));
            playlist.shuffleMode = valueOf(ShuffleMode.class, json.optString("shuffleMode", null));
            playlist.repeatMode = valueOf(RepeatMode.class, json.optString("repeatMode", null));
            playlist.author = json.optString("author", null);
            playlist.description = json.optString("description", null);
            playlist.category = json.optString("category", null);
            playlist.version = json.optString("version", null);
            // Required: a file without it fails the load. The value is not checked against the
            // list.
            playlist.currentIndex = json.getInt("currentIndex");
            return playlist;
        }

        private static String name(Enum<?> value) {
            return value != null ? value.name() : null;
        }

        private static <E extends Enum<E>> E valueOf(Class<E> type, String name) {
            // An unknown name throws IllegalArgumentException, which load turns into FAILED.
            return name != null ? Enum.valueOf(type, name) : null;
        }
    }
}
