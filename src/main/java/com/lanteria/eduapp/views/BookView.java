/*
 * Presents one product as a card with cover, title, date, description and action buttons, and
 * records in `which` the action a touch falls on. The constructor inflates a mobile or tablet
 * layout and, when the HTML-plus-PDF setting is on, replaces the single download/read button with
 * separate read-online and PDF buttons. setBook fills the card from a Product and its DRM status.
 * onTouchEvent picks the action by screen position before passing the event to LinearLayout, so a
 * click listener can read it through getWhich(). downloadCover fetches the cover file that setBook
 * later loads through BitmapCache.
 */
package com.lanteria.eduapp.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanteria.eduapp.BitmapCache;
import com.lanteria.eduapp.LanteriaApp;

import java.io.File;

import library.bookreader.R;
import library.bookreader.api.model.Product;
import library.bookreader.drm.DRMProvider;
import library.bookreader.utils.HttpUtils;

public class BookView extends LinearLayout {
	private static final String TAG = BookView.class.getCanonicalName();
	
	public enum Which {
		Download,
		ReadOnline,
		DownloadPDF,
		Video,
	}

	/**
	 * Action chosen by the last touch, or by setBook for video; null until one of them sets it.
	 */
	protected Which which;
	protected ImageView cover;
    protected Button downloadReadButton, readOnline, downloadPdf;
    protected TextView txt_pub_date, txt_book_name, description;
    protected boolean _isVideo = false;
    protected boolean showPubdate;
    protected final boolean htmlpluspdf;
    protected FrameLayout sep;
    
    public BookView(Context context) {
        super(context);
        inflate(context, LanteriaApp.isMobileDevice() ? R.layout.view_bookview_mobile_default : R.layout.view_bookview, this);
        
        cover = (ImageView) findViewById(R.id.issue_img);
        downloadReadButton = (Button)findViewById(R.id.download_btn);
        readOnline = (Button)findViewById(R.id.bookview_readonline);
        downloadPdf = (Button)findViewById(R.id.bookview_downloadpdf);
        txt_pub_date = (TextView)findViewById(R.id.issue_date);
        txt_book_name = (TextView)findViewById(R.id.issue_title);
        description = (TextView)findViewById(R.id.description);
        showPubdate = Boolean.parseBoolean(context.getString(R.string.appsetting_usinghtmlpdfdownload));
        htmlpluspdf = Boolean.parseBoolean(context.getString(R.string.appsetting_usinghtmlpdfdownload));
        if (htmlpluspdf) {
        	downloadReadButton.setVisibility(View.GONE);
        	readOnline.setVisibility(View.VISIBLE);
        	downloadPdf.setVisibility(View.VISIBLE);
        }
        sep = (FrameLayout)findViewById(R.id.bookview_sep);
    }
    
    /**
     * Reused by inViewBounds on every touch event, so no objects are allocated per event.
     */
    private Rect outRect = new Rect();
    private int[] location = new int[2];
    
    /**
     * Converts the view's local drawing rect to screen coordinates so it can be compared with the
     * event's raw screen position.
     */
    private boolean inViewBounds(View view, int x, int y) {
    	view.getDrawingRect(outRect);
        view.getLocationOnScreen(location);
        outRect.offset(location[0], location[1]);
        return outRect.contains(x, y);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
    	// Only touches on the cover or an action button reach super; all others are consumed here
    	// and produce no click.
    	if (htmlpluspdf) {
    		if (inViewBounds(cover, (int)ev.getRawX(), (int)ev.getRawY()) ||
    				inViewBounds(readOnline, (int)ev.getRawX(), (int)ev.getRawY())) {
    			which = Which.ReadOnline;
        		return super.onTouchEvent(ev);
    		}
    		if (inViewBounds(downloadPdf, (int)ev.getRawX(), (int)ev.getRawY())) {
    			which = Which.DownloadPDF;
        		return super.onTouchEvent(ev);    			
    		}
    	} else {
	        if (inViewBounds(cover, (int)ev.getRawX(), (int)ev.getRawY()) ||
	        		inViewBounds(downloadReadButton, (int)ev.getRawX(), (int)ev.getRawY())) {
	        	which = _isVideo ? Which.Video : Which.Download;
	    		return super.onTouchEvent(ev);
	        }
    	}
        return true;
    }
    
