/*
 * Reads one saved audio cache on a worker thread. The FILENAME extra names both the private file
 * that AudioCacheMap.read() parses and the name under which AudioCacheService.registerCache()
 * stores the resulting map. Each request ends in a single local broadcast whose action suffix
 * tells the outcome and which echoes every extra of the request, so a receiver can match the reply
 * to what it asked for.
 */
package com.garsario.tamilrahman.audiosongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * IntentService that reads the app's private file named by FILENAME into a new map and registers it
 * under that name. It replies LOADED, FILE_NOT_FOUND or ERROR with the extras it was started with,
 * MERGE_AND_DELETE among them.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra("com.garsario.tamilrahman.audiosongs.extra.FILENAME");
        String reply = "LOADED";
        try {
            // The map is registered only when read() returns normally, so a failed read registers
            // nothing. Its eviction cap is AudioCacheService.defaultCacheSize().
            AudioCacheService.registerCache(fileName,
                    AudioCacheMap.read(this, fileName, AudioCacheService.defaultCacheSize()));
        } catch (FileNotFoundException e) {
            reply = "FILE_NOT_FOUND";
        } catch (Exception e) {
            // An unreadable file: not JSON, or not a map's fields.
            e.printStackTrace();
            reply = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.garsario.tamilrahman.audiosongs.AudioCacheLoader.broadcast." + reply)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtras(intent));
    }
}
