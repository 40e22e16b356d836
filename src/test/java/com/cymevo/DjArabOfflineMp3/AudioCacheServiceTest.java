/*
 * Drives AudioCacheService through start intents and through its binder, and watches the local
 * broadcasts listed in the ServiceHost rule. Downloads are served by an AudioServer on 127.0.0.1.
 * Per-track progress is read back from STATUS_CHANGE broadcasts, keyed by their FILE extra. bind()
 * gets the service instance out of onBind's ServiceBinder, so a test can call its public methods
 * and compare the results with what the broadcasts reported. The other tests in this package
 * import P and CACHE from here.
 */
package com.cymevo.DjArabOfflineMp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * P is the common prefix of action, broadcast and extra names. CACHE adds the AudioCache
     * broadcast segment to it.
     */
    static final String P = "com.cymevo.DjArabOfflineMp3.";
    static final String CACHE = P + "AudioCache.broadcast.";

    /**
     * Only these actions are collected into host.broadcasts, so statuses() and count() see nothing
     * else.
     */
    @Rule
    public final ServiceHost host = new ServiceHost(CACHE + "STATUS_CHANGE", CACHE + "DOWNLOADED",
            CACHE + "ALREADY_IN_CACHE", CACHE + "DELETED", CACHE + "SAVED", CACHE + "LOADED",
            CACHE + "ERROR", P + "AudioCacheLoader.broadcast.LOADED");

    /**
     * Builds an explicit AudioCache action intent aimed at AudioCacheService, with the track URI
     * as FROM_URI. fromUri is null for actions that act on a cache file rather than a track.
     */
    static Intent cacheIntent(ServiceHost host, String action, String fromUri) {
        return new Intent(P + "AudioCache.action." + action).setClass(host.app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", fromUri);
    }

    /**
     * Collects the STATUS extra of every STATUS_CHANGE broadcast for one key, in arrival order.
     * This lets a whole sequence such as QUEUED, DOWNLOADING, DOWNLOADED be compared as one list.
     */
    List<String> statuses(String key) {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : host.broadcasts) {
            if (intent.getAction().equals(CACHE + "STATUS_CHANGE") && key.equals(intent.getStringExtra(P + "extra.FILE"))) {
                statuses.add(intent.getStringExtra(P + "extra.STATUS"));
            }
        }
        return statuses;
    }

    int count(String action) {
        int count = 0;
        for (Intent intent : host.broadcasts) {
            count += intent.getAction().equals(action) ? 1 : 0;
        }
        return count;
    }

    /**
     * The cast is unchecked because onBind is declared to return an IBinder. getService returns
     * the instance that host.service created.
     */
    AudioCacheService bind() {
        AudioCacheService service = host.service(AudioCacheService.class);
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) service.onBind(new Intent());
        return binder.getService();
    }

    @Test
    public void downloadsTracksIntoTheCacheFolder() throws Exception {
        try (AudioServer server = new AudioServer()) {
            // The first track is 3 MiB (3145728 bytes), so progress is reported while the download
            // notification is up. The second track is small.
            String first = server.serve("/music/first.mp3", new byte[3 * 1024 * 1024]);
            String second = server.serve("/music/second.mp3", new byte[1000]);
            // Autoplay asks for this activity to be started once the first download is done. Later
            // the test checks that the next started activity has the action "play".
            PendingIntent autoplay = PendingIntent.getActivity(host.app, 0, new Intent("play"),
                    PendingIntent.FLAG_IMMUTABLE);
            host.start(cacheIntent(host, "DOWNLOAD", first).putExtra(P + "extra.AUTOPLAY", true)
                    .putExtra(P + "extra.AUTOPLAY_INTENT", autoplay));
            host.start(cacheIntent(host, "DOWNLOAD", second));
            // The progress notification, as it stands when the downloader reports progress.
            List<Notification> shown = new ArrayList<>();
            NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
            IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Takes a snapshot of the download notification each time a PROGRESS broadcast
            // arrives, because the notification is gone once the cached track is requested again.
            LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    shown.add(shadowOf(notifications).getNotification(R.id.audio_download_notification));
                }
            }, filter);

            // Both tracks must finish before any check runs. count() counts each DOWNLOADED
            // broadcast separately.
            host.runUntil(() -> count(CACHE + "DOWNLOADED") == 2);

            AudioCacheService service = bind();
            for (String uri : new String[]{first, second}) {
                assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
                CacheItem item = service.getItem(uri);
                assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, item.status);
                // Tracks downloaded through the DOWNLOAD action come out with keep set, which the
                // map test shows protects an item from eviction.
                assertTrue(item.keep);
                assertEquals(service.getCacheFolder(), new File(item.filePath).getParent());
            }
            assertEquals(3 * 1024 * 1024, new File(service.getFilePath(first)).length());
            assertEquals("play", shadowOf(host.app).getNextStartedActivity().getAction());
            // The progress maximum in the first snapshot is the full body length, 3145728.
            assertEquals(3 * 1024 * 1024, shown.get(0).extras.getInt(Notification.EXTRA_PROGRESS_MAX));

            // Asking again for a cached track is answered with ALREADY_IN_CACHE and the existing
            // path. The request count stays at 2, which shows that no new HTTP fetch was made.
            host.start(cacheIntent(host, "DOWNLOAD", first));
            host.runUntil(() -> host.received(CACHE + "ALREADY_IN_CACHE") != null);
            assertEquals(service.getFilePath(first), host.received(CACHE + "ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
            assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
            assertEquals(2, server.requests.get());
        }
    }

    @Test
    public void startsNoDownloadWithoutUriOrConnection() {
        AudioCacheService service = bind();
        // An empty URI is refused before any connectivity check.
        assertFalse(service.startDownload("", false, false, null));
        // With no active network, enqueueDownload refuses. No service is started, the URI stays
        // untracked, and the service is no longer in the foreground.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.enqueueDownload("http://127.0.0.1:9/track.mp3"));
        assertNull(shadowOf(host.app).getNextStartedService());
        assertFalse(service.isTracked("http://127.0.0.1:9/track.mp3"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void loadsAnotherCacheFileAgainOnceItsLoadIsDone() {
        // The same LOAD_CACHE intent is sent twice, and the second is sent only after the first
        // load's LOADED broadcast. Both must start AudioCacheLoader, so exactly two loader starts
        // are expected.
        Intent load = cacheIntent(host, "LOAD_CACHE", null).putExtra(P + "extra.FILENAME", "reloaded.cache");
        host.start(cacheIntent(host, "SAVE_CACHE", null).putExtra(P + "extra.FILENAME", "reloaded.cache"));
        host.await(CACHE + "SAVED");
        host.start(load);
        host.await(P + "AudioCacheLoader.broadcast.LOADED");
        host.start(load);
        assertEquals(2, host.started.stream().filter(intent -> intent.getComponent().getClassName()
                .equals(AudioCacheLoader.class.getName())).count());
    }

    @Test
    public void deletesACachedTrack() throws Exception {
        try (AudioServer server = new AudioServer()) {
            String uri = server.serve("/track.mp3", new byte[100]);
            host.start(cacheIntent(host, "DOWNLOAD", uri));
            host.await(CACHE + "DOWNLOADED");
            AudioCacheService service = bind();
            File file = new File(service.getFilePath(uri));
            assertTrue(file.exists());

            // DELETE removes the file and reports its path. The item stays known but returns to
            // READY with keep cleared.
            host.start(cacheIntent(host, "DELETE", uri));
            Intent deleted = host.await(CACHE + "DELETED");

            assertEquals(file.getPath(), deleted.getStringExtra(P + "extra.TO_PATH"));
            assertFalse(file.exists());
            CacheItem item = service.getItem(uri);
            assertEquals(CacheItem.CacheItemStatus.READY, item.status);
            assertFalse(item.keep);
            assertFalse(service.hasCachedFile(uri));
        }
    }

    @Test
    public void boundCallerSetsAndReadsItems() {
        AudioCacheService service = bind();
        String key = "http://127.0.0.1:9/a.mp3";
        // These are direct calls from a bound caller. runUntil with an always-true condition lets
        // the host run pending work before the broadcasts are read.
        service.setItemProgressStatus(key, 40, CacheItem.CacheItemStatus.DOWNLOADING);
        service.setKeep(key, true);
        host.runUntil(() -> true);

        assertTrue(service.isTracked(key));
        CacheItem item = service.getItem(key);
        assertEquals(40, item.progress);
        assertTrue(item.keep);
        assertEquals(List.of("DOWNLOADING"), statuses(key));
        assertFalse(service.hasCachedFile(key));
        // getAltPath keeps only the file name and places it in the cache folder.
        assertEquals(new File(service.getCacheFolder(), "a.mp3").getPath(), service.getAltPath("/elsewhere/a.mp3"));
        // An unknown key still yields an item, in READY status, rather than null.
        assertEquals(CacheItem.CacheItemStatus.READY, service.getItem("http://127.0.0.1:9/other.mp3").status);
    }
}
