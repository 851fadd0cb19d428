/*
 * Plays the path or URL given in the "videoPath" intent extra in a full VideoView with a
 * MediaController anchored to it, starting at once. Without that extra the video view is left
 * empty. The completion listener takes no action, so nothing happens when playback ends.
 */
package library.bookreader.jpegreader;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.lanteria.eduapp.activities.BaseActivity;

import library.bookreader.R;

public class JpgVideoPlayerActivity extends BaseActivity {

	public static final String EXTRA_VIDEO_PATH = "videoPath";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_player_activity);
		VideoView vv = (VideoView)findViewById(R.id.vv);
		String strVPath = getIntent().getStringExtra(EXTRA_VIDEO_PATH);
		if(strVPath != null){
			vv.setVideoPath(strVPath);
			MediaController mediaController = new MediaController(this);
			mediaController.setAnchorView(vv);
			vv.setMediaController(mediaController);
			vv.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {                                     
                @Override
                public void onCompletion(MediaPlayer mp) {                                          
                }
            });
			vv.start();
		}
	}
	
	
}
