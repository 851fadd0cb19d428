/*
 * A reader toolbar that shows a page-number label and forwards each button tap to a Listener. The
 * Listener covers going back, text mode, bookmarking, search, table of contents, annotations,
 * help, saved products and the video list. init inflates the layout, sets the label font, shows
 * the first page and wires the buttons. It then applies boolean string resources that hide or
 * reveal buttons and labels. The reader calls onPageChanged to rebuild the label as a single page
 * or a two-page range, depending on reader type and layout.
 */
package com.lanteria.eduapp.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import library.bookreader.R;
import library.bookreader.utils.BRLog;

public class ReaderToolBarView extends RelativeLayout {
	private static final String TAG = null;

	public interface Listener {
		void back();
		void switchToTextMode();
		void bookmark();
		void showSearch(View button);
		void showTableOfContents(View button);
		void addAnnotation();
		void help();
		void ShowProductList();
		void ShowVideoList();
	}
	
	private Listener listener;
	
	private TextView pageNo;
	/**
	 * The prefix is built once in init from strings_page_text plus ": ", and every label written
	 * by onPageChanged starts with it.
	 */
	private String _PageGText = "";

	public ReaderToolBarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public ReaderToolBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ReaderToolBarView(Context context) {
		super(context);
		init(context);
	}

