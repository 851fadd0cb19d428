/*
 * An activity, despite its name, that plays a local video file from the "path" extra with standard
 * media controls. Both buttons finish with RESULT_OK, so the caller tells them apart only by the
 * "saved" extra.
 */
package com.radaee.reader.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import java.io.File;

import library.bookreader.R;

/**
 * Plays the video of a video annotation ("path"). Save returns saved=true with "annot" (the "annot_no" extra)
 * and "path"; Remove returns saved=false.
 */
public class PlayVideoInsideDialog extends Activity {

	private String path;
	private int annot_no;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_play_video_inside);
		path = getIntent().getStringExtra("path");
		annot_no = getIntent().getIntExtra("annot_no", 0);

		VideoView videoView = (VideoView) findViewById(R.id.video_inside_view);
		videoView.setMediaController(new MediaController(this));
		// The "path" extra must be present, since new File(null) throws NullPointerException.
		videoView.setVideoURI(Uri.fromFile(new File(path)));
		videoView.start();

		findViewById(R.id.video_inside_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				// "annot" carries annot_no, which is 0 when the extra was absent.
				data.putExtra("saved", true);
				data.putExtra("annot", annot_no);
				data.putExtra("path", path);
				setResult(RESULT_OK, data);
				finish();
			}
		});
		findViewById(R.id.video_inside_remove).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				// Only saved=false is returned, so the caller must remember which annotation to
				// remove.
				data.putExtra("saved", false);
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}
}
