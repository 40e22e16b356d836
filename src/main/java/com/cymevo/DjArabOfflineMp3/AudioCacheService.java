/*
 * Keeps an in-memory audio cache map for the current cache file and drives background services
 * that download, save, load and update it, relaying their results as local broadcasts. Commands
 * arrive through onStartCommand or through direct calls on the bound service. Downloads go to
 * FileDownloader, saves to AudioCacheSaver and loads to AudioCacheLoader, and the four receivers
 * registered in onCreate turn their replies into status changes on cacheMap and into AudioCache
 * broadcasts. A static registry lets maps be found by file name, and switchCache or a merging load
 * changes which map is current. Change and save timestamps decide when a save is due, while
 * activeDownloads and pendingDownloads keep the service in the foreground until the last counted
 * download ends.
 */
package com.cymevo.DjArabOfflineMp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheController. The public getters and setters below delegate to cacheMap and fall
 * back to empty strings, false, CacheItem.empty() or no action once onDestroy has set cacheMap to
 * null.
 */
public class AudioCacheService extends Service implements CacheController {

    /**
     * Name of the cache file that cacheMap belongs to, and switchCache sets both together. Empty
     * means no file is selected. SAVE_CACHE and LOAD_CACHE requests without a filename fall back
     * to it only when it is non-empty.
     */
    String currentName = "";
    LocalBroadcastManager localBroadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Filename of the save in flight, or empty when there is none. startSave refuses a second save
     * of the same name, and the saver receiver ignores replies for any other name.
     */
    private String savingFilename;
    /**
     * Filename of the load in flight, or empty when there is none. startLoad refuses a repeat load
     * of this name, and the loader receiver reports cancellation or errors only for it.
     */
    private String loadingFilename;
    /**
     * Load to start once the current save ends. Each saver reply (SAVED, CANCELLED or ERROR)
     * starts it and then clears it. startLoad and a matching LOADED also clear it.
     */
    private String pendingLoad = "";
    /**
     * Time of the last item status change or merge. hasPendingChanges compares it with
     * lastSavedTime.
     */
    private long lastChangeTime;
    /**
     * Start time of the last save that ended with SAVED, copied from savingTime.
     */
    private long lastSavedTime;
    /**
     * Set when a save is dispatched. It moves into lastSavedTime only if that save reports SAVED.
     */
    private long savingTime;
    /**
     * Optional outside listener. When it is non-null, mapListener forwards each status change to
     * it after sending the broadcast.
     */
    private CacheController.CacheStatusListener listener;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Downloads counted by showForeground and not yet finished. The service leaves the foreground
     * when a finishing event brings the count to zero or below, and the count is then clamped back
     * to zero. For example, a stray release at 0 gives -1, which is reset to 0.
     */
    private int activeDownloads;
    /**
     * URIs handed to FileDownloader or reported as downloading, and not yet finished. It is null
     * rather than empty when nothing is pending, and isPending allows for that.
     */
    private Set<String> pendingDownloads;

    /**
     * In-memory cache maps keyed by file name, shared across the process.
     */
    private static Map<String, AudioCacheMap> mapRegistry;

