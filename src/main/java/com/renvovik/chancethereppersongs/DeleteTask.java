package com.renvovik.chancethereppersongs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread, then tells the callback on the main thread whether it
 * succeeded.
 */
public class DeleteTask extends AsyncTask<String, Void, Boolean> {

    private final DeleteCallback callback;

    public DeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. File.delete returns false rather than throwing when the
        // file is missing or cannot be removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean succeeded) {
        // Runs on the main thread.
        callback.onResult(succeeded);
    }
}
