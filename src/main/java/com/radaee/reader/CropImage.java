package com.radaee.reader;

import android.app.Activity;

/**
 * Host of a crop view: whether it is saving, whether the user still has to pick a crop box, and the picked box.
 */
public class CropImage extends Activity {

	/**
	 * State only: the class has no behaviour of its own.
	 */
	public boolean mSaving;
	public boolean mWaitingToPick;
	public HighlightView mCrop;
}
