package com.cymevo.DjArabOfflineMp3;

/**
 * One tracked item of an AudioCacheMap. A kept item with a file path has a cached file.
 */
public class CacheItem {
    public enum CacheItemStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public CacheItemStatus status = CacheItemStatus.READY;
    public int progress;
    public String filePath = "";
    public boolean keep;

    /**
     * An untracked item: READY, with no file and not kept.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.status = status;
        item.progress = progress;
        item.filePath = filePath;
        item.keep = keep;
        return item;
    }
}
