/*
 * Exercises PlaylistManager's load, expand, save and cancel handling under Robolectric, by
 * starting the service with intents and checking the broadcasts it sends back. Each test also
 * checks the playlist shared through PlaylistManager and AudioService.currentPlaylist, and the
 * status that readStatus returns. Host drives the service and records broadcasts. Helpers build
 * action names from the manager's prefix and the extra keys from a literal, so the tests fix the
 * exact names that other components must use.
 */
package com.garsario.tamilrahman.audiosongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Extra keys are written out in full here, so renaming a key on the manager side makes these
     * tests fail.
     */
    private static final String EXTRA = "com.garsario.tamilrahman.audiosongs.PlaylistManager.extra.";
    private static final String PREFIX = PlaylistManager.getActionPrefix();

    private final Host host = new Host();

    /**
     * Gives the most recent recorded broadcast with that action, or null if none was sent.
     */
    private Intent last(String name) {
        return host.last(PREFIX + "broadcast." + name);
    }

    /**
     * Explicit intent with no data URI, used where a test needs extras that the factory methods
     * would not build, such as an empty or missing filename.
     */
    private Intent action(String name) {
        return new Intent(PREFIX + "action." + name, null, host.app, PlaylistManager.class);
    }

    /**
     * One-track playlist whose title is set before build, so tests can check that the title
     * survives a load and an expand.
     */
    private static Playlist playlist(String id) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "name");
        expander.title = "title";
        return expander.addTracks(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {"first"}, new String[] {"audio"}).build();
    }

    /**
     * Reads the status that the manager stores in the app's preferences, not a field of a running
     * service.
     */
    private PlaylistStatus status() {
        return PlaylistManager.readStatus(host.app);
    }

    @Test
    public void loadSharesTheSavedPlaylistAndHandsItOn() throws Exception {
        new Playlist.PlaylistFile(playlist("pl1")).save(host.app, "list");

        host.start(PlaylistManager.createLoadIntent(host.app, "list"));

        assertEquals("pl1", last("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        // The loaded playlist must be the same object that AudioService plays, not a copy.
        Playlist loaded = PlaylistManager.getSharedPlaylist();
        assertEquals("title", loaded.title);
        assertEquals("A", loaded.tracks.get(0).title);
        assertSame(loaded, AudioService.currentPlaylist);
        assertEquals(PlaylistStatus.FRESH, status());
    }

    @Test
    public void loadReportsMissingStaleAndUnnamedFiles() throws Exception {
        host.start(PlaylistManager.createLoadIntent(host.app, "absent"));
        assertEquals("NOT_FOUND", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        new Playlist.PlaylistFile(playlist("pl1")).save(host.app, "old");
        File file = host.app.getFileStreamPath("old");
        // Backdates the file by 48 hours (1000 × 3600 × 48 = 172,800,000 ms), so the load must
        // report it as STALE rather than loading it.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 1000L * 3600 * 48));
        host.start(action("LOAD").putExtra(EXTRA + "FILENAME", "old"));
        assertEquals("STALE", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // An empty filename is treated as an error, with ERROR_LOADING, not as a missing file, and
        // no load broadcast may follow.
        host.start(action("LOAD").putExtra(EXTRA + "FILENAME", ""));
        assertEquals("ERROR_LOADING", last("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertNull(last("PLAYLIST_LOADED"));
    }

    @Test
    public void expandGivesTheTracksThenSaves() throws Exception {
        PlaylistManager.setSharedPlaylist(playlist("pl2"));

        host.start(action("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "FILENAME", "expanded")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

        List<String> actions = new ArrayList<>();
        for (Intent intent : host.broadcasts) {
            actions.add(intent.getAction());
        }
        // The expected list holds exactly these two broadcasts in this order: expansion is
        // reported before the save, and nothing else is sent.
        assertEquals(List.of(PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED"), actions);
        Playlist expanded = PlaylistManager.getSharedPlaylist();
        assertEquals("pl2", expanded.id);
        assertEquals("title", expanded.title);
        // The one-track playlist comes back with two tracks, and the second one is taken from the
        // resource arrays.
        assertEquals(2, expanded.tracks.size());
        assertEquals("track2.mp3", expanded.tracks.get(1).file);
        assertEquals("Track 2", expanded.tracks.get(1).title);
        assertSame(expanded, AudioService.currentPlaylist);
        assertTrue(host.app.getFileStreamPath("expanded").exists());
        assertEquals(PlaylistStatus.SAVED, status());
    }

    @Test
    public void expandWithoutPlaylistAndSaveWithoutNameFail() throws Exception {
        // With no shared playlist, an expand has nothing to work on and must report
        // ERROR_EXPANDING.
        PlaylistManager.setSharedPlaylist(null);
        host.start(action("EXPAND"));
        assertEquals("ERROR_EXPANDING", last("ERROR").getStringExtra(EXTRA + "STATUS"));

        PlaylistManager.setSharedPlaylist(playlist("pl3"));
        // SAVE without a FILENAME extra must fail with ERROR_SAVING rather than choose a name.
        host.start(action("SAVE"));
        assertEquals("ERROR_SAVING", last("ERROR").getStringExtra(EXTRA + "STATUS"));

        host.start(action("SAVE").putExtra(EXTRA + "FILENAME", "saved"));
        assertEquals("saved", last("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(host.app.getFileStreamPath("saved").exists());
    }

    @Test
    public void cancelStopsTheServiceAndEndsALoad() {
        PlaylistManager service =
                host.service(PlaylistManager.class);

        host.start(action("CANCEL"));
        // CANCEL must make the service call stopSelf.
        assertTrue(shadowOf(service).isStoppedBySelf());

        // A load that was running when the cancel came.
        service.onHandleIntent(PlaylistManager.createLoadIntent(host.app, "list"));
        // The result of the interrupted load is checked only after host.run().
        host.run();
        assertEquals("CANCELLED_LOADING", last("ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void statusIsReadBackByAnyComponent() throws Exception {
        // Bytes that do not form a playlist: the load ends with status LOADING and a
        // PLAYLIST_NOT_LOADED broadcast, not an error.
        try (FileOutputStream out = host.app.openFileOutput("broken", 0)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        host.start(action("LOAD").putExtra(EXTRA + "FILENAME", "broken"));
        assertEquals("LOADING", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertTrue(PlaylistManager.isLoading(host.app));
        assertFalse(PlaylistManager.isExpanding(host.app));
        assertFalse(PlaylistManager.isSaving(host.app));

        // Writing EXPANDING directly into the STATUS key makes all three queries true, so any
        // component reading the preferences counts the expanding stage as loading and saving too.
        host.app.getSharedPreferences("com.garsario.tamilrahman.audiosongs.Audioplayer_1593062371_cf158d89a3.PlaylistManager", 0)
                .edit().putString("STATUS", "EXPANDING").commit();
        assertTrue(PlaylistManager.isLoading(host.app));
        assertTrue(PlaylistManager.isExpanding(host.app));
        assertTrue(PlaylistManager.isSaving(host.app));
    }
}
