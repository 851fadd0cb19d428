package com.radaee.reader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import library.bookreader.utils.BRLog;

/**
 * Loads image files from local storage into ImageViews on a background thread, downsampled and kept in a small
 * memory cache. A view that is handed another file before an earlier load ends shows only the file it got last.
 */
public class SDImageLoader {

	private static final String TAG = "SDImageLoader";
	private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2);

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	// the file each view waits for (used on the UI thread only)
	private final Map<ImageView, String> mPending = new WeakHashMap<ImageView, String>();
	private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};
	private final int mMaxSize;

	public SDImageLoader() {
		this(256);
	}

	/**
	 * @param maxSize images are downsampled by powers of two while their longer side stays at least this many pixels
	 */
	public SDImageLoader(int maxSize) {
		mMaxSize = maxSize;
	}

	public void load(final String filePath, final ImageView target) {
		Bitmap cached = mCache.get(filePath);
		if (cached != null) {
			mPending.remove(target);
			target.setImageBitmap(cached);
			return;
		}
		mPending.put(target, filePath);
		target.setImageDrawable(null);
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = decode(filePath, mMaxSize);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (bitmap != null) {
							mCache.put(filePath, bitmap);
						}
						if (filePath.equals(mPending.get(target))) {
							mPending.remove(target);
							target.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	private static Bitmap decode(String filePath, int maxSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);
		int longSide = Math.max(options.outWidth, options.outHeight);
		options.inSampleSize = 1;
		while (longSide / (options.inSampleSize * 2) >= maxSize) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
		if (bitmap == null) {
			BRLog.w(TAG, "cannot decode " + filePath);
		}
		return bitmap;
	}
}
