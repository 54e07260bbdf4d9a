package com.brametix.ringtonesmotorola;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache: remote track URI to {@link CacheItem}, with the paths of the downloaded
 * files. {@link AudioCacheSaver} writes it to a file and {@link AudioCacheLoader} reads it back.
 */
public class AudioCacheMap {

    /** Told the result of deleting the file of an entry. */
    public interface DeleteListener {
        void onDeleteResult(String uri, String path, boolean success);
    }

    /** A map that no service listens to. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public DeleteListener deleteListener;
    /** Told each time the state of an entry is set. */
    public CacheListener statusListener;
    /**
     * ConcurrentHashMap takes no null keys: contains and getItem check for null first, while
     * entry, setState and the setters throw on a null URI.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public boolean contains(String uri) {
        return uri != null && items.containsKey(uri);
    }

    /** The entry of the URI, or an empty item when there is none. */
    public CacheItem getItem(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        // Never null: an unknown or null URI reads as the empty item, so getState, hasFile and
        // getPath need no checks.
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheState getState(String uri) {
        return getItem(uri).state;
    }

    public void setState(String uri, CacheItem.CacheState state) {
        // Creates the entry when missing; the listener is told only after the state is stored.
        entry(uri).state = state;
        if (statusListener != null) {
            statusListener.onStateChanged(uri, state);
        }
    }

    /** True when the entry is flagged as having its downloaded file. */
    public boolean hasFile(String uri) {
        return getItem(uri).cached;
    }

    public String getPath(String uri) {
        return getItem(uri).fileName;
    }

    public void setPath(String uri, String path) {
        entry(uri).fileName = path;
    }

    public void setFlag(String uri, boolean cached) {
        entry(uri).cached = cached;
    }

    public void setProgress(String uri, int progress) {
        entry(uri).progress = progress;
    }

    /**
     * The folder of the downloaded files, in the app's cache folder (java.io.tmpdir, which
     * Android sets to it when the app starts).
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath();
    }

    /** A new file path under {@link #getDirectory()} for the URI; the file is not created. */
    public String createPath(String uri) {
        // The hex time keeps two downloads of one name apart, e.g. 1700000000000 ms and a URI
        // ending in /song.mp3 give 18bcfe56800_song.mp3.
        String name = Long.toHexString(System.currentTimeMillis()) + "_" + URLUtil.guessFileName(uri, null, null);
        return new File(getDirectory(), name).getAbsolutePath();
    }

    /** Takes in the entries of the other map; they replace entries of the same URI. */
    public void mergeFrom(AudioCacheMap other) {
        // The CacheItem objects are shared, not copied: later changes through either map show in
        // both.
        items.putAll(other.items);
    }

    /** Writes the map to the file of that name in the app's files folder. */
    void save(Context context, String fileName) throws IOException {
        // a copy, so entries added meanwhile on another thread can't break the count
        Map<String, CacheItem> copy = new HashMap<>(items);
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(fileName, Context.MODE_PRIVATE)));
        try {
            // Format: the entry count, then for each entry the URI, state name, path, cached flag
            // and progress; load reads the same order. writeUTF throws for a string over 65535
            // encoded bytes.
            out.writeInt(copy.size());
            for (Map.Entry<String, CacheItem> e : copy.entrySet()) {
                CacheItem item = e.getValue();
                out.writeUTF(e.getKey());
                out.writeUTF(item.state.name());
                // A null path is written as an empty string and so reads back empty, not null.
                out.writeUTF(item.fileName != null ? item.fileName : "");
                out.writeBoolean(item.cached);
                out.writeInt(item.progress);
            }
        } finally {
            // Closing flushes the buffer; after a failed write the stream is still closed and the
            // exception reaches the caller.
            out.close();
        }
    }

    /**
     * Reads a map written by {@link #save}; throws FileNotFoundException when there is no such
     * file.
     */
    static AudioCacheMap load(Context context, String fileName) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
        try {
            // A count of zero or less reads no entries; a state name that is not in CacheState
            // makes valueOf throw IllegalArgumentException.
            for (int n = in.readInt(); n > 0; n--) {
                // A URI repeated in the file fills the same entry, and its last record wins.
                CacheItem item = map.entry(in.readUTF());
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.fileName = in.readUTF();
                item.cached = in.readBoolean();
                item.progress = in.readInt();
            }
        } finally {
            in.close();
        }
        return map;
    }

    /**
     * Returns the live entry, creating an empty one when the URI has none; the setters change it
     * in place.
     */
    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }
}
