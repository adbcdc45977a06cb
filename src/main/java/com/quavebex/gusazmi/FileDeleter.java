package com.quavebex.gusazmi;

import android.os.AsyncTask;

// SKELETON: to be written (issue 5)
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback { void onResult(boolean deleted); }
    FileDeleter(DeleteCallback callback) { }
    @Override protected Boolean doInBackground(String... paths) { throw new UnsupportedOperationException(); }
}
