/*
 * Writes a registered in-memory audio cache back to its private file on a worker thread. The
 * service enters the foreground in onCreate(), before any intent is handled. Each intent is
 * answered by one local broadcast that echoes the request's extras, and a stop that arrives before
 * the write starts turns the reply into CANCELLED.
 */
package com.garsario.tamilrahman.audiosongs;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * IntentService that writes the cache registered under FILENAME to the app's private file of that
 * name. It replies SAVED, ERROR when it can't, or CANCELLED when stopped before writing, with the
 * extras it was started with.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * onDestroy() sets this on the main thread while the worker thread reads it, hence volatile.
     * It is checked once per intent, before the write, so a write already under way still
     * completes.
     */
    private volatile boolean stopped;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A service started with startForegroundService() must enter the foreground soon after it
     * starts. The "audio_cache" channel is created by AudioCacheService, which starts it.
     */
    static void enterForeground(Service service) {
        // AudioCacheUpdater calls this too, so both services post under the same notification id.
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        enterForeground(this);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra("com.garsario.tamilrahman.audiosongs.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        String reply = "ERROR";
        // A stopped service skips the write even when the cache exists. If getCache() gives null,
        // the reply stays ERROR and the file is not touched.
        if (stopped) {
            reply = "CANCELLED";
        } else if (cache != null) {
            try {
                cache.write(this, fileName);
                reply = "SAVED";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.garsario.tamilrahman.audiosongs.AudioCacheSaver.broadcast." + reply)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtras(intent));
    }
}
