/*
 * Runs Playlist's rules in plain Robolectric unit tests. A shuffled five-track list must keep its
 * current track first and visit each track once. The isSameAs, hasSameOrder and equals checks must
 * tell the id apart from the entry order. PlaylistExpander must turn a remote .pls entry into the
 * tracks it lists. Most playlists come from the playlist helper, which uses each file name as uri,
 * title and description and marks every entry as an asset. The expansion test serves its .pls from
 * a loopback HttpServer that runs only around the expand calls.
 */
package com.brametix.ringtonesmotorola;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the screens and the player rest on: moving through a shuffled playlist, the sameness
 * checks and remote playlists.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Fills every type with "asset" so each letter becomes one asset entry, and a test can compare
     * getCurrentItem().uri with the plain letter.
     */
    private static Playlist playlist(String id, String... files) {
        String[] types = new String[files.length];
        Arrays.fill(types, "asset");
        return new Playlist.PlaylistExpander(id, "folder").expand(files, files, files, types).build();
    }

    @Test
    public void shuffleKeepsCurrentTrackAndPlaysEachTrackOnce() {
        Playlist p = playlist("id", "a", "b", "c", "d", "e");
        // Index 3 is "d". After shuffle() it must stay current and come first in the shuffled
        // order, so previous() has nothing before it and returns false.
        p.setCurrentIndex(3);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.repeatMode = Playlist.RepeatMode.OFF;
        p.shuffle();
        assertEquals("d", p.getCurrentItem().uri);
        assertFalse(p.previous());

        Set<Integer> played = new HashSet<Integer>();
        played.add(p.getCurrentIndex());
        int[] order = new int[5];
        order[0] = 3;
        // Four manual advances must walk the other four tracks. The set reaching size 5 shows that
        // no index came twice.
        for (int i = 1; i < 5; i++) {
            assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
            order[i] = p.getCurrentIndex();
            played.add(order[i]);
        }
        assertEquals(5, played.size());
        // With repeat OFF, an automatic advance past the last shuffled track returns false.
        assertFalse(p.advance(Playlist.AdvanceReason.AUTOMATIC));

        // previous() steps back through the shuffled order, not the list order, so it lands on the
        // fourth track played.
        assertTrue(p.previous());
        assertEquals(order[3], p.getCurrentIndex());
        // From the last shuffled track, ALL_TRACKS wraps to the first track of the shuffled order,
        // which is index 3, where the shuffle started.
        p.setCurrentIndex(order[4]);
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.advance(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(3, p.getCurrentIndex());
    }

    @Test
    public void samePlaylistAndSameOrderChecks() {
        Playlist p = playlist("screen", "a", "b");
        Playlist reloaded = playlist("screen", "a", "b");
        Playlist reordered = playlist("screen", "b", "a");
        Playlist other = playlist("other", "a", "b");

        // isSameAs looks at the id: reordered entries under the same id count as the same, another
        // id does not, and null gives false. hasSameOrder looks at the entries and ignores the id.
        // equals needs both to match.
        assertTrue(p.isSameAs(reordered));
        assertFalse(p.isSameAs(other));
        assertFalse(p.isSameAs(null));
        assertTrue(p.hasSameOrder(other));
        assertFalse(p.hasSameOrder(reordered));
        assertEquals(p, reloaded);
        assertNotEquals(p, reordered);
        assertNotEquals(p, other);

        // Once p is shuffled, hasSameOrder must be false even against a copy with identical
        // entries.
        p.shuffle();
        assertFalse(reloaded.hasSameOrder(p));
    }

    @Test
    public void expandReadsPlsEntriesAndFailsWhenAFetchFails() throws IOException {
        // Port 0 lets the system pick a free port, and base reads it back after binding.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/list.pls", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The .pls gives entry 1 a title and a length of -1. Entry 2 has no title.
                byte[] body = ("[playlist]\nFile1=" + base + "/song.mp3\nTitle1=Song\nLength1=-1\nFile2="
                        + base + "/live\nNumberOfEntries=2\nVersion=2\n").getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        Playlist expanded;
        Playlist failed;
        try {
            // One plain asset and one remote playlist entry. The names serve as both titles and
            // descriptions.
            String[] files = {"tone_1.ogg", base + "/list.pls"};
            String[] names = {"Tone", "Radio"};
            expanded = new Playlist.PlaylistExpander("id", "folder")
                    .expand(files, names, names, new String[] {"asset", "playlist"}).build();
            // No context serves /missing.pls, so the server answers 404. A failed fetch must make
            // build() return null.
            failed = new Playlist.PlaylistExpander("id", "folder")
                    .expand(new String[] {base + "/missing.pls"}, names, names, new String[] {"playlist"}).build();
        } finally {
            // Stopping in finally frees the port even if an expand call throws.
            server.stop(0);
        }

        // The asset plus the two .pls entries make 3 items. Entry 1 takes its Title1 "Song" and
        // type FILE. Entry 2 has no title of its own, so it takes the playlist entry's name
        // "Radio" and type LIVE_STREAM.
        assertEquals(3, expanded.size());
        assertEquals(AudioItem.TrackType.ASSET, expanded.getItem(0).type);
        assertEquals(base + "/song.mp3", expanded.getUri(1));
        assertEquals("Song", expanded.getItem(1).title);
        assertEquals(AudioItem.TrackType.FILE, expanded.getItem(1).type);
        assertEquals("Radio", expanded.getItem(2).title);
        assertEquals(AudioItem.TrackType.LIVE_STREAM, expanded.getItem(2).type);
        assertNull(failed);
    }
}
