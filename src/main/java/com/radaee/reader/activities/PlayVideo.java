package com.radaee.reader.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import java.io.File;

import library.bookreader.R;
import library.bookreader.utils.BRLog;

/**
 * Full-screen player for the path or link passed in the "video" extra.
 */
public class PlayVideo extends Activity {

	private VideoView videoView;
	private File file;
	private Uri video;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.play_video);

		// Clearing FORCE_NOT_FULLSCREEN first lets the FLAG_FULLSCREEN set on the next line take
		// effect.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		Intent intent = getIntent();
		String videoName = intent.getStringExtra("video");

		BRLog.d("TAG", "link: " + videoName);

		// If the video destination is URI then play directly, else check if it
		// exists in SD card.
		if (videoName.trim().contains("http")
				|| videoName.trim().contains("www.")) {
			video = Uri.parse(videoName);

		} else {
			// Video file path
			file = new File(videoName);
			video = Uri.fromFile(file);

		}

		// file stays null for links, so only local paths are checked. File.length() is 0 both for
		// a missing file and for an empty one, so either case shows the dialog.
		if (file != null && file.length() == 0) {

			// Local file is missing or empty
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("File not found.")
			        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int id) {
			                dialog.dismiss();
			                PlayVideo.this.finish();;
			            }
			        });

			// Close the player when the dialog is cancelled
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
					PlayVideo.this.finish();

				}
			});

			builder.create().show();

		} else {
			// View
			videoView = (VideoView) findViewById(R.id.VideoView);

			// Create media controller
			MediaController mc = new MediaController(this);
			videoView.setMediaController(mc);

			// Set the video URI
			videoView.setVideoURI(video);
			videoView.requestFocus();

			// Now check the instance state to restore player state
			int position = 0;
			if (savedInstanceState != null) {
				// getInt returns 0 when "pos" was never stored, so playback then starts from the
				// beginning.
				position = savedInstanceState.getInt("pos");
			}

			// Play the video from the saved position
			playVideoFromPos(position);

		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Store current position
		if (videoView != null && videoView.isPlaying()) {
			// The position is saved only while playing, so a paused video restarts at 0 after
			// recreation.
			outState.putInt("pos", videoView.getCurrentPosition());
		}
	}

	// Play video seek point
	public void playVideoFromPos(int pos) {

		// Seek before start so playback begins at the restored offset, in milliseconds.
		videoView.seekTo(pos);
		videoView.start();

	}
}
