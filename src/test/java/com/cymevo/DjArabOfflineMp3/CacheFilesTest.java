/*
 * Tests how the service stores its cache map in named files in app storage. It covers saving and
 * loading back, skipping a save when nothing changed, reporting a missing file, merging one file
 * into the current map and deleting the source, and keeping a download recorded in the cache file
 * that was active when the download began. Intents name the file through the FILENAME extra.
 * holdTwoItems gives the map two items with different status and keep values to round-trip.
 */
package com.cymevo.DjArabOfflineMp3;

import static com.cymevo.DjArabOfflineMp3.AudioCacheServiceTest.CACHE;
import static com.cymevo.DjArabOfflineMp3.AudioCacheServiceTest.P;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CacheFilesTest {
    @Rule
    public final ServiceHost host = new ServiceHost(CACHE + "SAVED", CACHE + "LOADED", CACHE + "ERROR",
            CACHE + "DOWNLOADED", P + "AudioCacheUpdater.broadcast.SAVED");
    /**
     * host is declared first, so it already exists when this initializer asks it for the service.
     */
    final AudioCacheService service = host.service(AudioCacheService.class);

    Intent cacheIntent(String action, String filename) {
        return new Intent(P + "AudioCache.action." + action).setClass(host.app, AudioCacheService.class)
                .putExtra(P + "extra.FILENAME", filename);
    }

    /**
     * a.mp3 is DOWNLOADED and kept; b.mp3 is ERROR and not kept. A load can then be checked to
     * restore both status and keep.
     */
    void holdTwoItems() {
        service.setItemStatus("http://127.0.0.1:9/a.mp3", CacheItem.CacheItemStatus.DOWNLOADED);
        service.setKeep("http://127.0.0.1:9/a.mp3", true);
        service.setItemStatus("http://127.0.0.1:9/b.mp3", CacheItem.CacheItemStatus.ERROR);
    }

    @Test
    public void savesTheCacheAndLoadsItBack() {
        holdTwoItems();
        host.start(cacheIntent("SAVE_CACHE", "library"));
        assertEquals("library", host.await(CACHE + "SAVED").getStringExtra(P + "extra.FILENAME"));
        File file = host.app.getFileStreamPath("library");
        assertTrue(file.exists());

        // Nothing changed since: ONLY_IF_CHANGED starts no saver.
        host.start(cacheIntent("SAVE_CACHE", "library").putExtra(P + "extra.ONLY_IF_CHANGED", true));
        assertEquals(AudioCacheService.class.getName(), host.started.get(host.started.size() - 1).getComponent().getClassName());

        // Clears the map registered under "library". Switching back to that name then has to read
        // the file, and the test waits for the LOADED broadcast.
        AudioCacheService.registerMap("library", null);
        // Another name brings a different map, which does not hold a.mp3.
        service.switchCache("other", false);
        assertFalse(service.isTracked("http://127.0.0.1:9/a.mp3"));
        service.switchCache("library", false);
        host.await(CACHE + "LOADED");

        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, service.getItem("http://127.0.0.1:9/a.mp3").status);
        assertTrue(service.getItem("http://127.0.0.1:9/a.mp3").keep);
        assertEquals(CacheItem.CacheItemStatus.ERROR, service.getItem("http://127.0.0.1:9/b.mp3").status);
    }

    @Test
    public void loadOfAMissingFileIsAnError() {
        // A file that does not exist ends in ERROR, and LOADED is never sent.
        host.start(cacheIntent("LOAD_CACHE", "missing"));
        host.await(CACHE + "ERROR");
        assertNull(host.received(CACHE + "LOADED"));
    }

    @Test
    public void mergesAndDeletesAnotherCacheFile() {
        holdTwoItems();
        host.start(cacheIntent("SAVE_CACHE", "old"));
        host.await(CACHE + "SAVED");
        service.switchCache("current", false);
        service.setItemStatus("http://127.0.0.1:9/c.mp3", CacheItem.CacheItemStatus.QUEUED);
        // Earlier broadcasts are cleared so that the LOADED awaited next comes from the merge.
        host.broadcasts.clear();

        // The loader is started directly with MERGE_AND_DELETE. Items from "old" are added to
        // "current", while c.mp3 keeps its QUEUED status. The "old" file is then removed, and no
        // map is left registered under that name.
        host.start(new Intent().setClass(host.app, AudioCacheLoader.class)
                .putExtra(P + "extra.FILENAME", "old").putExtra(P + "extra.MERGE_AND_DELETE", true));
        host.await(CACHE + "LOADED");
        host.runUntil(() -> !host.app.getFileStreamPath("old").exists());

        assertTrue(service.isTracked("http://127.0.0.1:9/a.mp3"));
        assertTrue(service.isTracked("http://127.0.0.1:9/b.mp3"));
        assertEquals(CacheItem.CacheItemStatus.QUEUED, service.getItem("http://127.0.0.1:9/c.mp3").status);
        assertNull(AudioCacheService.getMap("old"));
    }

    @Test
    public void recordsADownloadInTheCacheFileItStartedFor() throws Exception {
        try (AudioServer server = new AudioServer()) {
            String uri = server.serve("/track.mp3", new byte[100]);
            service.switchCache("first", false);
            host.start(new Intent(P + "AudioCache.action.DOWNLOAD").setClass(host.app, AudioCacheService.class)
                    .putExtra(P + "extra.FROM_URI", uri));
            // The switch happens while the download is still running, yet the result must still go
            // to "first".
            service.switchCache("second", false);

            Intent downloaded = host.await(CACHE + "DOWNLOADED");

            // The updater's SAVED comes before DOWNLOADED, so "first" is on disk before the
            // download is announced.
            assertTrue(host.actions().indexOf("AudioCacheUpdater.broadcast.SAVED") < host.actions().indexOf("AudioCache.broadcast.DOWNLOADED"));
            // A new AudioCacheMap reads "first" straight from disk, without the service, to check
            // what was actually written.
            AudioCacheMap first = new AudioCacheMap(10, null);
            first.load(host.app.getFileStreamPath("first"));
            assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, first.getItem(uri).status);
            assertTrue(first.hasCachedFile(uri));
            assertEquals(first.getFilePath(uri), downloaded.getStringExtra(P + "extra.TO_PATH"));
            // The service, now on "second", does not track the URI.
            assertFalse(service.isTracked(uri));
        }
    }
}
