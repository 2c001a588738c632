/*
 * Runs under Robolectric through one Host, so each start returns only once that service's work and
 * its broadcasts are done. The output is Host's recorded list in the order received, followed by
 * the count after one layout pass.
 */
package com.garsario.tamilrahman.audiosongs;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * The README's example: Robolectric, as the host, starts the audio cache with a download of a file
 * served on loopback and the playlist service with a load, and prints every local broadcast; then a
 * ColumnGridLayoutManager on a RecyclerView in an Activity prints its span count.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        Host host = new Host();
        // The served body is 1000 bytes with an audio/mpeg type, enough for the download to take
        // it.
        host.start(new Intent("com.garsario.tamilrahman.audiosongs.AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra("com.garsario.tamilrahman.audiosongs.extra.FROM_URI", Host.serve(200, "audio/mpeg", new byte[1000])));
        // The playlist load runs after the download has fully finished, so its broadcasts come
        // after the cache's.
        host.start(PlaylistManager.createLoadIntent(host.app, "playlist"));
        for (Intent intent : host.broadcasts) {
            System.out.println(intent.getAction() + " " + intent.getExtras());
        }

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(layoutManager);
        activity.setContentView(recyclerView);
        // Idling the main looper lets the layout pass run, so the printed count is the one chosen
        // at layout.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        System.out.println("span count: " + layoutManager.getSpanCount());
    }
}
