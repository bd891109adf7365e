/*
 * Robolectric tests run the playlist IntentService on one intent at a time through handle. Each
 * test then checks the local broadcasts it sent, the static current playlist, the static
 * AudioService.playlist, files in app storage and the stored status. setUp clears both static
 * playlist fields so no playlist carries over between tests. It also starts a fresh broadcast log,
 * which next consumes in arrival order and tearDown unregisters.
 */
package com.dravevel.moeslimapps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Action and broadcast names use this longer prefix, while extras use the shorter EXTRA one,
     * so the two prefixes cannot be swapped.
     */
    private static final String NAME = "com.dravevel.moeslimapps.Audioplayer_1592743124_834dcd325f.PlaylistManager.";
    private static final String EXTRA = "com.dravevel.moeslimapps.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private LocalBroadcastLog broadcasts;

    @Before
    public void setUp() {
        Audioplayer_1592743124_834dcd325f_PlaylistManager.setCurrentPlaylist(null);
        AudioService.playlist = null;
        // Only these five broadcasts are logged; any other action the service sends is not seen by
        // next.
        broadcasts = new LocalBroadcastLog(app, NAME + "broadcast.PLAYLIST_LOADED", NAME + "broadcast.PLAYLIST_NOT_LOADED",
                NAME + "broadcast.PLAYLIST_EXPANDED", NAME + "broadcast.PLAYLIST_SAVED", NAME + "broadcast.ERROR");
    }

    @After
    public void tearDown() {
        broadcasts.close();
    }

    private Intent action(String name) {
        // An explicit intent with null data that targets the service class, so each call needs
        // only the action suffix.
        return new Intent(NAME + "action." + name, null, app, Audioplayer_1592743124_834dcd325f_PlaylistManager.class);
    }

    private void handle(Intent intent) {
        // handleIntent runs the service's work synchronously on the test thread; idling afterwards
        // delivers the broadcasts it queued to the log.
        Robolectric.buildIntentService(Audioplayer_1592743124_834dcd325f_PlaylistManager.class, intent).create().handleIntent().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first broadcast not yet checked, checked by its name */
    private Intent next(String name) {
        assertFalse(broadcasts.intents.isEmpty());
        assertEquals(NAME + "broadcast." + name, broadcasts.intents.get(0).getAction());
        // Removing the entry means each call consumes one broadcast, so the sequence of next calls
        // must match the order the service sent them.
        return broadcasts.intents.remove(0);
    }

    private static Playlist playlist(String id) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(id, "http://example.test/" + id);
        builder.title = "Title " + id;
        builder.description = "About " + id;
        // The four arrays hold one entry per track, giving two tracks: a.mp3 titled A and b.mp3
        // titled B.
        return builder.setTracks(new String[]{"a.mp3", "b.mp3"}, new String[]{"A", "B"}, new String[]{"", ""}, new String[]{"audio", "audio"}).build();
    }

    /**
     * Reads a written file back through PlaylistFile and the Playlist constructor to check what
     * the service saved.
     */
    private Playlist load(String filename) throws Exception {
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(app, filename);
        return new Playlist(file, app);
    }

    @Test
    public void loadMakesPlaylistCurrentAndTellsAudioService() throws Exception {
        // The file must exist in app storage before the load intent runs.
        new Playlist.PlaylistFile(playlist("p1")).save(app, "p1.json");
        handle(Audioplayer_1592743124_834dcd325f_PlaylistManager.createLoadIntent(app, "p1.json"));

        assertEquals("p1", next("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist current = Audioplayer_1592743124_834dcd325f_PlaylistManager.getCurrentPlaylist();
        // The loaded playlist is handed to AudioService as the same instance.
        assertSame(current, AudioService.playlist);
        assertEquals("Title p1", current.title);
        assertEquals("b.mp3", current.tracks.get(1).file);
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1592743124_834dcd325f_PlaylistManager.readStatus(app));
    }

    @Test
    public void loadReportsStaleMissingAndEmptyFilename() throws Exception {
        new Playlist.PlaylistFile(playlist("old")).save(app, "old.json");
        // Sleeping 5 ms makes the file older than the 1 ms MAX_AGE passed below, so the load
        // reports STALE.
        Thread.sleep(5);
        handle(action("LOAD").putExtra(EXTRA + "FILENAME", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals("STALE", next("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        handle(action("LOAD").putExtra(EXTRA + "FILENAME", "missing.json"));
        assertEquals("NOT_FOUND", next("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // An empty filename is reported as an ERROR broadcast, not as PLAYLIST_NOT_LOADED.
        handle(action("LOAD").putExtra(EXTRA + "FILENAME", ""));
        assertEquals("ERROR_LOADING", next("ERROR").getStringExtra(EXTRA + "STATUS"));
        // None of the three failed loads sets a current playlist.
        assertNull(Audioplayer_1592743124_834dcd325f_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void expandBuildsPlaylistFromResourcesAndSaves() throws Exception {
        Playlist original = playlist("p2");
        Audioplayer_1592743124_834dcd325f_PlaylistManager.setCurrentPlaylist(original);
        // Platform string arrays serve as sample data: phoneTypes supplies files and titles, and
        // emailAddressTypes supplies descriptions and types.
        handle(action("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", android.R.array.phoneTypes)
                .putExtra(EXTRA + "TITLES_RES_ID", android.R.array.phoneTypes)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", android.R.array.emailAddressTypes)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", android.R.array.emailAddressTypes)
                .putExtra(EXTRA + "FILENAME", "p2.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

        // The expanded playlist should have one track per entry of the files array.
        String[] files = app.getResources().getStringArray(android.R.array.phoneTypes);
        assertEquals("p2", next("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        // With SAVE_AFTER_EXPANDING true, PLAYLIST_SAVED follows PLAYLIST_EXPANDED in that order.
        assertEquals("p2.json", next("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        Playlist expanded = Audioplayer_1592743124_834dcd325f_PlaylistManager.getCurrentPlaylist();
        assertEquals(files.length, expanded.tracks.size());
        assertEquals(files[files.length - 1], expanded.tracks.get(files.length - 1).file);
        // The playlist's own description survives expansion, and so does its title, as the saved
        // copy shows.
        assertEquals("About p2", expanded.description);
        // getCurrentPlaylist returns the expanded playlist, while AudioService still holds the
        // instance set before expanding.
        assertSame(original, AudioService.playlist);
        Playlist saved = load("p2.json");
        assertEquals(files.length, saved.tracks.size());
        assertEquals("Title p2", saved.title);
        // After an expand followed by a save, the stored status is SAVED.
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1592743124_834dcd325f_PlaylistManager.readStatus(app));
    }

    @Test
    public void saveWritesCurrentPlaylist() throws Exception {
        Audioplayer_1592743124_834dcd325f_PlaylistManager.setCurrentPlaylist(playlist("p3"));
        handle(action("SAVE").putExtra(EXTRA + "FILENAME", "p3.json"));

        assertEquals("p3.json", next("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        Playlist saved = load("p3.json");
        assertEquals("p3", saved.id);
        // Track titles come back from the file in their original order.
        assertArrayEquals(new Object[]{"A", "B"}, saved.tracks.stream().map(track -> track.title).toArray());
    }

    @Test
    public void expandOrSaveWithoutCurrentPlaylistReportsError() {
        // With no current playlist, EXPAND and SAVE each report their own error status, and SAVE
        // writes no file.
        handle(action("EXPAND").putExtra(EXTRA + "FILENAME", "none.json"));
        assertEquals("ERROR_EXPANDING", next("ERROR").getStringExtra(EXTRA + "STATUS"));

        handle(action("SAVE").putExtra(EXTRA + "FILENAME", "none.json"));
        assertEquals("ERROR_SAVING", next("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertFalse(app.getFileStreamPath("none.json").exists());
    }

    @Test
    public void cancelDuringLoadOrExpandReportsCancelled() throws Exception {
        new Playlist.PlaylistFile(playlist("p4")).save(app, "p4.json");
        // The two pieces of work line up index by index with the expected statuses below.
        Intent[] work = {Audioplayer_1592743124_834dcd325f_PlaylistManager.createLoadIntent(app, "p4.json"),
                action("EXPAND").putExtra(EXTRA + "FILES_RES_ID", android.R.array.phoneTypes)};
        String[] expected = {"CANCELLED_LOADING", "CANCELLED_EXPANDING"};
        // A current playlist is set so that EXPAND has one to work on; the final check shows a
        // cancelled run leaves it in place.
        Audioplayer_1592743124_834dcd325f_PlaylistManager.setCurrentPlaylist(playlist("p4"));
        for (int i = 0; i < work.length; i++) {
            IntentServiceController<Audioplayer_1592743124_834dcd325f_PlaylistManager> controller =
                    Robolectric.buildIntentService(Audioplayer_1592743124_834dcd325f_PlaylistManager.class, work[i]).create();
            // CANCEL reaches the created service before handleIntent runs the queued work, so that
            // work reports CANCELLED instead of completing.
            controller.get().onStartCommand(action("CANCEL"), 0, 1);
            controller.handleIntent().destroy();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(expected[i], next("ERROR").getStringExtra(EXTRA + "STATUS"));
            // A cancelled run sends exactly one broadcast; no LOADED or EXPANDED broadcast follows
            // it.
            assertTrue(broadcasts.intents.isEmpty());
            // The stored status has the same name as the status string sent in the broadcast.
            assertEquals(expected[i], Audioplayer_1592743124_834dcd325f_PlaylistManager.readStatus(app).name());
        }
        assertEquals("p4", Audioplayer_1592743124_834dcd325f_PlaylistManager.getCurrentPlaylist().id);
    }

    @Test
    public void statusQueriesReadTheStoredStatus() {
        // With nothing stored yet, readStatus returns UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, Audioplayer_1592743124_834dcd325f_PlaylistManager.readStatus(app));

        // an expansion that dies on a missing resource id leaves EXPANDING stored
        Audioplayer_1592743124_834dcd325f_PlaylistManager.setCurrentPlaylist(playlist("p5"));
        assertThrows(Resources.NotFoundException.class, () -> handle(action("EXPAND")));
        // All three queries return true while EXPANDING is stored, so each one is not limited to
        // its own step.
        assertTrue(Audioplayer_1592743124_834dcd325f_PlaylistManager.isExpanding(app));
        assertTrue(Audioplayer_1592743124_834dcd325f_PlaylistManager.isLoading(app));
        assertTrue(Audioplayer_1592743124_834dcd325f_PlaylistManager.isSaving(app));

        // A successful save replaces the leftover EXPANDING, after which all three queries return
        // false.
        handle(action("SAVE").putExtra(EXTRA + "FILENAME", "p5.json"));
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1592743124_834dcd325f_PlaylistManager.readStatus(app));
        assertFalse(Audioplayer_1592743124_834dcd325f_PlaylistManager.isExpanding(app));
        assertFalse(Audioplayer_1592743124_834dcd325f_PlaylistManager.isLoading(app));
        assertFalse(Audioplayer_1592743124_834dcd325f_PlaylistManager.isSaving(app));
    }
}
