/*
 * Robolectric tests of the audio cache service, all driven through Host. Each test binds to or
 * starts AudioCacheService (or AudioCacheLoader), sends it action intents or calls its methods,
 * and lets Host.run drain the loopers and the queued service starts. It then checks the map's
 * items, the files on disk and the local broadcasts that Host recorded. Downloads come from
 * one-answer HTTP servers on loopback made by Host.serve. JUnit builds a new instance, and so a
 * new Host, for each test, which resets the LocalBroadcastManager so that no earlier test's
 * broadcasts show up.
 */
package com.garsario.tamilrahman.audiosongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefixes shared by the service's extras, actions and broadcast actions; tests append only
     * the bare name, such as FROM_URI or DOWNLOADED.
     */
    private static final String EXTRA = "com.garsario.tamilrahman.audiosongs.extra.";
    private static final String ACTION = "com.garsario.tamilrahman.audiosongs.AudioCache.action.";
    private static final String BROADCAST = "com.garsario.tamilrahman.audiosongs.AudioCache.broadcast.";
    /**
     * Five bytes served as the audio body, so a downloaded file can be compared byte for byte.
     */
    private static final byte[] AUDIO = {1, 2, 3, 4, 5};

    private final Host host = new Host();

    /**
     * Latest recorded broadcast with the given suffix, or null when none was sent.
     */
    private Intent last(String name) {
        return host.last(BROADCAST + name);
    }

    /**
     * An explicit intent naming AudioCacheService, so Host.run can find the controller by the
     * component's class name.
     */
    private Intent action(String name) {
        return new Intent(ACTION + name, null, host.app, AudioCacheService.class);
    }

    /**
     * deleteOnExit keeps files from piling up when a test fails before the service deletes them.
     */
    private static File tempFile() throws Exception {
        File file = File.createTempFile("audio", ".mp3");
        file.deleteOnExit();
        return file;
    }

    /** A directory with a file in it, which File.delete() can't remove. */
    private static String undeletable() throws Exception {
        File dir = Files.createTempDirectory("audio").toFile();
        assertTrue(new File(dir, "inside").createNewFile());
        // Used as a cached item's path so that the service's delete fails and it reports ERROR.
        return dir.getPath();
    }

    @Test
    public void boundClientSetsAndReadsItemsAndHearsEachStatusChange() throws Exception {
        AudioCacheService service = host.bind(AudioCacheService.class);
        String path = tempFile().getPath();

        // Only the two status sets broadcast STATUS_CHANGE; the progress and cached-flag updates
        // send nothing, as the count of 2 below shows.
        service.setItemStatus("uri1", CacheItem.Status.QUEUED);
        service.setItemProgressAndStatus("uri1", 40, CacheItem.Status.DOWNLOADING);
        service.setItemProgress("uri1", 50);
        service.setItemCached("uri1", true);
        // Local broadcasts are delivered on the main looper, so they are recorded only once this
        // run idles it.
        host.run();

        assertTrue(service.hasItem("uri1"));
        assertFalse(service.hasItem("uri2"));
        // Setting progress alone leaves the status from the earlier call in place.
        assertEquals(CacheItem.Status.DOWNLOADING, service.getItem("uri1").status);
        assertEquals(50, service.getItem("uri1").progress);
        // A key the map lacks still gives an item, with READY status, rather than null.
        assertEquals(CacheItem.Status.READY, service.getItem("uri2").status);
        assertTrue(service.isItemCached("uri1"));
        // A cached item with no path set yet gives an empty file path.
        assertEquals("", service.getItemFilePath("uri1"));
        assertFalse(service.getCurrentCachePath().isEmpty());
        // The path is set on cacheMap directly; getItemPath and getItemFilePath then both return
        // it.
        service.cacheMap.setItemPath("uri1", path);
        assertEquals(path, service.getItemPath("uri1"));
        assertEquals(path, service.getItemFilePath("uri1"));

        assertEquals(2, host.broadcasts.size());
        assertEquals(BROADCAST + "STATUS_CHANGE", host.broadcasts.get(0).getAction());
        assertEquals("QUEUED", host.broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("uri1", host.broadcasts.get(0).getStringExtra(EXTRA + "FILE"));
        assertEquals("DOWNLOADING", host.broadcasts.get(1).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void fullMapEvictsLeastRecentlyUsedAndDeletesItsFile() throws Exception {
        AudioCacheService service = host.bind(AudioCacheService.class);
        File file = tempFile();
        String dir = undeletable();
        // Fills the map to exactly defaultCacheSize entries: uri0 with no file, uri1 with a real
        // file, uri2 with an undeletable directory and the rest empty.
        service.cacheMap.setItemPath("uri0", "");
        service.cacheMap.setItemPath("uri1", file.getPath());
        service.cacheMap.setItemPath("uri2", dir);
        for (int i = 3; i < AudioCacheService.defaultCacheSize(); i++) {
            service.cacheMap.setItemPath("uri" + i, "");
        }
        // Reading uri0 makes it the most recently used, so the least recently used are now uri1
        // and then uri2.
        service.getItem("uri0");

        // Two more entries push the map two over its size, so uri1 and uri2 are evicted: uri1's
        // file is deleted with a DELETED broadcast, and uri2's delete fails with an ERROR
        // broadcast naming the directory.
        service.cacheMap.setItemPath("more1", "");
        service.cacheMap.setItemPath("more2", "");
        host.run();

        assertTrue(service.hasItem("uri0"));
        assertFalse(service.hasItem("uri1"));
        assertFalse(service.hasItem("uri2"));
        assertFalse(file.exists());
        assertEquals("uri1", last("DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(file.getPath(), last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(host.app.getString(R.string.unable_to_delete_file, dir),
                last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void mergeTakesOnlyItemsTheMapLacks() {
        // Two maps of size 10 used on their own, with no service.
        AudioCacheMap own = new AudioCacheMap(10, null);
        AudioCacheMap other = new AudioCacheMap(10, null);
        own.setItemPath("both", "own");
        other.setItemPath("both", "other");
        other.setItemPath("theirs", "other");

        // mergeFrom keeps own's entry for a key both maps hold and copies only the keys that own
        // lacks.
        own.mergeFrom(other);

        assertEquals("own", own.getItemPath("both"));
        assertEquals("other", own.getItemPath("theirs"));
    }

    @Test
    public void downloadFetchesIntoTheCacheAndAutoplays() throws Exception {
        String uri = Host.serve(200, "audio/mpeg", AUDIO);
        // An immutable PLAY broadcast that the service sends once the autoplay download has
        // finished.
        PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("PLAY"), PendingIntent.FLAG_IMMUTABLE);

        // The whole download completes inside host.start, because Host.run goes on until every
        // looper is idle and no start is left.
        host.start(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play));

        AudioCacheService service = host.service(AudioCacheService.class);
        String toPath = last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(toPath).toPath()));
        assertTrue(service.isItemCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).status);
        assertEquals(toPath, service.getItemFilePath(uri));
        // The autoplay intent is the first broadcast recorded on the application; local broadcasts
        // don't go through the application's sendBroadcast.
        assertEquals("PLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());

        // A second DOWNLOAD of a cached URI answers ALREADY_IN_CACHE with the same path instead of
        // fetching again.
        host.start(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri));
        assertEquals(toPath, last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusedOrFailedDownloadEndsInError() throws Exception {
        // A 200 answer with an HTML type, which the service won't take as audio.
        String page = Host.serve(200, "text/html; charset=utf-8", AUDIO);
        // A 404 answer with an audio type, whose error message carries the status code.
        String missing = Host.serve(404, "audio/mpeg", AUDIO);
        AudioCacheService service = host.service(AudioCacheService.class);

        // queueDownload returns true for accepting the URI; the failure shows only after host.run.
        assertTrue(service.queueDownload(page));
        host.run();
        assertEquals(CacheItem.Status.ERROR, service.getItem(page).status);
        assertFalse(service.isItemCached(page));

        assertTrue(service.queueDownload(missing));
        host.run();
        assertEquals(CacheItem.Status.ERROR, service.getItem(missing).status);
        // Neither failed download sent DOWNLOADED.
        assertNull(last("DOWNLOADED"));
        assertTrue(last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFileOrReportsWhyNot() throws Exception {
        AudioCacheService service = host.service(AudioCacheService.class);
        File file = tempFile();
        String dir = undeletable();
        // Both items are marked cached: one points at a real file, the other at a directory that
        // File.delete can't remove.
        service.cacheMap.setItemPath("uri1", file.getPath());
        service.setItemCached("uri1", true);
        service.cacheMap.setItemPath("uri2", dir);
        service.setItemCached("uri2", true);

        // DELETE sent as an intent removes the file, clears the cached flag and broadcasts
        // DELETED.
        host.start(action("DELETE").putExtra(EXTRA + "FROM_URI", "uri1"));
        assertFalse(file.exists());
        assertFalse(service.isItemCached("uri1"));
        assertEquals("uri1", last("DELETED").getStringExtra(EXTRA + "FROM_URI"));

        // deleteFile returns true even though this delete later fails; the item stays cached and
        // the error message names the path.
        assertTrue(service.deleteFile("uri2"));
        host.run();
        assertTrue(service.isItemCached("uri2"));
        assertEquals(host.app.getString(R.string.unable_to_delete_file, dir),
                last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void saveWritesTheMapAndSkipsAnUnchangedOne() throws Exception {
        AudioCacheService service = host.service(AudioCacheService.class);
        service.setItemStatus("uri1", CacheItem.Status.QUEUED);
        // The app's private file that a save named saved writes to and AudioCacheMap.read reads
        // from.
        File file = host.app.getFileStreamPath("saved");

        host.start(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved"));
        assertEquals("saved", last("SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(CacheItem.Status.QUEUED,
                AudioCacheMap.read(host.app, "saved", 10).getItem("uri1").status);

        // Removing the file lets the next check see whether a save wrote anything at all.
        assertTrue(file.delete());
        host.broadcasts.clear();
        // With ONLY_IF_CHANGED and nothing changed since the last save, nothing is written and no
        // SAVED is sent.
        host.start(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertFalse(file.exists());
        assertNull(last("SAVED"));

        // A change made after a save started is still unsaved when that save's reply comes.
        service.saveFile("saved");
        // Two milliseconds pass so that the status change comes after the save has begun.
        Thread.sleep(2);
        service.setItemStatus("uri1", CacheItem.Status.DOWNLOADING);
        host.run();
        // The save's file is removed again; the following ONLY_IF_CHANGED save still writes it,
        // because the DOWNLOADING change came after the earlier save began.
        assertTrue(file.delete());
        host.start(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertTrue(file.exists());
    }

    @Test
    public void switchLoadsTheCacheFileOrReportsItMissing() throws Exception {
        // A map with uri1 cached is written to the app file loaded before the service starts.
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.setItemCached("uri1", true);
        saved.write(host.app, "loaded");
        AudioCacheService service = host.bind(AudioCacheService.class);

        service.switchCache("loaded", true);
        // An entry set before host.run lets the load finish is still there after it, as the uri2
        // check shows.
        service.cacheMap.setItemPath("uri2", "held");
        host.run();
        assertEquals("loaded", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isItemCached("uri1"));
        assertEquals("held", service.getItemPath("uri2"));

        // A missing file sends ERROR and leaves the service with a map that lacks uri1.
        service.switchCache("absent", true);
        host.run();
        assertNotNull(last("ERROR"));
        assertFalse(service.hasItem("uri1"));
    }

    @Test
    public void mergeAndDeleteAdoptsTheLoadedMapAndDeletesItsFile() throws Exception {
        AudioCacheMap second = new AudioCacheMap(10, null);
        second.setItemCached("theirs", true);
        second.write(host.app, "second");
        AudioCacheService service = host.bind(AudioCacheService.class);
        service.setItemCached("own", true);

        // AudioCacheLoader is started directly: the loaded map's items join the service's own, the
        // file is removed, and a notfound_ key for it is set true in the AudioCacheService
        // preferences.
        host.start(new Intent(host.app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "second")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));

        assertEquals("second", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isItemCached("theirs"));
        assertTrue(service.isItemCached("own"));
        assertFalse(host.app.getFileStreamPath("second").exists());
        assertTrue(host.app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_second", false));
    }

    @Test
    public void lateDownloadIsRecordedInItsOwnCacheFile() throws Exception {
        String uri = Host.serve(200, "audio/mpeg", AUDIO);
        AudioCacheService service = host.bind(AudioCacheService.class);
        // The service switches to the cache file first, and host.run lets that finish before the
        // download is queued.
        service.switchCache("first", false);
        host.run();

        // The download is queued while first is current, and the switch to later happens before
        // host.run lets the download finish.
        assertTrue(service.queueDownload(uri));
        service.switchCache("later", false);
        host.run();

        // The finished download goes into first, written on disk, and not into the current map.
        assertFalse(service.hasItem(uri));
        AudioCacheMap first = AudioCacheMap.read(host.app, "first", 10);
        assertTrue(first.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, first.getItem(uri).status);
        assertEquals(first.getItemPath(uri), last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