    public void setBook(Product book, String inappPrice, DRMProvider drmProvider, boolean owned, boolean bVideo) {
    	_isVideo = bVideo;
         // Label choice: read when the book is available; otherwise download for subscribers or
         // owners, else by DRM status. NEEDSPURCHASE also writes the store price into book.price.
         if (!book.available()) {
        	 if(LanteriaApp.subscription.IsUserSubscribed()){
                 downloadReadButton.setText(getContext().getString(R.string.issue_download_btn));
        	 }else{
        		 if (owned) {
        	         downloadReadButton.setText(getContext().getString(R.string.issue_download_btn));
        	     } else {
        	         switch (drmProvider.getBookStatus(book)) {
        	         case OWNED:
        	         case FREE:
        	             downloadReadButton.setText(getContext().getString(R.string.issue_download_btn));
        	             break;
        	         case NEEDSPURCHASE:
        	             downloadReadButton.setText(inappPrice);
        	             book.price = inappPrice;
        	             break;
        	         case NEEDSLOGIN:
        	             downloadReadButton.setText(getContext().getString(R.string.login));
        	             break;
        	         }
        	     }
        	 }
             
         } else {
        	 downloadReadButton.setText(getContext().getString(R.string.issue_read_btn));
         }
         // Video overrides both the label and the action chosen above.
         if(bVideo) {
        	 downloadReadButton.setText(getContext().getString(R.string.issue_video_btn));
        	 which = Which.Video;
         }
         
         Bitmap coverbm = BitmapCache.get(LanteriaApp.getDataDirectory() + "/" + book.getCoverName());
 		if (coverbm != null) {
 			cover.setImageBitmap(coverbm);
 		} else {
 			// Deleting a cover file that did not load from the cache lets downloadCover fetch it
 			// again, since downloadCover skips files that already exist.
 			File cf = book.getCoverFile();
 			if (cf.exists()) {
 				cf.delete();
 			}
 		}
         
         txt_book_name.setVisibility(TextUtils.isEmpty(book.ref) ? View.GONE : View.VISIBLE);
         txt_book_name.setText(book.ref);
         txt_pub_date.setText(book.pub_date);
         txt_pub_date.setVisibility(TextUtils.isEmpty(book.pub_date) ? View.GONE : View.VISIBLE);
         
 		// This overrides the emptiness check just above, so the date's final visibility depends
 		// only on showPubdate.
 		if(showPubdate) {
 			txt_pub_date.setVisibility(View.VISIBLE);
 		} else {
 			txt_pub_date.setVisibility(View.GONE);
 		}
 		
 		if(book.desc != null) { 
 		String descriptionText = book.desc ;
 		Spanned text;
			if (descriptionText != null) {
				boolean tagClosed = false;
				// Each //b1 marker alternates between opening and closing bold: "a //b1x//b1 y"
				// becomes "a <b>x</b> y".
				while (descriptionText.contains("//b1")) {
					if (tagClosed) {
						descriptionText = descriptionText.replaceFirst("//b1", "</b>");
						tagClosed = false;
					} else {
						descriptionText = descriptionText.replaceFirst("//b1", "<b>");
						tagClosed = true;
					}
				}

				// The regex matches a literal backslash followed by n in the text, not a newline
				// character; one trailing <br> (4 characters) is then dropped.
				descriptionText = descriptionText.replaceAll("\\\\n", "<br>");
				if (descriptionText.endsWith("<br>")) {
					descriptionText = descriptionText.substring(0,descriptionText.length() - 4);
				}
			}
			text = Html.fromHtml(descriptionText);

			description.setText(text);
			// Subclass hook, reached only when the book has a description.
			this.ExtraSetBook(book);
 		}
    }
    
    public void ExtraSetBook(Product book){
    	//to support more features
    }
    
    public Which getWhich() {
    	return which;
    }
    
   
	/**
	 * Each level is checked for null and nothing happens if any is missing; a cover file that
	 * already exists is never downloaded again.
	 */
	public static void downloadCover(final Product book) {
		if (book != null) {
			if (book.image != null) {
				if (book.image.loc != null) {
					File coverFile = new File(LanteriaApp.getDataDirectory(), book.getCoverName());
					File dir = coverFile.getParentFile();
					if (!dir.exists()) {
						dir.mkdirs();
					}
					if (!coverFile.exists()) {
						HttpUtils.downloadFile(book.image.loc, coverFile);
					}
				}
			}
		}
	}
}
