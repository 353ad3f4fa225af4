package com.lanvelin.dlloyd;

/**
 * One URI tracked by an AudioCacheMap: where its file is, whether the file is stored, and how far
 * its download has got.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String path = "";
    public boolean stored;
    public int progress;
    public Status status = Status.READY;

    /**
     * An item that tracks nothing: no path, not stored, READY.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
