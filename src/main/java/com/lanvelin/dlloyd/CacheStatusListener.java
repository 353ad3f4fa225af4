package com.lanvelin.dlloyd;

/**
 * Implemented by AudioCacheService. A bound client hands it a StatusCallback to hear of every
 * status change of the current cache.
 */
public interface CacheStatusListener {
    interface StatusCallback {
        void onStatusChange(String path, CacheItem.Status newStatus);
    }

    void setStatusCallback(StatusCallback callback);
}
