package com.lanvelin.dlloyd;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The items of one cache file by URI, least recently used first. Past its capacity the least
 * recently used item is dropped and its file deleted. The service uses a map on the main thread
 * while the loader, saver and updater read and write it on theirs, so every access is
 * synchronized.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDelete(String fromUri, String toPath, boolean success);
    }

    public static final AudioCacheMap CACHE_EMPTY = new AudioCacheMap(0, null);

    public DeleteListener deleteListener;
    public CacheStatusListener.StatusCallback statusListener;
    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= AudioCacheMap.this.capacity) {
                    return false;
                }
                File file = new File(eldest.getValue().path);
                if (eldest.getValue().path.length() > 0 && file.exists()) {
                    boolean success = file.delete();
                    if (deleteListener != null) {
                        deleteListener.onDelete(eldest.getKey(), file.getPath(), success);
                    }
                }
                return true;
            }
        };
    }

    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    private void setStatus(String uri, CacheItem item, CacheItem.Status status) {
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChange(uri, status);
            }
        }
    }

    public synchronized void put(String uri, CacheItem.Status status) {
        setStatus(uri, item(uri), status);
    }

    /**
     * Sets whether the item's file is stored.
     */
    public synchronized void put(String uri, boolean stored) {
        item(uri).stored = stored;
    }

    public synchronized void put(String uri, String path) {
        item(uri).path = path;
    }

    public synchronized void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    public synchronized void setProgressStatus(String uri, int progress, CacheItem.Status status) {
        CacheItem item = item(uri);
        item.progress = progress;
        setStatus(uri, item, status);
    }

    /**
     * An untracked URI gives an empty item.
     */
    public synchronized CacheItem get(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * True when the URI is tracked, whatever its status.
     */
    public synchronized boolean containsKey(String uri) {
        return items.containsKey(uri);
    }

    /**
     * True when the URI's file is stored: downloaded and not deleted since.
     */
    public synchronized boolean contains(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.stored;
    }

    public synchronized String getPath(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.path : "";
    }

    public String getFileName(String uri) {
        return new File(getPath(uri)).getName();
    }

    /**
     * The folder downloads go to. Android points java.io.tmpdir at the app's cache folder.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath();
    }

    /**
     * A file in getDirectory() named from the whole URI, so two URIs never share one.
     */
    public String createPath(String uri) {
        String name = UUID.nameUUIDFromBytes(uri.getBytes(Charset.forName("UTF-8"))).toString();
        return new File(getDirectory(), name).getAbsolutePath();
    }

    /**
     * Adds the other map's items, replacing this map's item of the same URI.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(copy);
        }
    }

    /**
     * Writes one line an item, least recently used first: status, stored, progress, path and URI,
     * separated by tabs.
     */
    public synchronized void writeTo(File file) throws IOException {
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                writer.write(item.status.name() + "\t" + item.stored + "\t" + item.progress + "\t"
                        + item.path + "\t" + entry.getKey() + "\n");
            }
        }
    }

    /**
     * Adds the items that writeTo wrote to the file.
     */
    public synchronized void readFrom(File file) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.split("\t", 5);
                if (fields.length < 5) {
                    throw new IOException("Unreadable cache line: " + line);
                }
                CacheItem item = new CacheItem();
                try {
                    item.status = CacheItem.Status.valueOf(fields[0]);
                    item.progress = Integer.parseInt(fields[2]);
                } catch (IllegalArgumentException e) {
                    throw new IOException("Unreadable cache line: " + line, e);
                }
                item.stored = Boolean.parseBoolean(fields[1]);
                item.path = fields[3];
                items.put(fields[4], item);
            }
        }
    }
}
