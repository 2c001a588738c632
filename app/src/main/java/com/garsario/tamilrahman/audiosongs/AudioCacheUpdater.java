/*
 * Marks one key as downloaded and persists the change. It updates the registered in-memory map
 * when there is one, so the live cache sees the change, and otherwise a map read from the file.
 * Like AudioCacheSaver, it enters the foreground in onCreate().
 */
package com.garsario.tamilrahman.audiosongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * IntentService for SET_DOWNLOADED: records KEY as downloaded at PATH in the cache named by
 * AUDIO_CACHE_FILENAME (the registered map if there is one, else its file) and writes that file.
 * It replies SAVED or ERROR with the extras it was started with.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.enterForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra("com.garsario.tamilrahman.audiosongs.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.garsario.tamilrahman.audiosongs.extra.KEY");
        String reply = "SAVED";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache == null) {
                // A map read here is not registered, so it is written back and then dropped. A
                // missing file throws FileNotFoundException and ends as ERROR.
                cache = AudioCacheMap.read(this, fileName, AudioCacheService.defaultCacheSize());
            }
            cache.setItemPath(key, intent.getStringExtra("com.garsario.tamilrahman.audiosongs.extra.PATH"));
            cache.setItemCached(key, true);
            // The status is set after path and cached, so a status listener already sees both.
            cache.setItemStatus(key, CacheItem.Status.DOWNLOADED);
            cache.write(this, fileName);
        } catch (Exception e) {
            e.printStackTrace();
            reply = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.garsario.tamilrahman.audiosongs.AudioCacheUpdater.broadcast." + reply)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtras(intent));
    }
}
