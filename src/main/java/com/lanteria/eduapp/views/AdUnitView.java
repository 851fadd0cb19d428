/*
 * Shows a rotating banner ad in a WebView that sets its height from a fixed aspect ratio and turns
 * a full tap into a click. setupAdUnit fetches ad metadata off the UI thread and, on success,
 * posts a ChangeAd runnable to the given Handler. Each run loads the next banner file found on
 * disk under getBannersDirectory(), swaps the click listener to open that banner's link, and
 * reposts itself until the activity is finishing. Touch handling and the rotation share one
 * listener slot: run() calls setOnClickListener, which also stores the listener that onTouchEvent
 * fires.
 */
package com.lanteria.eduapp.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanteria.eduapp.LanteriaApp;
import com.lanteria.eduapp.activities.BookShelfActivity;
import com.lanteria.eduapp.api.API;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import library.bookreader.R;
import library.bookreader.api.model.AdUnitMeta;
import library.bookreader.utils.BRLog;

@SuppressLint("SetJavaScriptEnabled")
public class AdUnitView extends WebView {
	private static final String TAG = AdUnitView.class.getCanonicalName();
	
	Context context;
    // size of banner
	private float adWidth = 700.0f;
    private float adHeight = 130.0f;
    
    
	public AdUnitView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
		final boolean adunitfollowlinks  = context.getString(R.string.appsetting_adunitfollowlinks).equals("true");
		// Returning true from shouldOverrideUrlLoading stops the WebView from loading the URL, so
		// banner links are followed only when the appsetting_adunitfollowlinks string is exactly
		// "true".
		setWebViewClient(new WebViewClient() {
			@Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return !adunitfollowlinks;
			}
		});
	}

	public AdUnitView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AdUnitView(Context context) {
		this(context, null);
	}

	private void init(Context context, AttributeSet attrs) {
		getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		getSettings().setUseWideViewPort(false);
		getSettings().setLoadWithOverviewMode(false);
		getSettings().setJavaScriptEnabled(true);
		
		if (attrs != null) {
			// Attributes are read as integers and stored as floats; a missing one keeps its
			// 700x130 default.
			final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AdUnitView);
			this.adWidth = a.getInt(R.styleable.AdUnitView_adWidth, (int)this.adWidth);
			this.adHeight = a.getInt(R.styleable.AdUnitView_adHeight, (int)this.adHeight);
			a.recycle();
		}
	}
    
    public static File getBannersDirectory() {
		File adBannersFolder = new File(LanteriaApp.getDataDirectory(), "adBanners");
                
                BookShelfActivity bi = new BookShelfActivity();
                
                BRLog.d("banners folder now is: ", bi.getinitialCategory() + "adBanners");
		return adBannersFolder;
	}
    
	@Override
	public void setOnClickListener(View.OnClickListener l) {
		super.setOnClickListener(l);
		// Kept so onTouchEvent can fire it itself, since that method never passes events on to
		// WebView.
		clickListener = l;
	}
	
	private boolean down;
	private View.OnClickListener clickListener;
	
	/**
	 * Consumes every event: a click fires on UP only after a DOWN was seen, and super is never
	 * called, so the web content itself receives no touches.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
			down = true;
		} else if ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
			if (down && clickListener != null) {
				clickListener.onClick(this);
			}
			down = false;
		}
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// ...scale height keeping aspect ratio
		int h = (int) (getMeasuredWidth() / adWidth * adHeight);
		setMeasuredDimension(getMeasuredWidth(), h);
	}
	
	/**
	 * The network fetch runs in doInBackground and the result is handled in onPostExecute on the
	 * UI thread; a null result is only logged and no rotation starts.
	 */
	public static void setupAdUnit(final Activity activity, final Handler handler, final AdUnitView adUnit) {
		new AsyncTask<Void, Void, AdUnitMeta>() {
			@Override
			protected AdUnitMeta doInBackground(Void... arg0) {
				return API.getAdUnitData(activity.getString(R.string.appsetting_adunitbaseurl) + activity.getString(R.string.appsetting_adunitmetadatafilename));
			}
			
			@Override
			protected void onPostExecute(AdUnitMeta result) {
				if (result != null) {
					// An uptime of 0 is already past, so the first banner runs at the handler's
					// next loop turn; the class name is used as the message token.
					handler.postAtTime(new ChangeAd(activity, handler, adUnit, result), AdUnitView.class.getCanonicalName(), 0);
				} else {
					BRLog.d(TAG, "failed to get ad unit data");
				}
			}
		}.execute();
	}
	
	public static class ChangeAd implements Runnable {
		private final Activity activity;
		private final Handler handler;
		private final AdUnitView adUnit;
		private final AdUnitMeta adUnitMeta;
		
		private int _lastIndex = 0;
		
		private List<String> bannerAry = new ArrayList<String>();
		
		public ChangeAd(Activity activity, Handler handler, AdUnitView adUnit, final AdUnitMeta adUnitMeta) {
			this.activity = activity;
			this.handler = handler;
			this.adUnit = adUnit;
			this.adUnitMeta = adUnitMeta;
			// find all available banner IDs
			for (String k : adUnitMeta.ads.keySet()) {
				if (k.toLowerCase().startsWith("banner_bottom_strip")) {
					bannerAry.add(k);
				}
			}
			
			// Seconds between banners, read from a string resource; a non-numeric value throws
			// NumberFormatException here, and 0 keeps showing the same banner.
			_interval = Integer.parseInt(activity.getString(R.string.appsetting_adunit_interval_s));
		}
		
		int _interval = 0;
		
		@Override
		public void run() {
			// Tries each banner at most once per run, starting at _lastIndex, and stops at the
			// first whose landscape file exists. Example with 3 banners, _lastIndex 0 and file 0
			// missing: the index becomes 1, file 1 exists, _lastIndex advances to 2 and banner 1
			// is shown.
			for (int i = 0; i < bannerAry.size(); i++) {
				final String k = bannerAry.get(_lastIndex);
				File banner = new File(getBannersDirectory(), adUnitMeta.ads.get(k).landscape);
				if (banner.exists()) {						
					if (0 != _interval) { 
						_lastIndex++;    
					}
					if (_lastIndex >= bannerAry.size()) {
						_lastIndex = 0;
					}
					
					String url = Uri.fromFile(banner).toString();
					BRLog.d(TAG, "loading ad: " + url);
					adUnit.loadUrl(url);
					// The listener captures this banner's key k, so a tap opens the URL of the
					// banner now on screen.
					adUnit.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(adUnitMeta.ads.get(k).url));
							activity.startActivity(browserIntent);
						}
					});
					break;
				}
				_lastIndex = (_lastIndex + 1) % bannerAry.size();
			}
				
			// Reposting stops once the activity is finishing; with an interval of 0 it still
			// rechecks every 100 seconds.
			if (!activity.isFinishing()) {
				if (0 == _interval) {
					this.handler.postDelayed(this, 100000);
				} else {
					this.handler.postDelayed(this, _interval * 1000);
				}
			}
		}
	}
}
