/*
 * Deletes each given path on the AsyncTask worker and passes one success flag to the listener on
 * the main thread.
 */
package com.Tortera.malay;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether all of them are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteResultListener {
        void onResult(boolean success);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A path that fails to delete but no longer exists, such as one already gone, still
            // counts as success; only a file that remains flips the result, and every path is
            // tried even after a failure.
            if (!file.delete() && file.exists()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // With a null listener the result is discarded.
        if (listener != null) {
            listener.onResult(success);
        }
    }
}
