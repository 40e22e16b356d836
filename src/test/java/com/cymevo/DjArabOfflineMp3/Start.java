/*
 * Drives ServiceHost from outside, with ServiceHost registering its receiver in its constructor
 * before any intent is sent. It prefixes each short action name, sends the START and then the
 * DOWNLOAD intent, and runs the app until one of three end broadcasts is recorded. It then prints
 * every recorded broadcast as one line of short key=value pairs.
 */
package com.cymevo.DjArabOfflineMp3;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start, with Robolectric as Android: starts AudioCacheService, asks it to download the
 * URL in the system property audio.url, hands on each service that the app starts until none is
 * left, and prints each local broadcast that it sends. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Action names without the package prefix. Their order matters: start() treats indexes 2, 3
     * and 4 (AudioCache DOWNLOADED, ALREADY_IN_CACHE and ERROR) as the end of a run.
     */
    private static final String[] ACTIONS = {
            "AudioCache.broadcast.STATUS_CHANGE", "AudioCache.broadcast.DOWNLOADING",
            "AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ALREADY_IN_CACHE",
            "AudioCache.broadcast.ERROR", "AudioCache.broadcast.SAVED",
            "FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS",
            "FileDownloader.broadcast.DOWNLOADED", "FileDownloader.broadcast.ERROR",
            "FileDownloader.broadcast.CANCELLED"};

    @Test
    public void start() {
        String[] actions = new String[ACTIONS.length];
        for (int i = 0; i < ACTIONS.length; i++) {
            actions[i] = "com.cymevo.DjArabOfflineMp3." + ACTIONS[i];
        }
        ServiceHost host = new ServiceHost(actions);
        // Each start call delivers its intent, and any service the app starts meanwhile, before it
        // returns, so START reaches the service before DOWNLOAD is sent.
        host.start(new Intent("com.cymevo.DjArabOfflineMp3.AudioCache.action.START")
                .setClass(host.app, AudioCacheService.class));
        host.start(new Intent("com.cymevo.DjArabOfflineMp3.AudioCache.action.DOWNLOAD")
                .setClass(host.app, AudioCacheService.class)
                .putExtra("com.cymevo.DjArabOfflineMp3.extra.FROM_URI", System.getProperty("audio.url", "")));
        // A ten-second timeout is caught and its message printed, so the broadcasts recorded so
        // far are still printed below.
        try {
            host.runUntil(() -> host.received(actions[2]) != null || host.received(actions[3]) != null
                    || host.received(actions[4]) != null);
        } catch (AssertionError e) {
            System.out.println(e.getMessage());
        }
        for (Intent intent : host.broadcasts) {
            StringBuilder line = new StringBuilder(intent.getAction().replace("com.cymevo.DjArabOfflineMp3.", ""));
            Bundle extras = intent.getExtras();
            // Each key prints as the part after its last dot, so
            // com.cymevo.DjArabOfflineMp3.extra.FROM_URI prints as FROM_URI; keys ending in
            // UNACCEPTABLE_MIME_TYPES are left out.
            for (String key : extras.keySet()) {
                if (!key.endsWith("UNACCEPTABLE_MIME_TYPES")) {
                    line.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(extras.get(key));
                }
            }
            System.out.println(line);
        }
    }
}
