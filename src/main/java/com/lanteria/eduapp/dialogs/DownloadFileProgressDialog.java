package com.lanteria.eduapp.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import library.bookreader.R;

/**
 * Progress of a download, titled with the name of what is downloaded, with a Cancel button.
 */
public class DownloadFileProgressDialog extends Dialog {

	public interface Listener {
		void onDownloadCancelled();
	}

	private final ProgressBar progressBar;
	private final TextView progressLabel;

	public DownloadFileProgressDialog(Context context, final Listener listener, String fileName) {
		super(context);
		setTitle(fileName);
		setContentView(R.layout.dialog_download_progress);
		progressBar = (ProgressBar) findViewById(R.id.download_progress_bar);
		progressLabel = (TextView) findViewById(R.id.download_progress_label);
		Button cancel = (Button) findViewById(R.id.download_progress_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onDownloadCancelled();
			}
		});
		// the back key cancels the download too
		setCanceledOnTouchOutside(false);
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				listener.onDownloadCancelled();
			}
		});
	}

	/**
	 * @param total length of the download in bytes (unknown when <= 0)
	 * @param downloaded bytes downloaded so far
	 */
	public void setProgress(int total, int downloaded) {
		if (total <= 0) {
			progressBar.setIndeterminate(true);
			progressLabel.setText(getContext().getString(R.string.dialogs_download_kb, downloaded / 1024));
		} else {
			progressBar.setIndeterminate(false);
			progressBar.setMax(total);
			progressBar.setProgress(downloaded);
			progressLabel.setText(getContext().getString(R.string.dialogs_download_kb_of, downloaded / 1024, total / 1024));
		}
	}
}
