/*
 * A MediaController that stays on screen once shown and adds a close button to its bar. Both show
 * overloads pass a timeout of 0, which keeps the controller visible until hide is called. The
 * close button is added when setAnchorView attaches the controller; it stops the player given to
 * setMediaPlayer if that player is playing, and then hides the controller.
 */
package library.bookreader.jpegreader;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;

import library.bookreader.R;

public class JpegReaderMediaController extends MediaController {

	 MediaPlayer  _mediaPlayer=null;
	
	public JpegReaderMediaController(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public JpegReaderMediaController(Context context, boolean useFastForward) {
		super(context, useFastForward);
	}

	public JpegReaderMediaController(Context context) {
		super(context);
	}

	
	@Override
	public void show() {
		// A timeout of 0 disables auto-hide, and show(int) ignores the timeout it is given.
		super.show(0);
	}
	@Override
	public void show(int timeout) {
		super.show(0);
	}
	
	//add a close , to the hidden auto menu
	@Override
	public void setAnchorView(View view){
		super.setAnchorView(view);

		ImageView closeButton = new ImageView(getContext());
		closeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
		float padding = getResources().getDimension(R.dimen.default_gap);
		closeButton.setPadding((int)padding, (int)padding, (int)padding, (int)padding);

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
        // Gravity.END places the close button at the end edge of the controller's frame, on top of
        // the standard controls.
        params.gravity = Gravity.END;
		addView(closeButton,params);
		
		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Without a player, the button simply hides the controller. With one, it stops a
				// playing player and hides, or hides a showing controller when the player is
				// paused. A stopped MediaPlayer must be prepared again before it can play.
				if (_mediaPlayer==null) 
					hide(); 
				else{
                    if (_mediaPlayer.isPlaying()){
                        _mediaPlayer.stop();
						hide();
                    }else if (isShowing()){
                        hide();
					}
				}
			}
		});
		
		
	}
	
	
	public void setMediaPlayer(MediaPlayer mp){
		_mediaPlayer = mp;
	}
}
