package com.cymevo.DjArabOfflineMp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map that AudioCacheService registered under FILENAME to the app's file of that
 * name, in the foreground, and broadcasts SAVED, ERROR or CANCELLED with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    private volatile boolean cancelled;
    LocalBroadcastManager broadcastManager;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Started through startForegroundService, so it must enter the foreground at once.
        startForeground(1, new NotificationCompat.Builder(this, "audio_cache")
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
        String filename = intent.getStringExtra("com.cymevo.DjArabOfflineMp3.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getMap(filename);
        String result = "ERROR";
        if (map != null && !cancelled) {
            try {
                map.save(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent local = new Intent();
        local.setAction("com.cymevo.DjArabOfflineMp3.AudioCacheSaver.broadcast." + (cancelled ? "CANCELLED" : result));
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra("com.cymevo.DjArabOfflineMp3.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(local);
    }
}
