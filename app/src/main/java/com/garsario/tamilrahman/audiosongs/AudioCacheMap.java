/*
 * Keeps the per-key state of one audio cache in an access-ordered LinkedHashMap that caps its own
 * size. Each insert past the cap drops the least recently used entry and deletes its file on a
 * background DeleteFilesTask. Setters create entries on demand through item(), while getters hand
 * out a fresh empty CacheItem for unknown keys, so reading never adds entries. write() and read()
 * store the whole map, with its directory, as one JSON object, and mergeFrom() folds another map's
 * entries into this one.
 */
package com.garsario.tamilrahman.audiosongs;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio items of one cache by key (the audio URI), least recently used first. Past its size the
 * least recently used item is evicted: its file is deleted and evictionCallback is told. A map is
 * saved to, and read from, the app's private file of its cache's name, as one JSON object.
 * <p>The methods that touch the items are synchronized, because the helper services read and write
 * registered maps on their worker threads.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onDeleted(String fileKey, String filePath, boolean success);
    }

    /**
     * Stands for no cache. A service replaces it with a real map.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public StatusListener.StatusCallback statusListener;
    public DeleteCallback evictionCallback;

    private final int size;
    private String directory = new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();

    /**
     * The third argument, true, orders entries by access rather than by insertion. Both get() and
     * put() move a key to the end, so the eldest entry is always the least recently used one.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // This runs after every insert of a new key. With size 3, the fourth distinct key
            // makes size() 4 and the eldest is evicted. Putting an existing key keeps size() at 3,
            // so nothing is evicted.
            if (size() <= AudioCacheMap.this.size) {
                return false;
            }
            // Key, path and callback are copied into locals because the lambda runs later on the
            // main thread, after the entry has left the map. Reading evictionCallback now fixes
            // which listener hears about this eviction.
            String fileKey = eldest.getKey();
            String filePath = eldest.getValue().path;
            DeleteCallback callback = evictionCallback;
            new DeleteFilesTask((success) -> {
                if (callback != null) {
                    callback.onDeleted(fileKey, filePath, success);
                }
            }).execute(filePath);
            return true;
        }
    };

    public AudioCacheMap(int size, DeleteCallback evictionCallback) {
        this.size = size;
        this.evictionCallback = evictionCallback;
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * The path for a new file of this key in the cache directory, named from the URI's last segment.
     */
    public String createItemPath(String key) {
        // Only the last path segment is used. A key whose path ends in /album/song.mp3 maps to
        // song.mp3 in the directory, and two keys with the same last segment get the same path.
        return new File(directory, Uri.parse(key).getLastPathSegment()).getPath();
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An unknown key gets a new default item rather than null, and changes to that item are
        // not stored. For a known key, get() also marks it as most recently used.
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized boolean containsItem(String key) {
        return items.containsKey(key);
    }

    public boolean isCached(String key) {
        return getItem(key).cached;
    }

    public String getItemPath(String key) {
        return getItem(key).path;
    }

    /**
     * The item's path while it is cached and its file exists, else "".
     */
    public String getItemFilePath(String key) {
        CacheItem item = getItem(key);
        return (item.cached && new File(item.path).exists()) ? item.path : "";
    }

    private synchronized CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public void setItemPath(String key, String path) {
        item(key).path = path;
    }

    public void setItemCached(String key, boolean cached) {
        item(key).cached = cached;
    }

    public void setItemProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public void setItemStatus(String key, CacheItem.Status status) {
        item(key).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    public void setItemProgressAndStatus(String key, int progress, CacheItem.Status status) {
        setItemProgress(key, progress);
        setItemStatus(key, status);
    }

    /**
     * Takes the other map's items that this one lacks. Its own items stay as they are.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                // putIfAbsent keeps this map's entry when both maps hold a key. The entries taken
                // over are the same CacheItem objects, now shared by both maps, and each insert
                // can evict by this map's size.
                items.putIfAbsent(entry.getKey(), entry.getValue());
            }
        }
    }

    public synchronized void write(Context context, String fileName) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject()
                    .put("path", item.path)
                    .put("cached", item.cached)
                    .put("progress", item.progress)
                    .put("status", item.status.name()));
        }
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(new JSONObject().put("directory", directory).put("items", json).toString().getBytes("UTF-8"));
        }
    }

    /**
     * Reads a map that write() saved. A missing file throws FileNotFoundException.
     */
    public static AudioCacheMap read(Context context, String fileName, int size) throws IOException, JSONException {
        StringBuilder text = new StringBuilder();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(context.openFileInput(fileName), "UTF-8"))) {
            for (String line; (line = in.readLine()) != null; ) {
                text.append(line);
            }
        }
        JSONObject json = new JSONObject(text.toString());
        // The new map has neither an eviction callback nor a status listener; callers attach them
        // if needed.
        AudioCacheMap map = new AudioCacheMap(size, null);
        map.directory = json.getString("directory");
        JSONObject items = json.getJSONObject("items");
        for (Iterator<String> keys = items.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject fields = items.getJSONObject(key);
            CacheItem item = map.item(key);
            item.path = fields.getString("path");
            item.cached = fields.getBoolean("cached");
            item.progress = fields.getInt("progress");
            // A status name that is not in CacheItem.Status makes valueOf() throw
            // IllegalArgumentException, and a missing or mistyped field throws JSONException.
            // Either way, one bad item fails the whole read.
            item.status = CacheItem.Status.valueOf(fields.getString("status"));
        }
        return map;
    }
}
