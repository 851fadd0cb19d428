/*
 * Downloads any URL into a given file, with the same flow as the book download. The existing file
 * is deleted first, and byte progress is published to the callback on the UI thread. HttpUtils
 * checks the task's cancel state, and onDownloadComplete receives the target file only when the
 * download reports success.
 */
package com.lanteria.eduapp.tasks;

import android.os.AsyncTask;

import java.io.File;

import library.bookreader.utils.HttpUtils;

public class DownloadFileTask extends AsyncTask<Void, Integer, Boolean> 
{
    private final Callback callback;
    private final File file;
    private final String downloadUrl;

    public DownloadFileTask(Callback callback, File file, String strDownloadUrl) 
	{
        this.callback 	  = callback;
        this.file 	  	  = file;
        this.downloadUrl  = strDownloadUrl;
    }

    public interface Callback 
	{
        public void onProgressChanged(int contentLength, int downloadedBytes);
        public void onDownloadComplete(File file);
    }

    @Override
    protected Boolean doInBackground(Void... params) 
	{
        // Deleting first means the file never holds stale content from a previous download when
        // the new one begins.
        File downloadFile = file;
        if (downloadFile.exists())
        	downloadFile.delete();
        
        boolean bIsDownloadOk = HttpUtils.downloadFile(downloadUrl, downloadFile, new HttpUtils.ProgressCallback() {

            @Override
            public void onProgressChanged(int contentLength, int downloadedBytes) {
                publishProgress(contentLength, downloadedBytes);
            }

            @Override
            public boolean isCancelled() 
            {
              return DownloadFileTask.this.isCancelled();
            }

        });
        return bIsDownloadOk;

    }

    /**
     * This runs on the UI thread, so the callback may update views directly. progress[0] is the
     * content length and progress[1] is the number of bytes downloaded.
     */
    protected void onProgressUpdate(Integer... progress) {
        callback.onProgressChanged(progress[0], progress[1]);
    }

    @Override
    protected void onPostExecute(Boolean bIsDownloadOk) 
	{
		// A failed download gives the callback no notice at all. Cancellation skips this method
		// entirely.
		if (bIsDownloadOk==true)
			callback.onDownloadComplete(file);
    }
}
