/*
 * Records microphone audio to a 3GP/AMR-NB file in the app's private files folder and returns its
 * absolute path. One button toggles recording. With no recorder, it asks for RECORD_AUDIO on API
 * 23+ when that permission is missing, and otherwise starts recording. With a recorder, it stops
 * and finishes. The recorder field doubles as the "recording" flag, so both stopping and a failed
 * start set it back to null.
 */
package com.radaee.reader.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import library.bookreader.R;
import library.bookreader.utils.BRLog;

/**
 * Records a voice note into the app's files folder. Record starts, Stop ends and returns "audio_file_path".
 */
public class RecorderActivity extends Activity {

	private static final String TAG = "RecorderActivity";
	private MediaRecorder recorder;
	private File file;
	private Button button;
	private TextView status;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recorder);
		status = (TextView) findViewById(R.id.recorder_status);
		button = (Button) findViewById(R.id.recorder_button);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A non-null recorder means a recording is running, so this tap stops it.
				if (recorder != null) {
					stopRecording();
				} else if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
					// The request code is not checked in the result callback; a grant there starts
					// recording directly.
					requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, 1);
				} else {
					startRecording();
				}
			}
		});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// grantResults is empty when the request is interrupted. A denial does nothing, and the
		// button keeps its text.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			startRecording();
		}
	}

	private void startRecording() {
		// The "annot" extra (0 when absent) and the time in milliseconds make the file name, for
		// example audio_2_<millis>.3gp.
		file = new File(getFilesDir(), "audio_" + getIntent().getIntExtra("annot", 0) + "_" + System.currentTimeMillis() + ".3gp");
		recorder = new MediaRecorder();
		// MediaRecorder needs this order (source, format, encoder, output file, then prepare); a
		// different order throws IllegalStateException.
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		recorder.setOutputFile(file.getAbsolutePath());
		try {
			recorder.prepare();
			recorder.start();
			status.setText("Recording...");
			button.setText("Stop");
		} catch (IOException e) {
			BRLog.e(TAG, "cannot record to " + file, e);
			Toast.makeText(this, "Cannot record audio", Toast.LENGTH_SHORT).show();
			recorder.release();
			recorder = null;
		}
	}

	private void stopRecording() {
		// stop must come before release.
		recorder.stop();
		recorder.release();
		recorder = null;
		Intent data = new Intent();
		data.putExtra("audio_file_path", file.getAbsolutePath());
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	protected void onDestroy() {
		// Leaving without Stop frees the microphone, but sets no result and leaves the partial
		// file on disk.
		if (recorder != null) {
			recorder.release();
		}
		super.onDestroy();
	}
}
