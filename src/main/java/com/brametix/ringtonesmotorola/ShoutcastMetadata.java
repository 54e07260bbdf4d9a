package com.brametix.ringtonesmotorola;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The status of a SHOUTcast (v1) server, as its "7.html" page gives it: one line
 * {@code CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE},
 * possibly inside {@code <body>...</body>}.
 */
public class ShoutcastMetadata {

    /**
     * Callers compare by reference, so this must be the only instance used for "no metadata".
     */
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata();
    /**
     * The match is non-greedy, so it takes the first body only. DOTALL lets the body span several
     * lines.
     */
    private static final Pattern BODY = Pattern.compile("<body>(.*?)</body>",
        Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /** 0 when the stream is offline; any other value when it is online. */
    public int status;
    public int currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
    /**
     * Starts empty so getSongTitle never returns null, even for EMPTY.
     */
    private String songTitle = "";

    /**
     * The one "no metadata" value. Callers compare it by reference.
     */
    public static ShoutcastMetadata empty() {
        return EMPTY;
    }

    /**
     * @return the song now playing; empty, never null
     */
    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Parses the body of a 7.html page.
     *
     * @param html the page
     * @return its values, or null when the page holds no status line
     */
    public static ShoutcastMetadata parse(String html) {
        Matcher body = BODY.matcher(html);
        // Without a body tag, the whole text is taken as the line.
        String line = body.find() ? body.group(1) : html;
        // The song title is last and may itself hold commas.
        String[] values = line.trim().split(",", 7);
        // Fewer than seven fields is not a status line.
        if (values.length < 7) {
            return null;
        }
        ShoutcastMetadata metadata = new ShoutcastMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(values[0].trim());
            metadata.status = Integer.parseInt(values[1].trim());
            metadata.peakListeners = Integer.parseInt(values[2].trim());
            metadata.maxListeners = Integer.parseInt(values[3].trim());
            metadata.uniqueListeners = Integer.parseInt(values[4].trim());
            metadata.bitrate = Integer.parseInt(values[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        // Kept as sent, spaces included.
        metadata.songTitle = values[6];
        return metadata;
    }
}