	protected void init(Context context) {
		
		inflate(context, R.layout.view_readertoolbar, this);
		
		pageNo = (TextView) findViewById(R.id.page_no);
		_PageGText = context.getString(R.string.strings_page_text) + ": ";
		
		ImageView back = (ImageView) findViewById(R.id.readertoolbar_back);
		
		LinearLayout bookmark = (LinearLayout) findViewById(R.id.readertoolbar_bookmark);
		LinearLayout tableOfContent = (LinearLayout) findViewById(R.id.readertoolbar_tablecontents);
		LinearLayout textMode = (LinearLayout) findViewById(R.id.readertoolbar_textmode);
		LinearLayout search = (LinearLayout) findViewById(R.id.readertoolbar_search);
		LinearLayout annotation = (LinearLayout) findViewById(R.id.readertoolbar_annotation);
		LinearLayout help = (LinearLayout) findViewById(R.id.readertoolbar_help);
		LinearLayout SavedProductbtn = (LinearLayout) findViewById(R.id.readertoolbar_showsavedproducts);
		LinearLayout btn_videoList=(LinearLayout) findViewById(R.id.readertoolbar_videolist);
		
		TextView bookmarkLabel = (TextView) findViewById(R.id.readertoolbar_bookmark_label);
		TextView tableOfContentsLabel = (TextView) findViewById(R.id.readertoolbar_tablecontents_label);
		TextView textModeLabel = (TextView) findViewById(R.id.readertoolbar_textmode_label);
		TextView searchLabel = (TextView) findViewById(R.id.readertoolbar_search_label);
		TextView annotationLabel = (TextView) findViewById(R.id.readertoolbar_annotation_label);
		TextView helpLabel = (TextView) findViewById(R.id.readertoolbar_help_label);
		TextView savedProductsLabel = (TextView) findViewById(R.id.readertoolbar_showsavedproducts_label);
		TextView videoListLabel = (TextView) findViewById(R.id.readertoolbar_videolist_label);
	
		// Loads the label font from the app assets, so that file must exist under fonts/.
		final Typeface tf = Typeface.createFromAsset(context.getAssets(),"fonts/helvetica_normal.ttf");
		pageNo.setTypeface(tf);
		
		// This must stay after pageNo and the prefix are set; it makes the label show the prefix
		// followed by 1 before the reader reports any page.
		onPageChanged(0, false, false,false,0);
		
		// Each handler reads the listener at tap time, so setListener may be called after
		// construction, and taps before then do nothing.
		back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.back();
				}
			}
		});

		textMode.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.switchToTextMode();
				}
			}
		});

		bookmark.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.bookmark();
				}
			}
		});

		search.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.showSearch(v);
				}
			}
		});

		tableOfContent.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.showTableOfContents(v);
				}
			}
		});
		
		annotation.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.addAnnotation();
				}
			}
		});
		
		help.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.help();
				}
			}
		});
		
		SavedProductbtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.ShowProductList();
				}
			}
		});
		
		btn_videoList.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.ShowVideoList();
				}
			}
		});
 		
		// settings based on app settings
		boolean showBack = (Boolean.parseBoolean(context.getString(R.string.appsetting_homeontoolbar)));
		// Each flag is true only when its resource reads "true" in any letter case.
		boolean showHelp = (Boolean.parseBoolean(context.getString(R.string.appsetting_helpontoolbar)));
		boolean showLabels = (Boolean.parseBoolean(context.getString(R.string.appsetting_labelsontoolbar)));
		boolean allowAnnotations = (Boolean.parseBoolean(context.getString(R.string.appsetting_allowannotations)));
		boolean hasTextMode = (Boolean.parseBoolean(context.getString(R.string.appsetting_hastextmode)));
		boolean showPageNumber = (Boolean.parseBoolean(context.getString(R.string.appsetting_pagenumberontoolbar)));
		boolean ShowSavedProductListFlag = (Boolean.parseBoolean(context.getString(R.string.appsetting_showsavedproductsOnReaderToolbar)));
		boolean ShowVideoList = (Boolean.parseBoolean(context.getString(R.string.appsetting_showvideolistOnReaderToolbar)));
		
		if (!showBack) {
			
			back.setVisibility(View.GONE);
		}
		
		// Help is only ever made visible here, so when the flag is false it keeps the visibility
		// declared in the layout; the labels below work the same way.
		if (showHelp) {
			help.setVisibility(View.VISIBLE);
		}
		
		if (showLabels) {
			bookmarkLabel.setVisibility(View.VISIBLE);
			tableOfContentsLabel.setVisibility(View.VISIBLE);
			textModeLabel.setVisibility(View.VISIBLE);
			searchLabel.setVisibility(View.VISIBLE);
			annotationLabel.setVisibility(View.VISIBLE);
			helpLabel.setVisibility(View.VISIBLE);
			savedProductsLabel.setVisibility(View.VISIBLE);
			videoListLabel.setVisibility(View.VISIBLE);
		}
		
		// The remaining flags only hide their views, so a true value keeps the layout's own
		// visibility.
		if(!showPageNumber) {
			pageNo.setVisibility(View.GONE);
		}
		
		if (!allowAnnotations) {
			annotation.setVisibility(View.GONE);
		}
		
		if (!hasTextMode) {
			textMode.setVisibility(View.GONE);
		}
		
		if(!ShowSavedProductListFlag) {
			SavedProductbtn.setVisibility(View.GONE);
		}
		
		if(!ShowVideoList) {
			btn_videoList.setVisibility(View.GONE);
		}
		
	}
	
	/**
	 * page is zero-based and is shown as page + 1. pageCount only detects the last page in
	 * two-page mode, and PDFREADER chooses between the two rule sets below.
	 */
	public void onPageChanged(int page, boolean twoPage,boolean PDFREADER,boolean singlePageInLandscape,int pageCount) {
		 BRLog.d("abcpdf", Integer.toString(pageCount));
		
		// The first page is always shown alone, whatever the mode.
		if(page ==0)
			pageNo.setText(_PageGText + (page+1) );
		else{
		// PDF reader: two-page mode shows a range, such as 5 - 6 for page 4, unless page + 1
		// equals pageCount; for example, page 9 of 10 shows 10 alone. Single-page mode always
		// shows page + 1.
		if(PDFREADER){
			BRLog.d("PDFREADER page count", String.valueOf(pageCount));
			BRLog.d("PDFREADER current page +1", String.valueOf(page+1));			      
	        if (twoPage) {
	        	pageNo.setText(_PageGText + (page+1) );
        		BRLog.d("PDFREADER we now have page +1", String.valueOf(page+1));
					if(page+1==1)
						pageNo.setText(_PageGText + (page+1) );
						else{
							BRLog.d("PDFREADERpage - not page 1 --- count", String.valueOf(pageCount));
				        	BRLog.d("PDFREADER not page 1  current page +1", String.valueOf(page+1));
														
							if( page+1 == pageCount) {												
								pageNo.setText(_PageGText + (page+1));
							}
					        else {
							pageNo.setText(_PageGText + (page+1) + " - " + (page+2));
					        }
						}						
	        } 
	        else{
				if(page==0)
				pageNo.setText(_PageGText + (page+1) );
				else
	        	pageNo.setText(_PageGText + (page+1) );
	        }
		}
		
		else if(!PDFREADER){
			 BRLog.d("page count", String.valueOf(pageCount));
	        BRLog.d("current page +1", String.valueOf(page+1));
	        // Non-PDF reader: two-page mode first writes the range, then falls back to a single
	        // number on the last page or when singlePageInLandscape is set; the latter applies
	        // even mid-book.
	        if (twoPage) {
				pageNo.setText(_PageGText + (page+1) + " - " + (page+2));
				if( page+1 == pageCount) {
					pageNo.setText(_PageGText + (page+1));
				}
				
				if(singlePageInLandscape){
					 BRLog.d("singlePageInLandscape", "singlePageInLandscape");
					 pageNo.setText(_PageGText + (page+1));
				}
	        } else
	        	pageNo.setText(_PageGText + (page+1));
		}
	}}
	
	/**
	 * The stored listener is read on every button tap.
	 */
	public void setListener(Listener listener) {
		this.listener = listener;
	}
}
