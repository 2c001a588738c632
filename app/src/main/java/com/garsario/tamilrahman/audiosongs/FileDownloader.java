/*
 * Streams one HTTP resource into a local file per intent, on the IntentService worker thread. It
 * broadcasts DOWNLOADING before connecting, PROGRESS after each chunk written, and then exactly
 * one final outcome. Every broadcast is built by reply(), which copies the request's extras, so
 * receivers can tell which download it belongs to. onDestroy() sets the stopped flag, and the copy
 * loop polls it between chunks.
 */
package com.garsario.tamilrahman.audiosongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * IntentService that downloads FROM_URI over HTTP into TO_PATH, one intent at a time on a worker
 * thread. It reports DOWNLOADING, PROGRESS, DOWNLOADED, ERROR and, when stopped in the middle of a
 * download, CANCELLED as local broadcasts that carry the extras it was started with.
 */
public class FileDownloader extends IntentService {

    private LocalBroadcastManager broadcaster;

    /**
     * Set by onDestroy() on the main thread while a download runs on the worker thread.
     */
    private volatile boolean stopped;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    private Intent reply(String broadcast, Intent intent) {
        return new Intent("com.garsario.tamilrahman.audiosongs.FileDownloader.broadcast." + broadcast)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // This is sent before the connection opens, so it also precedes downloads that fail at
        // once.
        broadcaster.sendBroadcast(reply("DOWNLOADING", intent));
        HttpURLConnection connection = null;
        try {
            // A null or malformed FROM_URI throws MalformedURLException, which is an IOException,
            // so the request ends as ERROR.
            connection = (HttpURLConnection) new URL(intent.getStringExtra("com.garsario.tamilrahman.audiosongs.extra.FROM_URI")).openConnection();
            String accept = intent.getStringExtra("com.garsario.tamilrahman.audiosongs.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode() sends the request. Any code of 400 or more becomes an IOException
            // whose message, for example "HTTP 404 Not Found", goes out as ERROR_MESSAGE.
            int responseCode = connection.getResponseCode();
            if (responseCode >= 400) {
                throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage());
            }
            // The media type is compared without its parameters, so "text/html; charset=utf-8"
            // counts as text/html.
            String contentType = connection.getContentType();
            ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.garsario.tamilrahman.audiosongs.extra.UNACCEPTABLE_MIME_TYPES");
            // The check is skipped when either the header or the list is absent. Matching is exact
            // and case-sensitive on the part before the first ';'.
            if (contentType != null && unacceptableTypes != null && unacceptableTypes.contains(contentType.split(";")[0].trim())) {
                throw new IOException("Unacceptable content type " + contentType);
            }
            // getContentLength() returns -1 when the length is unknown, so TOTAL_BYTES can be -1
            // in every PROGRESS broadcast.
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(intent.getStringExtra("com.garsario.tamilrahman.audiosongs.extra.TO_PATH"))) {
                // read() may return fewer bytes than the buffer holds, so a 1 MiB body yields at
                // least 16 PROGRESS broadcasts, one per chunk.
                byte[] buffer = new byte[65536];
                for (int count; (count = in.read(buffer)) > 0; ) {
                    // The flag is checked after a chunk is read and before it is written. The
                    // return still closes both streams through try-with-resources and runs the
                    // finally block, and DOWNLOADED is never sent.
                    if (stopped) {
                        broadcaster.sendBroadcast(reply("CANCELLED", intent));
                        return;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    broadcaster.sendBroadcast(reply("PROGRESS", intent)
                            .putExtra("com.garsario.tamilrahman.audiosongs.extra.PROGRESS_BYTES", progressBytes)
                            .putExtra("com.garsario.tamilrahman.audiosongs.extra.TOTAL_BYTES", totalBytes));
                }
            }
            broadcaster.sendBroadcast(reply("DOWNLOADED", intent));
        } catch (IOException e) {
            broadcaster.sendBroadcast(reply("ERROR", intent)
                    .putExtra("com.garsario.tamilrahman.audiosongs.extra.ERROR_MESSAGE", e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
