package com.mivorio.dev27966.app215859;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the given paths off the main thread and reports the outcome on the main thread. */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface DeleteCallback {
        void onResult(boolean ok);
    }

    private final DeleteCallback callback;

    FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean ok = true;
        for (String path : paths) {
            File file = new File(path);
            if (file.exists() && !file.delete()) {
                ok = false;
            }
        }
        return ok;
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        if (callback != null) {
            callback.onResult(ok);
        }
    }
}
