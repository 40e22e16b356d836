package com.cymevo.DjArabOfflineMp3;

import android.util.Log;

/**
 * Logs the app's events. The app names no analytics service, so they go to Android's log.
 */
final class EventTracker {
    private EventTracker() {
    }

    static void logEvent(String category, String action, String label) {
        Log.i("EventTracker", category + ": " + action + (label != null ? " (" + label + ")" : ""));
    }
}
