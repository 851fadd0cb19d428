/*
 * A horizontal strip of page thumbnails for the reader. setFiles inflates one cell per image file,
 * loads each image through SDImageLoader, labels the cell, and makes a tap report that cell's page
 * index to the Listener. goToPage then highlights the current page, or the current pair in
 * two-page mode, and scrolls to it. goToPage depends on the list that setFiles fills, so before
 * setFiles it does nothing.
 */
package com.lanteria.eduapp.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.radaee.reader.SDImageLoader;

import java.util.ArrayList;

import library.bookreader.R;

public class ReaderThumbnailsView extends HorizontalScrollView {

	public interface Listener {
		void onPageChanged(int pageNumber);
	}

	private final SDImageLoader mImageLoader = new SDImageLoader();

	private Listener listener;

	private LinearLayout tblRow;

	public ReaderThumbnailsView(Context context) {
		super(context);
		init(context);
	}

	public ReaderThumbnailsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ReaderThumbnailsView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {

		setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		setBackgroundColor(Color.WHITE);

		tblRow = new LinearLayout(context);
		addView(tblRow);

		setBackgroundResource(R.drawable.thumbview_bg);
			
	}

	/**
	 * Holds each cell's ImageView in page order; the list index is the page index that goToPage
	 * uses.
	 */
	private ArrayList<View> all_thumb_imgslist = new ArrayList<View>();

	private boolean landscape=true;
	public void goToPage(int page, boolean twopages) {
		
		// Pages past the end are ignored: with 10 thumbnails, page 10 leaves the highlight and
		// scroll unchanged.
		if (all_thumb_imgslist.size() > 0 && 
			page <= all_thumb_imgslist.size() -1) {
			
			for (View v: all_thumb_imgslist) {
				v.setBackgroundResource(R.drawable.thumslider_border_off);
			}
			
			View selected = all_thumb_imgslist.get(page);
			selected.setBackgroundResource(R.drawable.thumslider_border);
			
			// the last page has no right-hand neighbour to highlight
			if(twopages && page + 1 < all_thumb_imgslist.size()) {
				View next = all_thumb_imgslist.get(page + 1);
				next.setBackgroundResource(R.drawable.thumslider_border);
			}

			// Assumes equal-width thumbnails; with 120 px cells, page 3 scrolls to x = 360.
			this.scrollTo(selected.getWidth() * page, 0);
		}
			
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public void setFiles(String[] files) {
		
			all_thumb_imgslist.clear();
		
			for (int index = 0; index < files.length; index++) {

					View thumbs = LayoutInflater.from(getContext()).inflate(R.layout.thumb_cell, null);
					tblRow.addView(thumbs,index);
					
					ImageView imageView = (ImageView) thumbs.findViewById(R.id.thumb_img);
					all_thumb_imgslist.add(imageView);
					// The index stored as the tag lets the click handler recover the page number
					// from the tapped view.
					imageView.setTag(index);
					LinearLayout.LayoutParams laypara = (LinearLayout.LayoutParams) imageView.getLayoutParams();
					
					// Margins group cells into spreads. The cover gets a 5 px right gap, odd
					// indices a 10 px left gap, and even indices a 10 px right gap, so cells 1 and
					// 2, 3 and 4, and so on sit against each other.
					if(index==0)
					{
						laypara.setMargins(0, 0, 5, 0);
						imageView.setLayoutParams(laypara);	
					}
					if(index%2!=0)
					{
						laypara.setMargins(10, 0, 0, 0);
						imageView.setLayoutParams(laypara);
					}
					if(index!=0&&index%2==0)
					{
						laypara.setMargins(0, 0, 10, 0);
						imageView.setLayoutParams(laypara);
					}
					mImageLoader.load(files[index], imageView);
					
					TextView page_count = ((TextView) thumbs.findViewById(R.id.thumb_page));
					
					// Index 0 is labelled as the cover; every other cell shows index + 1, so the
					// second image reads "2".
					if (index == 0) {
						page_count.setText(getContext().getString(R.string.cover));	
					} else {
						page_count.setText("" + (index + 1));	
					}
					
					imageView.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							int no = 0;
							// The page number comes from parsing the tag's string form, which is
							// the index set in setFiles.
							if(!v.getTag().equals("0"))
								no = Integer.parseInt(v.getTag().toString().trim());
							
							if (listener != null) {
								listener.onPageChanged(no);
							}
						}
					});

			}	
	}

}
