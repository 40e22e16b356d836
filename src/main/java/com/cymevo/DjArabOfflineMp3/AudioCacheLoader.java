/*
 * Loads a saved cache index on the IntentService worker thread: onHandleIntent reads the named app
 * file into a new AudioCacheMap, passes it to AudioCacheService.registerMap unless the service was
 * destroyed meanwhile, then reports by local broadcast. The volatile cancelled flag, set by
 * onDestroy on the main thread, is the state both threads share.
 */
package com.cymevo.DjArabOfflineMp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's file named FILENAME into a new cache map, registers it with AudioCacheService,
 * and broadcasts LOADED, FILE_NOT_FOUND, ERROR or CANCELLED with the extras it was started with.
 */
public class AudioCacheLoader extends IntentService {
    private volatile boolean cancelled;
    LocalBroadcastManager broadcastManager;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.cymevo.DjArabOfflineMp3.extra.FILENAME");
        String result;
        try {
            // load trims the map to the default capacity, deleting the files of unkept items past
            // it; with a null listener, nothing is told of those deletions.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
            map.load(getFileStreamPath(filename));
            if (!cancelled) {
                AudioCacheService.registerMap(filename, map);
            }
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent local = new Intent();
        // Once cancelled, the action is CANCELLED whatever the load's result, in line with the
        // registration it skipped.
        local.setAction("com.cymevo.DjArabOfflineMp3.AudioCacheLoader.broadcast." + (cancelled ? "CANCELLED" : result));
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtras(intent.getExtras());
        local.putExtra("com.cymevo.DjArabOfflineMp3.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(local);
    }
}
