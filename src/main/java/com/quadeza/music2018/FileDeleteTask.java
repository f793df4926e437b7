/*
 * Only the first path given to execute is deleted. File.delete returns false for a missing file or
 * a non-empty directory, and that false reaches DeleteCompleteListener, which then reports an
 * error.
 */
package com.quadeza.music2018;

import android.os.AsyncTask;

import java.io.File;

// Deletes a file off the main thread, then hands the outcome to its listener on the main thread.
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    private final DeleteCompleteListener listener;

    public FileDeleteTask(DeleteCompleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        listener.onDeleteComplete(deleted);
    }
}
