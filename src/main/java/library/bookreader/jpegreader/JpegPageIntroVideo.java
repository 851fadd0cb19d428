/*
 * Inflates a layout holding a VideoView, plays a video file from a path, and tells a Listener when
 * playback completes. setListener must be called before a video reaches its end, because the
 * completion callback calls the listener without a null check.
 */
package library.bookreader.jpegreader;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import java.io.File;

import library.bookreader.R;

public class JpegPageIntroVideo extends RelativeLayout {
	private Listener listener;
	VideoView _vv;
	
	public JpegPageIntroVideo(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	public JpegPageIntroVideo(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	public JpegPageIntroVideo(Context context) {
		super(context);
		init(context);
	}
	private void init(Context context) {
		inflate(context, R.layout.view_jpg_page_intro_video, this);

		_vv =(VideoView)findViewById(R.id.vv);
		_vv.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {			
			@Override
			public void onCompletion(MediaPlayer mp) {
				listener.finishPlaying();
			}
		});
	}

	public void setVideoPath(String strVP) {
		if (strVP!=null)
		{
			File file = new File(strVP);
			// A null path, or a path to a missing file, leaves the current video untouched.
			if (!file.exists())
				return;
			if (_vv.isPlaying()) _vv.stopPlayback();
			_vv.setVideoPath(strVP);
			_vv.start();
		}
		
	}
	
	public boolean isPlaying(){
		return _vv.isPlaying();
	}
	
	public void setListener(Listener listener) {
		this.listener = listener;		
	}
	
	public void stop(){
		if (_vv.isPlaying()) _vv.stopPlayback();
	}
	
	public void stopAndHide() {
		// This acts only while the view is visible. No method of this class sets it back to
		// VISIBLE, so later calls do nothing.
		if (_vv.getVisibility()==VISIBLE){
			if (_vv.isPlaying()) _vv.stopPlayback();
			_vv.setVisibility(GONE);
		}
	}
	
	public interface Listener{
		public void finishPlaying();
	}
}
