/*
 * A mutable record of one audio item. A new one has an empty path, is not cached, has progress 0
 * and status READY, which is also what the cache returns for unknown keys.
 */
package com.garsario.tamilrahman.audiosongs;

/**
 * One audio item of the cache: the path of its file, whether it is cached, its download progress
 * and its status.
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String path = "";
    public boolean cached;
    public int progress;
    public Status status = Status.READY;

    /**
     * The item given for a key that the cache does not hold.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
