package com.cymevo.DjArabOfflineMp3;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache index: source URI to CacheItem, in least recently used order. Past its capacity the
 * least recently used item that is not kept is dropped and its file deleted. The service's main
 * thread and the saver's worker thread both use it, so every access holds its lock; listeners are
 * called outside it.
 */
public class AudioCacheMap {
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface AudioCacheMapListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    volatile CacheController.CacheStatusListener statusListener;
    volatile AudioCacheMapListener fileDeleteListener;
    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, AudioCacheMapListener fileDeleteListener) {
        this.capacity = capacity;
        this.fileDeleteListener = fileDeleteListener;
    }

    public synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized boolean hasCachedFile(String key) {
        CacheItem item = items.get(key);
        return item != null && item.keep && item.filePath.length() > 0;
    }

    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.filePath : "";
    }

    public void setFilePath(String key, String path) {
        synchronized (this) {
            track(key).filePath = path != null ? path : "";
        }
        trim();
    }

    public void setKeep(String key, boolean keep) {
        synchronized (this) {
            track(key).keep = keep;
        }
        trim();
    }

    public void setProgress(String key, int progress) {
        synchronized (this) {
            track(key).progress = progress;
        }
        trim();
    }

    public void setItemStatus(String key, CacheItem.CacheItemStatus status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = track(key);
            changed = item.status != status;
            item.status = status;
        }
        trim();
        CacheController.CacheStatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public void setItemProgressStatus(String key, int progress, CacheItem.CacheItemStatus status) {
        setProgress(key, progress);
        setItemStatus(key, status);
    }

    /**
     * The folder downloads go to, on shared storage.
     */
    public String getCacheFolder() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
    }

    /**
     * A path in the cache folder, named after the URI's file name, that no file and no other item
     * holds: "a.mp3", else "a-1.mp3", "a-2.mp3" and so on.
     */
    public synchronized String allocatePath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getCacheFolder(), name);
        for (int i = 1; file.exists() || holdsPath(file.getPath()); i++) {
            file = new File(getCacheFolder(), base + "-" + i + extension);
        }
        return file.getPath();
    }

    private boolean holdsPath(String path) {
        for (CacheItem item : items.values()) {
            if (item.filePath.equals(path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The path of the same file name in the current cache folder.
     */
    public String getAltPath(String path) {
        return new File(getCacheFolder(), new File(path).getName()).getPath();
    }

    /**
     * Adds the other map's items; they win over items with the same keys.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            items.putAll(copies);
        }
        trim();
    }

    private synchronized CacheItem track(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Drops the least recently used items that are not kept until the map is within its capacity.
     */
    private void trim() {
        List<Map.Entry<String, CacheItem>> dropped = new ArrayList<>();
        synchronized (this) {
            Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
            while (items.size() > capacity && iterator.hasNext()) {
                Map.Entry<String, CacheItem> entry = iterator.next();
                if (!entry.getValue().keep) {
                    dropped.add(new AbstractMap.SimpleEntry<>(entry));
                    iterator.remove();
                }
            }
        }
        for (Map.Entry<String, CacheItem> entry : dropped) {
            File file = new File(entry.getValue().filePath);
            if (entry.getValue().filePath.length() > 0 && file.exists()) {
                boolean success = file.delete();
                AudioCacheMapListener listener = fileDeleteListener;
                if (listener != null) {
                    listener.onFileDeleted(entry.getKey(), file.getPath(), success);
                }
            }
        }
    }

    /**
     * Writes the plain text form: a line for each item with its key, status, file path and keep
     * flag, separated by tabs. The file is replaced only once it is written whole.
     */
    public void save(File file) throws IOException {
        StringBuilder text = new StringBuilder();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                text.append(entry.getKey()).append('\t').append(item.status.name()).append('\t')
                        .append(item.filePath).append('\t').append(item.keep).append('\n');
            }
        }
        File temp = new File(file.getPath() + ".tmp");
        try (Writer writer = new BufferedWriter(new OutputStreamWriter(
                new FileOutputStream(temp), StandardCharsets.UTF_8))) {
            writer.write(text.toString());
        }
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Unable to write " + file);
        }
    }

    /**
     * Reads the items that save wrote. A missing file throws FileNotFoundException, a line that is
     * not in that form an IOException.
     */
    public void load(File file) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.split("\t", -1);
                if (fields.length != 4) {
                    throw new IOException("Not a cache line in " + file + ": " + line);
                }
                CacheItem item = new CacheItem();
                try {
                    item.status = CacheItem.CacheItemStatus.valueOf(fields[1]);
                } catch (IllegalArgumentException e) {
                    throw new IOException("Unknown status in " + file + ": " + line);
                }
                item.filePath = fields[2];
                item.keep = Boolean.parseBoolean(fields[3]);
                synchronized (this) {
                    items.put(fields[0], item);
                }
            }
        }
        trim();
    }
}
