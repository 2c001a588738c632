/*
 * Declares the callback through which code is told an item's key and its new CacheItem status.
 */
package com.garsario.tamilrahman.audiosongs;

/**
 * A component that hears of the status changes of cached items.
 */
public interface StatusListener {

    /**
     * Called with the item's key each time its status is set.
     */
    interface StatusCallback {
        void onStatusChanged(String fileName, CacheItem.Status status);
    }
}
