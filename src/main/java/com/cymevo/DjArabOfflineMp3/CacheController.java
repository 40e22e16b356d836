package com.cymevo.DjArabOfflineMp3;

/**
 * A cache of downloaded items whose status changes can be listened to.
 */
public interface CacheController {
    interface CacheStatusListener {
        void onStatusChanged(String key, CacheItem.CacheItemStatus status);
    }
}
