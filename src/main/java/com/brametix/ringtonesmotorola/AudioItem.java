package com.brametix.ringtonesmotorola;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Parcelable, so it can travel in a Bundle or an Intent extra (track
 * info state, SetRingtoneService).
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from, as named by the tokens of the screens' track_types arrays.
     */
    public enum TrackType {
        /** An asset file under the playlist folder ("asset"). */
        ASSET("asset"),
        /** A remote audio file that may be downloaded ("file"). */
        FILE("file"),
        /** A remote live stream ("stream"). */
        LIVE_STREAM("stream"),
        /** A remote .m3u or .pls playlist, expanded into its entries ("playlist"). */
        PLAYLIST("playlist");

        /**
         * The token as written in track_types; it differs from the constant name, e.g. LIVE_STREAM
         * is "stream".
         */
        private final String token;

        TrackType(String token) {
            this.token = token;
        }

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * Throws IllegalArgumentException for a token that names no type, like valueOf.
         */
        public static TrackType fromString(String token) {
            for (TrackType type : values()) {
                // Exact, case-sensitive match; a null token matches no type and throws.
                if (type.token.equals(token)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown track type: " + token);
        }
    }

    /**
     * One shared instance: its public fields must stay unchanged, or every later empty() sees the
     * change.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    /** The asset file name, relative to the playlist folder, or the web address. */
    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public TrackType type;

    /**
     * album, artist and year start as null and are set afterwards.
     */
    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * The item that matches no track, used where no track is playing.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * True for a remote file, the only kind the audio cache downloads.
     */
    public boolean isCacheable() {
        return type == TrackType.FILE;
    }

    /**
     * True when the uri is a web address, which can be shown and shared.
     */
    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * Same uri and same type.
     */
    public boolean isSameAs(AudioItem other) {
        // Title and description are ignored, so a retitled track still counts as the same.
        return other != null && type == other.type
                && (uri == null ? other.uri == null : uri.equals(other.uri));
    }

    /**
     * Like isSameAs, but either item may be null; two nulls are the same.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        // The type travels by constant name, not by token; a null type is written as null.
        dest.writeString(type != null ? type.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Reads in the exact order of writeToParcel: uri, title and description first, then
            // album, artist, year and type.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            String typeName = in.readString();
            // A constant name that no longer exists makes valueOf throw IllegalArgumentException.
            item.type = typeName != null ? TrackType.valueOf(typeName) : null;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