    /**
     * Relays AudioCacheMap file deletion results: success becomes a DELETED broadcast, and failure
     * becomes an ERROR broadcast with a message naming the path. It is declared before cacheMap so
     * it is already set when the field initializer below passes it in.
     */
    private AudioCacheMap.AudioCacheMapListener fileDeleteListener = new AudioCacheMap.AudioCacheMapListener() {
        @Override
        public void onFileDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(
                        R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Initial map built while the service object is constructed. onCreate replaces it if it is
     * null or AudioCacheMap.EMPTY. mapListener is declared after this field, so it is attached in
     * onCreate rather than here.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCapacity(),
            fileDeleteListener);

    /**
     * Per-item status change listener wired to each AudioCacheMap instance.
     * Records the change time, broadcasts the new status and forwards it to
     * the external listener.
     */
    private CacheController.CacheStatusListener mapListener = new CacheController.CacheStatusListener() {
        @Override
        public void onStatusChanged(String key,
                                    CacheItem.CacheItemStatus status) {
            // This stamp is what marks the cache as changed; conditional saves compare it with
            // lastSavedTime through hasPendingChanges.
            lastChangeTime = System.currentTimeMillis();
            // Broadcasts STATUS_CHANGE with the enum name of the new status and the item key, for
            // example STATUS=DOWNLOADING together with the key in FILE.
            Intent intent = new Intent();
            intent.setAction("com.cymevo.DjArabOfflineMp3.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.cymevo.DjArabOfflineMp3.extra.STATUS", status.name());
            intent.putExtra("com.cymevo.DjArabOfflineMp3.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // NetworkChecker is given the application context here; startDownload and deleteCached
        // later ask it whether the device is online.
        NetworkChecker.setContext(getApplicationContext());

        notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE
        );
        // Notification channels exist only from Android O onward; on older releases
        // NotificationCompat ignores the channel id "audio_cache" given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            // Low importance, with lights, vibration, badge and lock-screen display turned off, so
            // repeated progress updates stay quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getDefaultCapacity(),
                    fileDeleteListener);
        }
        // Routes item status changes through mapListener, which stamps lastChangeTime and
        // broadcasts them.
        cacheMap.statusListener = mapListener;

        // Listens for the downloader's five replies. FileDownloaderReceiver updates item status,
        // the pending set and the foreground count from them.
        if (downloaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter(
                    "com.cymevo.DjArabOfflineMp3.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.cymevo.DjArabOfflineMp3.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.cymevo.DjArabOfflineMp3.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.cymevo.DjArabOfflineMp3.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.cymevo.DjArabOfflineMp3.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(
                    downloaderReceiver, intentFilter);
        }

        // Listens for the saver's replies. savingFilename starts empty so the first save request
        // is not refused as a duplicate.
        if (saverReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter(
                    "com.cymevo.DjArabOfflineMp3.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.cymevo.DjArabOfflineMp3.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.cymevo.DjArabOfflineMp3.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(
                    saverReceiver, intentFilter);
            savingFilename = "";
        }

        // Listens for the loader's replies. loadingFilename starts empty so the first load is not
        // refused as a duplicate.
        if (loaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter(
                    "com.cymevo.DjArabOfflineMp3.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.cymevo.DjArabOfflineMp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.cymevo.DjArabOfflineMp3.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.cymevo.DjArabOfflineMp3.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(
                    loaderReceiver, intentFilter);
            loadingFilename = "";
        }

        // Updater replies are matched by their KEY extra against the pending downloads.
        if (updaterReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter(
                    "com.cymevo.DjArabOfflineMp3.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.cymevo.DjArabOfflineMp3.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.cymevo.DjArabOfflineMp3.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(
                    updaterReceiver, intentFilter);
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.cymevo.DjArabOfflineMp3.AudioCache.action.START")) {
            // Starting the service is all that is needed.
        } else if (action.equals("com.cymevo.DjArabOfflineMp3.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME falls back to currentName. If both are empty, startSave
            // ignores the request.
            String filename = intent.getStringExtra("com.cymevo.DjArabOfflineMp3.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    currentName != null && currentName.length() > 0) {
                filename = currentName;
            }

            // With ONLY_IF_CHANGED set, the save runs only when a change is newer than the start
            // of the last completed save.
            boolean onlyIfChanged = intent.getBooleanExtra(
                    "com.cymevo.DjArabOfflineMp3.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasPendingChanges()) {
                requestSave(filename);
            }
        } else if (action.equals("com.cymevo.DjArabOfflineMp3.AudioCache.action.LOAD_CACHE")) {
            // Same fallback as SAVE_CACHE. startLoad ignores an empty name and a name that is
            // already loading.
            String filename = intent.getStringExtra("com.cymevo.DjArabOfflineMp3.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    currentName != null && currentName.length() > 0) {
                filename = currentName;
            }
            startLoad(filename);
        } else if (action.equals("com.cymevo.DjArabOfflineMp3.AudioCache.action.SET_ITEM")) {
            // Not handled by this service.
        } else if (action.equals("com.cymevo.DjArabOfflineMp3.AudioCache.action.DOWNLOAD")) {
            // DOWNLOAD passes the URI, the overwrite flag, the autoplay flag and the optional
            // PendingIntent straight to startDownload, and the boolean result is dropped.
            startDownload(intent.getStringExtra("com.cymevo.DjArabOfflineMp3.extra.FROM_URI"),
                    intent.getBooleanExtra("com.cymevo.DjArabOfflineMp3.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.cymevo.DjArabOfflineMp3.extra.AUTOPLAY", false),
                    intent.getParcelableExtra(
                            "com.cymevo.DjArabOfflineMp3.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.cymevo.DjArabOfflineMp3.AudioCache.action.DELETE")) {
            // DELETE removes the cached file for the URI, and the result of deleteCached is
            // dropped.
            deleteCached(intent.getStringExtra("com.cymevo.DjArabOfflineMp3.extra.FROM_URI"));
        }

        // START_NOT_STICKY asks Android not to restart the service after killing it unless start
        // intents are still pending.
        return Service.START_NOT_STICKY;
    }

    /**
     * Counts one more active download and keeps the service in the
     * foreground with the given notification.
     */
    private void showForeground(Notification notification) {
        activeDownloads++;
        // Calls with the same notification id update a single notification, so concurrent
        // downloads share one foreground notification.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves the current cache if it changed since the last save.
     */
    private void saveIfChanged() {
        // Saves under currentName; if currentName is empty, startSave does nothing.
        if (hasPendingChanges()) {
            startSave(currentName, cacheMap);
        }
    }

    /**
     * Asks the AudioCacheSaver service to save the current cache map.
     */
    final void requestSave(String filename) {
        startSave(filename, cacheMap);
    }

    private void startSave(final String filename, AudioCacheMap map) {
        // Skips a null or empty name, a null map, and a name that is already being saved. A repeat
        // request during a save is therefore dropped rather than queued.
        if (filename != null && filename.length() > 0 && map != null &&
                !filename.equals(savingFilename)) {
            final Intent intent = new Intent(this, AudioCacheSaver.class);
            // The saver intent carries only the filename, so the map is registered under that name
            // first and getMap(filename) returns it.
            registerMap(filename, map);

            intent.putExtra("com.cymevo.DjArabOfflineMp3.extra.FILENAME", filename);

            savingFilename = filename;
            // Recorded so that SAVED can set lastSavedTime to the moment this save began.
            savingTime = System.currentTimeMillis();
            // ContextCompat calls startForegroundService on Android O and later and startService
            // before it.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Starts AudioCacheLoader for the filename unless the name is empty or already loading. The
     * loader's replies reach AudioCacheLoaderReceiver, which clears loadingFilename.
     */
    final void startLoad(final String filename) {
        if (filename != null &&
                filename.length() > 0
                && !filename.equals(loadingFilename)) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.cymevo.DjArabOfflineMp3.extra.FILENAME", filename);

            loadingFilename = filename;
            startService(intent);

            // The deferred load is being started directly here, so the pending entry is no longer
            // needed.
            if (filename.equals(pendingLoad)) {
                pendingLoad = "";
            }
        }
    }

    /**
     * Stores map under filename in the shared registry, or removes the entry when map is null. A
     * null or empty filename is ignored and does not create the registry.
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (mapRegistry == null) {
                mapRegistry = new ConcurrentHashMap<>();
            }

            if (map != null) {
                mapRegistry.put(filename, map);
            } else {
                mapRegistry.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or when no map is
     * stored under the name.
     */
    public static AudioCacheMap getMap(String filename) {
        return (filename != null && filename.length() > 0 &&
                mapRegistry != null) ? mapRegistry.get(filename) : null;
    }

    /**
     * Makes the map registered for filename current and sets currentName. With no registered map,
     * a new empty map is created and registered, and a load is started to fill it. With a
     * registered map, that map takes over this service's listeners. When append is true and it
     * differs from the current map, it first receives the current map's entries through mergeFrom.
     * Example: with map A current, switching with append to a registered map B runs
     * B.mergeFrom(A), then B becomes cacheMap.
     */
    final void switchCache(String filename, boolean append) {
        AudioCacheMap map = getMap(filename);

        if (map == null) {
            cacheMap = new AudioCacheMap(getDefaultCapacity(),
                    fileDeleteListener);
            cacheMap.statusListener = mapListener;
            registerMap(filename, cacheMap);
            startLoad(filename);
        } else {
            map.fileDeleteListener = fileDeleteListener;
            map.statusListener = mapListener;

            if (append && cacheMap != null && map != cacheMap) {
                map.mergeFrom(cacheMap);
            }

            cacheMap = map;
        }

        currentName = filename;
    }

    /**
     * True when a status change or merge happened after the start of the last successful save. For
     * example, lastChangeTime 105 against lastSavedTime 100 gives true. Both start at 0, so a
     * fresh service has nothing pending.
     */
    private boolean hasPendingChanges() {
        return lastChangeTime > lastSavedTime;
    }

    /**
     * Adds the URI and creates the set on first use. Adding a URI that is already present leaves
     * the set unchanged.
     */
    private void markPending(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(fromUri);
    }

    final boolean isPending(String fromUri) {
        return pendingDownloads != null &&
                fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Plain download with no overwrite and no autoplay. It returns whatever startDownload returns.
     */
    public final boolean enqueueDownload(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Built once and reused, so setContentText and setProgress calls elsewhere change this same
     * builder.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the URI is already pending, already cached on disk, or handed to
     * FileDownloader. Returns false for a null map, a null or empty URI, or an offline device. A
     * handed-off download keeps its foreground count until a downloader or updater reply for that
     * URI releases it.
     */
    public final boolean startDownload(final String fromUri,
                                       boolean overwrite, final boolean autoPlay,
                                       final PendingIntent autoplayIntent) {
        // A URI already in flight returns before counting, so each transfer holds at most one
        // count.
        if (isPending(fromUri)) {
            return true;
        }

        // Enters the foreground before the cache and network checks, so each path below runs with
        // the notification showing. A path that starts no download gives its count back.
        Notification notification = getNotificationBuilder().setContentText("")
                .build();
        // The notification was built with empty content text, which clears any file name that an
        // earlier PROGRESS update left on the shared builder.
        showForeground(notification);

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // Unless overwrite is set, a tracked file that still exists on disk is reported as
            // already cached and no download starts. A tracked entry whose file is gone falls
            // through to a fresh download.
            if (!overwrite && cacheMap.hasCachedFile(fromUri)) {
                String filePath = cacheMap.getFilePath(fromUri);

                if (new File(filePath).exists()) {
                    cacheMap.setItemStatus(fromUri,
                                    CacheItem.CacheItemStatus.READY);
                    broadcastAlreadyInCache(fromUri, filePath);
                    // Gives back this call's count. For example, with one other download running
                    // the count drops from 2 to 1 and the notification stays.
                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                    return true;
                }
            }

            // Offline requests skip to the release at the end and return false.
            if (NetworkChecker.isOnline()) {
                cacheMap.setItemStatus(fromUri,
                                CacheItem.CacheItemStatus.QUEUED);
                // The cache folder is created if it is missing before a destination path is
                // allocated in it.
                final File parentDir = new File(cacheMap.getCacheFolder());
                parentDir.mkdirs();

                // The allocated path is stored on the item and read back below, so the
                // downloader's TO_PATH matches what the map holds.
                String destFilePath = cacheMap.allocatePath(fromUri);
                cacheMap.setFilePath(fromUri, destFilePath);

                final Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.cymevo.DjArabOfflineMp3.extra.FROM_URI", fromUri);
                intent.putExtra("com.cymevo.DjArabOfflineMp3.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                intent.putExtra("com.cymevo.DjArabOfflineMp3.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.cymevo.DjArabOfflineMp3.extra.AUTOPLAY", autoPlay);
                // AUDIO_CACHE_FILENAME ties the download to the current cache file. Replies
                // carrying a different name are treated as belonging to another cache.
                intent.putExtra("com.cymevo.DjArabOfflineMp3.extra.AUDIO_CACHE_FILENAME", currentName);
                intent.putExtra("com.cymevo.DjArabOfflineMp3.extra.TIMESTAMP",
                        System.currentTimeMillis());

                if (autoplayIntent != null) {
                    intent.putExtra("com.cymevo.DjArabOfflineMp3.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                // The downloader is always asked not to overwrite. The overwrite argument here
                // only decides whether the cache-hit check above is skipped.
                intent.putExtra("com.cymevo.DjArabOfflineMp3.extra.OVERWRITE", false);

                // Responses of type text/html are listed as unacceptable to the downloader.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra(
                        "com.cymevo.DjArabOfflineMp3.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimeTypes
                );

                startService(intent);
                // The URI is marked pending after startService. The count taken above stays held
                // until a reply for this URI arrives.
                markPending(fromUri);
                return true;
            }
        }

        // Reached when nothing was started: null map, empty URI, or offline. The count from
        // showForeground is given back, and the foreground ends if no other download holds a
        // count.
        if (--activeDownloads <= 0) {
            activeDownloads = 0;
            stopForeground(true);
        }
        return false;
    }

    /**
     * Deletes the cached file for a URI and resets its item to READY with keep cleared. It
     * requires an online device and a tracked cached file. In that case it returns true, even
     * before the asynchronous delete finishes or when the stored path is empty; otherwise it
     * returns false.
     */
    public final boolean deleteCached(final String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (NetworkChecker.isOnline() && cacheMap.hasCachedFile(fromUri)) {
                final String filePath = cacheMap.getFilePath(fromUri);

                if (filePath != null && filePath.length() > 0) {
                    final File file = new File(filePath);

                    // An existing file is deleted through FileDeleter. Its callback resets the
                    // item and broadcasts DELETED, or broadcasts an error naming the path.
                    if (file.exists()) {
                        final FileDeleter fileDeleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                            @Override
                            public void onResult(boolean success) {
                                if (success) {
                                    cacheMap.setKeep(fromUri, false);
                                    cacheMap.setItemStatus(fromUri,
                                            CacheItem.CacheItemStatus.READY);
                                    broadcastDeleted(fromUri, filePath);
                                } else {
                                    broadcastErrorMessage(fromUri,
                                            getString(R.string.unable_to_delete_file, filePath));
                                }
                            }
                        });
                        fileDeleter.execute(filePath);
                    } else {
                        // A file already missing from disk is treated as deleted, and no broadcast
                        // is sent.
                        cacheMap.setKeep(fromUri, false);
                        cacheMap.setItemStatus(fromUri,
                                CacheItem.CacheItemStatus.READY);
                    }
                }

                return true;
            }
        }
        return false;
    }

    public final String getCacheFolder() {
        if (cacheMap != null) {
            return cacheMap.getCacheFolder();
        }
        return "";
    }

    public final CacheItem getItem(final String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean isTracked(final String key) {
        if (cacheMap != null) {
            return cacheMap.isTracked(key);
        }
        return false;
    }

    public final boolean hasCachedFile(final String key) {
        if (cacheMap != null) {
            return cacheMap.hasCachedFile(key);
        }
        return false;
    }

    public final void setKeep(String key, boolean keep) {
        if (cacheMap != null) {
            cacheMap.setKeep(key, keep);
        }
    }

    public final void setItemProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void setItemStatus(String key,
                                    CacheItem.CacheItemStatus status) {
        if (cacheMap != null) {
            cacheMap.setItemStatus(key, status);
        }
    }

    public final void setItemProgressStatus(String key, int progress,
                                            CacheItem.CacheItemStatus status) {
        if (cacheMap != null) {
            cacheMap.setItemProgressStatus(key, progress, status);
        }
    }

    public final String getFilePath(final String key) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(key);
        }
        return "";
    }

    /**
     * Delegates to the current map and returns an empty string once onDestroy has cleared
     * cacheMap.
     */
    public final String getAltPath(final String filePath) {
        if (cacheMap != null) {
            return cacheMap.getAltPath(filePath);
        }
        return "";
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFilename lets the final saveIfChanged start even if an earlier save
            // of the same name was still running.
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs before cacheMap is cleared, because startSave needs a non-null map.
        saveIfChanged();

        if (cacheMap != null) {
            // The map can stay in the static registry after this service is gone, so its listeners
            // are cleared to stop callbacks into this instance.
            cacheMap.statusListener = null;
            cacheMap.fileDeleteListener = null;
        }

        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder created with this service.
        return new ServiceBinder<>(this);
    }

    /**
     * Announces a finished download with the source URI and destination path. Both the downloader
     * receiver and the updater receiver send it.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.cymevo.DjArabOfflineMp3.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cymevo.DjArabOfflineMp3.extra.FROM_URI", fromUri);
        intent.putExtra("com.cymevo.DjArabOfflineMp3.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by startDownload when the requested file already exists on disk and no download starts.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.cymevo.DjArabOfflineMp3.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cymevo.DjArabOfflineMp3.extra.FROM_URI", fromUri);
        intent.putExtra("com.cymevo.DjArabOfflineMp3.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.cymevo.DjArabOfflineMp3.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cymevo.DjArabOfflineMp3.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.cymevo.DjArabOfflineMp3.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cymevo.DjArabOfflineMp3.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.cymevo.DjArabOfflineMp3.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cymevo.DjArabOfflineMp3.extra.FROM_URI", fromUri);
        intent.putExtra("com.cymevo.DjArabOfflineMp3.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Error without a message; FILE is an empty string.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.cymevo.DjArabOfflineMp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cymevo.DjArabOfflineMp3.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Error carrying a message and the key or URI it concerns.
     */
    final void broadcastErrorMessage(String file, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.cymevo.DjArabOfflineMp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cymevo.DjArabOfflineMp3.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.cymevo.DjArabOfflineMp3.extra.FILE", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Remembers in the preferences that the given cache file was not found.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    // The key is the filename with a notfound_ prefix, for example notfound_main
                    // for a file named main. apply writes the change asynchronously.
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Capacity given to every AudioCacheMap this service creates.
     */
    static int getDefaultCapacity() {
        return 1024;
    }

    /**
     * Handles the downloader's replies for the current cache or for URIs the current map tracks,
     * updating item status, the pending set and the foreground count. The DOWNLOADED case also
     * forwards finished downloads that belong to another cache file to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            final String action = intent.getAction();
            String intentFileName = intent.getStringExtra("com.cymevo.DjArabOfflineMp3.extra.AUDIO_CACHE_FILENAME");

            // A reply belongs to the current cache when its AUDIO_CACHE_FILENAME equals
            // currentName. A missing name never matches.
            boolean isCurrentCache = intentFileName != null
                    && intentFileName.equals(currentName);

            if ("com.cymevo.DjArabOfflineMp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.cymevo.DjArabOfflineMp3.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0
                        && (isCurrentCache || cacheMap.isTracked(fromUri))
                        ) {
                    String toPath = intent.getStringExtra("com.cymevo.DjArabOfflineMp3.extra.TO_PATH");
                    cacheMap.setItemStatus(fromUri,
                                    CacheItem.CacheItemStatus.DOWNLOADING);
                    // A download reported as running is added to the pending set, so a second
                    // startDownload for it returns early.
                    markPending(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.cymevo.DjArabOfflineMp3.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.cymevo.DjArabOfflineMp3.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.cymevo.DjArabOfflineMp3.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            if ("com.cymevo.DjArabOfflineMp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.cymevo.DjArabOfflineMp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || cacheMap.isTracked(fromUri)
                            ) {
                        String toPath = intent.getStringExtra("com.cymevo.DjArabOfflineMp3.extra.TO_PATH");
                        // A finished download is marked keep and DOWNLOADED before any autoplay
                        // intent fires.
                        cacheMap.setKeep(fromUri, true);
                        cacheMap.setItemStatus(fromUri,
                                CacheItem.CacheItemStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.cymevo.DjArabOfflineMp3.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent =
                                    intent.getParcelableExtra("com.cymevo.DjArabOfflineMp3.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                // A cancelled PendingIntent is ignored, so autoplay is skipped
                                // without any error.
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Ownership is read before the URI leaves the pending set; read
                        // afterwards, isPending would already be false.
                        boolean ownsTransfer = isCurrentCache || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Only an owned transfer gives back a count. Example: with a count of 1,
                        // an owned DOWNLOADED brings it to 0, so any pending changes are saved and
                        // the foreground ends.
                        if (ownsTransfer && --activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }

                    // Downloads for another cache file are recorded by the updater service.
                    if (!isCurrentCache) {
                        String filePath = intent.getStringExtra("com.cymevo.DjArabOfflineMp3.extra.TO_PATH");

                        // Forwarding needs a cache filename, a URI and a path, all non-empty.
                        boolean completed =
                                (intentFileName != null && !intentFileName.isEmpty()) &&
                                        (fromUri != null && !fromUri.isEmpty()) &&
                                        (filePath != null && !filePath.isEmpty());

                        if (completed) {
                            Intent updaterIntent = new Intent("com.cymevo.DjArabOfflineMp3.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null) {
                                // All downloader extras, including AUTOPLAY and AUTOPLAY_INTENT,
                                // are copied. The cache filename, KEY and PATH are then set under
                                // the updater's names.
                                updaterIntent.putExtras(intent.getExtras());
                            }

                            updaterIntent.putExtra("com.cymevo.DjArabOfflineMp3.extra.AUDIO_CACHE_FILENAME", intentFileName);
                            updaterIntent.putExtra("com.cymevo.DjArabOfflineMp3.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.cymevo.DjArabOfflineMp3.extra.PATH", filePath);

                            // Started through ContextCompat, like the saver, so Android O and
                            // later use startForegroundService.
                            ContextCompat.startForegroundService(AudioCacheService.this,
                                    updaterIntent);
                        }
                    }
                }
            }

            if ("com.cymevo.DjArabOfflineMp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.cymevo.DjArabOfflineMp3.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentCache || cacheMap.isTracked(fromUri))) {
                    final long progressBytes = intent.getLongExtra(
                            "com.cymevo.DjArabOfflineMp3.extra.PROGRESS_BYTES", 0);
                    final long totalBytes = intent.getLongExtra(
                            "com.cymevo.DjArabOfflineMp3.extra.TOTAL_BYTES", 0);

                    String recordName = intent.getStringExtra("com.cymevo.DjArabOfflineMp3.extra.TO_PATH");

                    final CharSequence fileName;
                    if (recordName != null) {
                        // The notification shows the text after the last slash, or after the last
                        // backslash when there is no slash. For example, /x/cache/track.mp3 gives
                        // track.mp3.
                        int cut = recordName.lastIndexOf('/');
                        if (cut < 0) cut = recordName.lastIndexOf('\\');
                        fileName = cut >= 0 ? recordName.substring(cut + 1) : recordName;
                    } else {
                        fileName = "";
                    }
                    // Updates the shared builder and reposts the notification under the foreground
                    // notification's id, so the foreground notification itself shows progress.
                    // Byte counts are cast to int because setProgress takes int values.
                    notificationBuilder = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) totalBytes, (int) progressBytes, false);
                    final Notification notification = notificationBuilder.build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.cymevo.DjArabOfflineMp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.cymevo.DjArabOfflineMp3.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0
                        && (isCurrentCache || cacheMap.isTracked(fromUri))
                        ) {
                    // A cancelled download gets CANCELLED status and releases its count the same
                    // way as DOWNLOADED, but no broadcast is sent.
                    cacheMap.setItemStatus(fromUri,
                                    CacheItem.CacheItemStatus.CANCELLED);
                    boolean ownsTransfer = isCurrentCache || isPending(fromUri);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    if (ownsTransfer && --activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            if ("com.cymevo.DjArabOfflineMp3.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.cymevo.DjArabOfflineMp3.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0
                        && (isCurrentCache || cacheMap.isTracked(fromUri))
                        ) {
                    cacheMap.setItemStatus(fromUri,
                                    CacheItem.CacheItemStatus.ERROR);
                    // A non-empty ERROR_MESSAGE is rebroadcast with the URI. Otherwise a bare
                    // error with an empty FILE is sent.
                    String errorMessage = intent.getStringExtra("com.cymevo.DjArabOfflineMp3.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.cymevo.DjArabOfflineMp3.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.cymevo.DjArabOfflineMp3.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.cymevo.DjArabOfflineMp3.extra.FILE", fromUri);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    boolean ownsTransfer = isCurrentCache || isPending(fromUri);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    if (ownsTransfer && --activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles the updater's replies, where KEY holds the download URI. SAVED is rebroadcast as
     * DOWNLOADED whether or not the URI was pending. Only pending URIs leave the set and give back
     * a foreground count. CANCELLED and ERROR do nothing for URIs that are not pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.cymevo.DjArabOfflineMp3.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.cymevo.DjArabOfflineMp3.extra.KEY");

                if (fileName != null && fileName.length() > 0) {
                    String filePath = intent.getStringExtra("com.cymevo.DjArabOfflineMp3.extra.PATH");
                    // Autoplay follows the AUTOPLAY flag and the PendingIntent carried in this
                    // intent, and a cancelled PendingIntent is ignored.
                    boolean autoplay = intent.getBooleanExtra("com.cymevo.DjArabOfflineMp3.extra.AUTOPLAY", false);

                    if (autoplay) {
                        PendingIntent autoplayIntent =
                                intent.getParcelableExtra("com.cymevo.DjArabOfflineMp3.extra.AUTOPLAY_INTENT");

                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // Only a URI this service still holds as pending gives back a foreground
                    // count.
                    if (isPending(fileName)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fileName);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fileName, filePath);
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fileName, filePath);
                    }
                }
            } else if ("com.cymevo.DjArabOfflineMp3.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.cymevo.DjArabOfflineMp3.extra.KEY");

                if (fileName != null && fileName.length() > 0 &&
                        isPending(fileName)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fileName);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.cymevo.DjArabOfflineMp3.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.cymevo.DjArabOfflineMp3.extra.KEY");

                if (fileName != null && fileName.length() > 0 &&
                        isPending(fileName)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fileName);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles loader replies. A plain LOADED result is applied only when it is for currentName.
     * MERGE_AND_DELETE results fold another cache file's map into the current one and drop that
     * file. Cancellation and errors are reported only for the load in flight.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.cymevo.DjArabOfflineMp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.cymevo.DjArabOfflineMp3.extra.FILENAME");
                // The load is done whether or not its result is applied below.
                if (filename != null && filename.equals(loadingFilename)) {
                    loadingFilename = "";
                }
                // Merge mode: the loaded file is another cache whose map joins the current one.
                // The file is then deleted and marked not found.
                if (intent.getBooleanExtra(
                        "com.cymevo.DjArabOfflineMp3.extra.MERGE_AND_DELETE",
                        false)) {
                    boolean merged = false;

                    if (filename != null && filename.length() > 0) {
                        // Merging a file into itself is skipped, and nothing happens when no map
                        // is registered under the loaded name.
                        if (!filename.equals(currentName)) {
                            AudioCacheMap map = getMap(filename);

                            if (map != null) {
                                map.fileDeleteListener = fileDeleteListener;
                                map.statusListener = mapListener;

                                // The loaded map receives the current map's entries, becomes
                                // current and is registered under currentName. Example: with
                                // currentName main and loaded file old, old's map takes main's
                                // entries and is stored as main. The file old is deleted,
                                // notfound_old is set and old leaves the registry.
                                if (map != cacheMap && cacheMap != null) {
                                    map.mergeFrom(cacheMap);
                                }

                                cacheMap = map;
                                registerMap(currentName, cacheMap);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                File cacheFile = getFileStreamPath(filename);
                                final String path = cacheFile.getAbsolutePath();

                                if (cacheFile.exists()) {
                                    FileDeleter fileDeleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                            // The result of deleting the merged file is ignored.
                                        }
                                    });
                                    fileDeleter.execute(path);
                                }

                                markNotFound(AudioCacheService.this, filename);
                                if (mapRegistry != null) {
                                    mapRegistry.remove(filename);
                                }

                                merged = true;
                            }
                        }
                    }

                    // The merge counts as a change, so the next conditional save writes the
                    // combined map. LOADED reports the merged filename.
                    if (merged) {
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                    // Merge-mode replies never fall through to the normal LOADED handling below.
                    return;
                }
                // A result for any name other than currentName is dropped; loadingFilename has
                // already been cleared above.
                if (filename != null && filename.length() > 0 && filename.equals(currentName)) {
                    // With append, if a different map is registered for this name, it receives the
                    // entries of the map in use and then becomes current.
                    switchCache(filename, true);

                    if (filename.equals(pendingLoad)) {
                        pendingLoad = "";
                    }

                    // Stamping a change makes the loaded state count as unsaved.
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    loadingFilename = "";
                }
            } else if ("com.cymevo.DjArabOfflineMp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.cymevo.DjArabOfflineMp3.extra.FILENAME");

                // Only the load in flight is reported as cancelled.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.cymevo.DjArabOfflineMp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.cymevo.DjArabOfflineMp3.extra.FILENAME");

                // In merge mode a missing file is only recorded as not found, and no error is
                // broadcast.
                if (intent.getBooleanExtra(
                        "com.cymevo.DjArabOfflineMp3.extra.MERGE_AND_DELETE",
                        false)) {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }

                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.cymevo.DjArabOfflineMp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.cymevo.DjArabOfflineMp3.extra.FILENAME");
                // Errors on a merge-mode load are ignored.
                if (intent.getBooleanExtra(
                        "com.cymevo.DjArabOfflineMp3.extra.MERGE_AND_DELETE",
                        false)) {
                    return;
                }
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles the saver's replies for the save in flight. Each one clears savingFilename and then
     * starts any deferred load; replies for other names are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.cymevo.DjArabOfflineMp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.cymevo.DjArabOfflineMp3.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {
                    // The time the save started, so a change stamped while it ran still counts as
                    // unsaved.
                    lastSavedTime = savingTime;
                    // Example: a save starts at 100, a change arrives at 105, then SAVED comes in.
                    // lastSavedTime becomes 100, so hasPendingChanges stays true and the next
                    // conditional save runs.
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.cymevo.DjArabOfflineMp3.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.cymevo.DjArabOfflineMp3.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFilename = "";

                    // A load that was deferred behind this save starts now that savingFilename is
                    // free.
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        startLoad(pendingLoad);
                        pendingLoad = "";
                    }
                }
            } else if ("com.cymevo.DjArabOfflineMp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.cymevo.DjArabOfflineMp3.extra.FILENAME");

                // Cancelled and failed saves leave lastSavedTime unchanged, so the changes stay
                // pending for the next save.
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        startLoad(pendingLoad);
                        pendingLoad = "";
                    }
                }
            } else if ("com.cymevo.DjArabOfflineMp3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.cymevo.DjArabOfflineMp3.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";

                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        startLoad(pendingLoad);
                        pendingLoad = "";
                    }
                }
            }
        }
    }
}
