/*
 * Downloads a book's zip from book.getLoc() into the data directory under its zip name, deleting
 * any earlier copy first. Progress is forwarded to the callback on the UI thread. HttpUtils polls
 * the task's cancel state through the progress callback. onDownloadComplete runs only when the
 * download reports success. A failure produces no callback, and a cancelled task skips
 * onPostExecute.
 */
package com.lanteria.eduapp.tasks;

import android.os.AsyncTask;

import com.lanteria.eduapp.LanteriaApp;

import java.io.File;

import library.bookreader.api.model.Product;
import library.bookreader.utils.HttpUtils;

public class DownloadBookTask extends AsyncTask<Void, Integer, Boolean> {
    private final Callback callback;
    private final Product book;

    public DownloadBookTask(Callback callback, Product book) {
        this.callback = callback;
        this.book = book;
    }

    public interface Callback {

        public void onProgressChanged(int contentLength, int downloadedBytes);

        public void onDownloadComplete(Product book);

    }

    @Override
    protected Boolean doInBackground(Void... params) {
        File zip_file = new File(LanteriaApp.getDataDirectory(), book.getZipName());
        // The old file is removed so the new download starts from an empty file. The result of
        // delete is not checked.
        if (zip_file.exists())
            zip_file.delete();

        boolean bIsDownloadOk = HttpUtils.downloadFile(book.getLoc(), zip_file, new HttpUtils.ProgressCallback() {

            @Override
            public void onProgressChanged(int contentLength, int downloadedBytes) {
                // The two values arrive in onProgressUpdate as progress[0] (content length) and
                // progress[1] (bytes downloaded so far).
                publishProgress(contentLength, downloadedBytes);
            }

            @Override
            public boolean isCancelled() {
                return DownloadBookTask.this.isCancelled();
            }

        });
        return bIsDownloadOk;
    }

    protected void onProgressUpdate(Integer... progress) {
        callback.onProgressChanged(progress[0], progress[1]);
    }

    @Override
    protected void onPostExecute(Boolean bIsDownloadOk) {
        if (bIsDownloadOk == true) {
            callback.onDownloadComplete(book);
        }
    }
}
