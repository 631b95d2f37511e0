/*
 * Results reach the callback through onPostExecute; with no paths the result is true.
 */
package com.obvavik.maherzain;

import android.os.AsyncTask;

import java.io.File;

// Deletes the given files in the background, then tells the callback whether all went.
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteFileCallback {
        void onComplete(boolean success);
    }

    private final DeleteFileCallback callback;

    public DeleteFileTask(DeleteFileCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // The non-short-circuit &= still tries every file after a failure: for paths a, b and
            // c where b fails, the result is false, yet a and c are removed.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onComplete(success);
    }
}
