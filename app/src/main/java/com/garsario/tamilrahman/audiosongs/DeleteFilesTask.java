/*
 * Deletes files on an AsyncTask worker thread and reports one combined result to its callback on
 * the main thread.
 */
package com.garsario.tamilrahman.audiosongs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files in the background, then calls back on the main thread with whether they
 * are all gone.
 */
public class DeleteFilesTask extends AsyncTask<String, Void, Boolean> {

    public interface Callback {
        void onResult(boolean success);
    }

    private final Callback callback;

    public DeleteFilesTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean gone = true;
        for (String path : paths) {
            File file = new File(path);
            // A path counts as gone if delete() succeeds or the file no longer exists, so a
            // missing path still yields true. Any one failure makes the whole result false.
            gone &= file.delete() || !file.exists();
        }
        return gone;
    }

    @Override
    protected void onPostExecute(Boolean gone) {
        callback.onResult(gone);
    }
}
