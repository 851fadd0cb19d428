/*
 * Opens the given audio file or content URI in a MediaPlayer and starts playback at once; the
 * button switches between play and pause. Two other buttons end the activity with RESULT_OK: one
 * returns the annotation number and path to keep, the other asks for removal. The player is
 * created in onCreate and released in onDestroy.
 */
package com.radaee.reader.activities;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import library.bookreader.R;
import library.bookreader.utils.BRLog;

/**
 * Plays the audio of an audio annotation ("audioFileName": a file path or a content:// URI).
 * Keep returns "annot" (the "annot" extra) and "path"; Remove returns remove=true.
 */
public class AudioPlayer extends Activity {

	private static final String TAG = "AudioPlayer";
	private MediaPlayer player;
	private String audioFileName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_audio_player);
		// This extra must be present, because it is parsed and tested below.
		audioFileName = getIntent().getStringExtra("audioFileName");
		final int annot = getIntent().getIntExtra("annot", 0);
		((TextView) findViewById(R.id.audio_player_name)).setText(Uri.parse(audioFileName).getLastPathSegment());

		final Button play = (Button) findViewById(R.id.audio_player_play);
		try {
			player = new MediaPlayer();
			// A content: URI needs the context-and-URI data source; any other value is taken as a
			// file path.
			if (audioFileName.startsWith("content:")) {
				player.setDataSource(this, Uri.parse(audioFileName));
			} else {
				player.setDataSource(audioFileName);
			}
			// Prepares synchronously, so the UI thread waits until the source is ready.
			player.prepare();
			player.start();
			play.setText("Pause");
		} catch (Exception e) {
			BRLog.e(TAG, "cannot play " + audioFileName, e);
			Toast.makeText(this, "Cannot play this audio file", Toast.LENGTH_SHORT).show();
			// After a failure the player is unprepared, so the button is disabled to keep play and
			// pause from reaching it; Keep and Remove still work.
			play.setEnabled(false);
		}
		// Resets the label when playback ends; a later tap starts again from the beginning.
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				play.setText("Play");
			}
		});
		play.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (player.isPlaying()) {
					player.pause();
					play.setText("Play");
				} else {
					player.start();
					play.setText("Pause");
				}
			}
		});

		findViewById(R.id.audio_player_keep).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				// annot is 0 when the intent carried no such extra.
				data.putExtra("annot", annot);
				data.putExtra("path", audioFileName);
				setResult(RESULT_OK, data);
				finish();
			}
		});
		findViewById(R.id.audio_player_remove).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				data.putExtra("remove", true);
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Frees the player's native resources whether or not it ever played.
		player.release();
		super.onDestroy();
	}
}
