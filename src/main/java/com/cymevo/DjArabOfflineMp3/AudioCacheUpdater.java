package com.cymevo.DjArabOfflineMp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in another cache file than the current one (SET_DOWNLOADED with
 * AUDIO_CACHE_FILENAME, KEY and PATH), in the foreground, and broadcasts SAVED with KEY, PATH and
 * the extras it was started with, or ERROR or CANCELLED with KEY.
 */
public class AudioCacheUpdater extends IntentService {
    private volatile boolean cancelled;
    LocalBroadcastManager broadcastManager;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Started through startForegroundService, so it must enter the foreground at once.
        startForeground(2, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.cymevo.DjArabOfflineMp3.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.cymevo.DjArabOfflineMp3.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.cymevo.DjArabOfflineMp3.extra.KEY");
        String path = intent.getStringExtra("com.cymevo.DjArabOfflineMp3.extra.PATH");
        String result = "ERROR";
        if (filename != null && filename.length() > 0 && !cancelled) {
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getMap(filename);
            try {
                if (map == null) {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                    try {
                        map.load(file);
                    } catch (FileNotFoundException e) {
                        // A cache file not written yet starts empty.
                    }
                }
                map.setFilePath(key, path);
                map.setKeep(key, true);
                map.setItemStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
                map.save(file);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent local = new Intent();
        local.setAction("com.cymevo.DjArabOfflineMp3.AudioCacheUpdater.broadcast." + (cancelled ? "CANCELLED" : result));
        local.addCategory(Intent.CATEGORY_DEFAULT);
        if ("SAVED".equals(result)) {
            local.putExtras(intent.getExtras());
            local.putExtra("com.cymevo.DjArabOfflineMp3.extra.PATH", path);
        }
        local.putExtra("com.cymevo.DjArabOfflineMp3.extra.KEY", key);
        broadcastManager.sendBroadcast(local);
    }
}
