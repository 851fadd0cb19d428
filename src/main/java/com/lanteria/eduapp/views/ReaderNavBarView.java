/*
 * A reader navigation bar that forwards first, previous, next and last page taps and
 * thumbnail-strip toggles to a Listener. Each constructor inflates the same layout through init. A
 * thumbnail tap flips the local open flag and reports the new value. setOpen lets the host resync
 * that flag when the strip is opened or closed elsewhere, so the next tap toggles the right way.
 */
package com.lanteria.eduapp.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import library.bookreader.R;

public class ReaderNavBarView extends RelativeLayout {

	public interface Listener {
		void onThumbnailsChange(boolean open);
		void goToFirstPage();
		void goToPreviousPage();
		void goToNextPage();
		void goToLastPage();
	}

	/**
	 * Tracks whether the thumbnail strip is shown; only the thumbnail tap and setOpen change it.
	 */
	private boolean open = false;
	
	private Listener listener;
	private ImageButton first_page, next_page, previous_page, last_page = null;

	public ReaderNavBarView(Context context) {
		super(context);
		init(context);
	}

	public ReaderNavBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ReaderNavBarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {

		inflate(context, R.layout.snippet_readernavbar, this);
		
			// When this setting parses as true, the four page buttons are hidden and get no click
			// listeners, but the thumbnail toggle still works.
			boolean hideNavControls = Boolean.parseBoolean(context.getString(R.string.appsetting_hidereadernavcontrols));
			
			first_page = (ImageButton) findViewById(R.id.readernavbar_goto_first_page);
			last_page = (ImageButton) findViewById(R.id.readernavbar_goto_last_page);
			next_page = (ImageButton) findViewById(R.id.readernavbar_next_page_btn);
			previous_page = (ImageButton) findViewById(R.id.readernavbar_previous_page_btn);
			
			if (hideNavControls) {
				first_page.setVisibility(View.GONE);
				last_page.setVisibility(View.GONE);
				next_page.setVisibility(View.GONE);
				previous_page.setVisibility(View.GONE);
			} else {
				
				first_page.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Taps before setListener is called are ignored.
						if (listener != null) listener.goToFirstPage();
					}
				});
				
				next_page.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (listener != null) listener.goToNextPage();
					}
				});
				
				previous_page.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (listener != null) listener.goToPreviousPage();
					}
				});
				
				last_page.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (listener != null) listener.goToLastPage();
					}
				});
			}

		ImageView thumbnail = (ImageView) findViewById(R.id.readernavbar_thumbnail);
		thumbnail.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The flag flips even without a listener, so a host that attaches later should
				// call setOpen to match the strip's real state.
				open = !open;

				if (listener != null) {
					listener.onThumbnailsChange(open);
				}
			}
		});

	}
	
	public void setListener(Listener listener) {
		
		this.listener = listener;
	}

	public void setOpen(boolean bOpen) {
		open = bOpen;
	}
}
