/*
 * Shows a book's video list in a popup side panel and opens the chosen video.
 * ShowVideoListSliderPopup builds a JpgVideo view; its constructor inflates the layout, sizes it
 * and starts an AsyncTask that reads the book's videolist.plist and parses its dict entries into
 * JpgVideoItem objects off the UI thread. The ListView is then filled with JpgVideoView rows on
 * the UI thread. Tapping a row passes its video ID to startVideo, which needs an internet
 * connection. The static _pop holds the most recently shown popup until it is dismissed.
 */
package library.bookreader.jpegreader;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.radaee.reader.activities.PlayerViewDemoActivity;
import com.lanteria.eduapp.ConnectionDetector;
import com.lanteria.eduapp.LanteriaApp;
import com.lanteria.eduapp.dialogs.CheckConnectionDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import library.bookreader.R;
import library.bookreader.api.model.Product;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class JpgVideo extends RelativeLayout{

	public interface JpgTocInterface {
		public void onPageSelected(int page);
	}
	
	/**
	 * Static, so it is shared by every instance; it holds the popup from the latest
	 * ShowVideoListSliderPopup call and is set back to null in that popup's dismiss listener.
	 */
	static PopupWindow _pop = null;
    private JpgTocInterface _tocInterface;
	
    ListView _lv = null;
    Context _context = null;
    final String TAG = JpgVideo.class.getCanonicalName();
    JpgVideoList jpgVideoList;
    
	/**
	 * The layout must be inflated before setLayoutDim and findViewById, because both look up views
	 * inside it. The list starts empty and fills only when the loading task finishes.
	 */
	public JpgVideo(Context context, JpgVideoList jvl) {
		super(context);
		_context = context;
		jpgVideoList = jvl;
		int nLayoutID = R.layout.view_jpgreader_video;
		inflate(context,nLayoutID, this);
		setLayoutDim();
		_lv = (ListView)findViewById(R.id.lv_vl);
		_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The cast holds because InitGrid's adapter only ever returns JpgVideoView rows; a
				// row whose vItem was never set is ignored.
				JpgVideoView jtv = (JpgVideoView)view;
				if(jtv.vItem != null){
					startVideo(jtv.vItem.getVID());
				}
			}
		});
		
		LoadVList(context, jvl);
	}
	
	/**
	 * Only on non-mobile devices, the root width becomes a fraction of the screen width: 60% in
	 * portrait, 35% in landscape. For example, 1200x1920 portrait gives 720 pixels and 1920x1200
	 * landscape gives 672; mobile devices keep the layout's own width.
	 */
	public void setLayoutDim(){
		if(!LanteriaApp.isMobileDevice()){
			WindowManager manager = (WindowManager)_context.getSystemService(Context.WINDOW_SERVICE);
			Display display = manager.getDefaultDisplay();
			DisplayMetrics outMetrics = new DisplayMetrics();		
			display.getMetrics(outMetrics);			
			RelativeLayout rl = (RelativeLayout)findViewById(R.id.rl_vl_root);
			ViewGroup.LayoutParams lp = rl.getLayoutParams();
			int Height = outMetrics.heightPixels;
			int Width = outMetrics.widthPixels;
			if(Height > Width){
				lp.width = (int)(Width * 0.6f);
			}else{
				lp.width = (int)(Width * 0.35f);
			}
			rl.setLayoutParams(lp);	
		}
	}	
	
	@Override
	public void dispatchConfigurationChanged(Configuration newConfig) {
		super.dispatchConfigurationChanged(newConfig);
		// Re-run after rotation, since swapping width and height changes which fraction applies.
		setLayoutDim();
	}
	
	/**
	 * With no connection only a dialog is shown. Otherwise a "vnd.youtube:" intent is tried, and
	 * PlayerViewDemoActivity is used when no activity resolves it; an ActivityNotFoundException is
	 * printed and swallowed.
	 */
	protected void startVideo(String videoID){
		try{
			if(!ConnectionDetector.isConnectedToInternet(_context)){
				CheckConnectionDialog ccdialog =  new CheckConnectionDialog(_context);
				ccdialog.show();				
			}else{
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoID));	
				List<ResolveInfo> list = _context.getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
				if (list.size() == 0) {
					// The ID reaches the fallback player through a static field rather than an
					// intent extra, so it must be set before startActivity.
					PlayerViewDemoActivity._videoID = videoID;
					i = new Intent(_context, PlayerViewDemoActivity.class);
				}			
				_context.startActivity(i);
			}
		}catch(ActivityNotFoundException e){
			e.printStackTrace();
		}
	}
	
	public void LoadVList(final Context context, final JpgVideoList jvp){
		// The progress dialog cannot be cancelled and stays up until onPostExecute. When the book
		// is not available, doInBackground returns null and InitGrid leaves the list without an
		// adapter.
		new AsyncTask<String, String, List<JpgVideoItem>>() {
			
			private ProgressDialog pd = new ProgressDialog(context);
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();	
				pd.setCancelable(false);
				pd.show();
			}
			
			@Override
			protected void onProgressUpdate(String... values) {
				super.onProgressUpdate(values);
				// The message is only replaced by a non-empty string.
				if(!TextUtils.isEmpty(values[0]))
					pd.setMessage(values[0]);
			}

			@Override
			@SuppressLint("DefaultLocale")
			protected List<JpgVideoItem> doInBackground(String... params) {
				Product pro = jvp.Book;
				List<JpgVideoItem> list = null;
				if(pro.available()){
					publishProgress("Loading video list...");
					// The result can be null when parsing fails, which InitGrid tolerates.
					list = jvp.ParseVideoPlist(jvp.getVideoListXml());
				}
				return list;
			}
			
			@Override
			protected void onPostExecute(List<JpgVideoItem> result) {
				super.onPostExecute(result);
				pd.dismiss();
				InitGrid(result);
			}
			
		}.execute("");
	}
	
	/**
	 * The popup fills the parent on mobile devices and wraps its content otherwise, and it is
	 * shown against the right edge of the window.
	 */
	public static void ShowVideoListSliderPopup(final Context context, int x, int y, JpgVideoList jvp){

		View view = new JpgVideo(context, jvp);
		int size;
		if(LanteriaApp.isMobileDevice()){
			size = LinearLayout.LayoutParams.MATCH_PARENT;			
		}else{
			size = LinearLayout.LayoutParams.WRAP_CONTENT;
		}		
		PopupWindow pop = new PopupWindow(view, size, size);
		view.setAnimation(AnimationUtils.loadAnimation(context, R.anim.rail));
		_pop = pop;
		// Gives the popup a background drawable; on older Android versions a PopupWindow needs one
		// before outside touches or the back key can dismiss it.
		pop.setBackgroundDrawable(new BitmapDrawable(context.getResources(), Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
		pop.setTouchable(true);
		pop.setFocusable(true);
		pop.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				_pop.dismiss();
				// Dropping the static reference lets the closed popup and its view be released.
				_pop = null;
			}
		});	
		pop.showAtLocation(view, Gravity.RIGHT, 0, 0);
	}
	
	protected void InitGrid(List<JpgVideoItem> vlist){
		if(vlist != null){
			// The resource ID -1 is never inflated, because getView is overridden and builds
			// JpgVideoView rows itself; a recycled convertView is reused and rebound with
			// InitView.
			ArrayAdapter<JpgVideoItem> saiArrayAdapter = new ArrayAdapter<JpgVideoItem>(_context, -1, vlist){
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					JpgVideoView view = null;
					if(convertView != null){
						view = (JpgVideoView)convertView;
					}else{
						view = new JpgVideoView(getContext());
					}
					JpgVideoItem jvi = getItem(position);
					view.InitView(jvi);
					return view;
				}						
			};
			_lv.setAdapter(saiArrayAdapter);
		}		
	}
	
	/**
	 * One list row showing a video's title and thumbnail. vItem is set by InitView and read by the
	 * click listener in the JpgVideo constructor.
	 */
	public class JpgVideoView extends LinearLayout{

		JpgVideoItem vItem = null;
		TextView tvParagraph = null;
		ImageView ivThumb = null;
		Context _context = null;
		
		public JpgVideoView(Context context) {
			super(context);
			_context = context;
			inflate(context, R.layout.view_jpgreader_video_item, this);
			ivThumb = (ImageView)findViewById(R.id.iv_thumb);
			tvParagraph = (TextView)findViewById(R.id.tvparagraph_text);
		}
		
		public void InitView(JpgVideoItem jvi){
			// A null item leaves the row's previous content and vItem in place.
			if(jvi != null){
				vItem = jvi;
				tvParagraph.setText(jvi.getTitle());
				ivThumb.setImageBitmap(jvi.getThumb());
			}
		}		
	}
	
	/**
	 * Locates <unzip location>/<book ID>/videolist.plist and turns it into JpgVideoItem objects;
	 * the string constants are the plist key names matched in ParseVideoItem.
	 */
	public static class JpgVideoList{
		public static final String videolistFileName = "videolist.plist";
		public static final String title = "title";
		public static final String youtube_embed = "youtube_embed";
		public static final String category = "category";
	
		public Product Book = null;
		
		public JpgVideoList(Product book){
			Book = book;
		}
		
		public boolean isVideoListExists(){
			File vlFile = new File(Book.getUnzipLocation() + File.separator 
					+ Book.ID + File.separator + videolistFileName);
			return vlFile.exists();
		}
		
		public String getVideoListXml(){
			File vlFile = new File(Book.getUnzipLocation() + File.separator 
					+ Book.ID + File.separator + videolistFileName);
			// A missing file yields an empty string rather than null.
			String vlString = "";
			if(vlFile.exists()){
				vlString = ReadFileTxt(vlFile);
			}
			return vlString;
		}
		
		/**
		 * Joins the file's lines with no separator, dropping the second line; lines "A", "B", "C"
		 * give "AC". Any IOException makes the result an empty string.
		 */
		public String ReadFileTxt(File xmlFile) {
			
			String RetStr="";
			try {
				BufferedReader br = new BufferedReader(new FileReader(xmlFile));			
				String mLine = br.readLine();
				RetStr+=mLine;		
				// the second line is read and discarded
				br.readLine();
				// The loop ends on the first null from readLine, which marks the end of the file.
				while(mLine!=null)
				{
					mLine = br.readLine();
					if (mLine != null)
						RetStr+=mLine;		
				}
				br.close();
			} catch (IOException e) {
				RetStr="";
			}
			return RetStr;
		}
		
		/**
		 * Walks the pull-parser events and counts dict start tags. The first dict is left to this
		 * loop, which ignores its keys; each later dict is handed to ParseVideoItem, which
		 * consumes events up to its closing dict. For example, plist > dict > array > dict A, dict
		 * B yields A and B, returned at the closing array. Any exception returns null.
		 */
		public List<JpgVideoItem> ParseVideoPlist(String strXml) {
			
			ArrayList<JpgVideoItem> videoItems=new ArrayList<JpgVideoItem>();	
			String strRootName = "array";		
			int dictTagLvl  = 0;
			int eventType = -1;		
			try {
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(false);
				XmlPullParser xpp = factory.newPullParser();

				xpp.setInput( new StringReader(strXml)); 
				eventType = xpp.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {				
					String strTagName = xpp.getName();				
					if(eventType == XmlPullParser.START_DOCUMENT) {				 
						
					} else {
						if(eventType == XmlPullParser.END_DOCUMENT) {
							if(videoItems.size()==0) return null;
						} else {
							if(eventType == XmlPullParser.START_TAG){
								String strCurrentTag = xpp.getName();
								
								if(strCurrentTag==null||strCurrentTag.trim().length()==0){
									eventType = xpp.next();
									continue;
								}
								if(strCurrentTag.equals("dict")){
									// the first dict is skipped, each later one is a video item
									if(dictTagLvl != 0){
										JpgVideoItem jvi = new JpgVideoItem();
										ParseVideoItem(xpp,jvi);	
										videoItems.add(jvi);
									}
									dictTagLvl++;
								}								
							}
							else{
								if(eventType == XmlPullParser.END_TAG){
									// Parsing stops at the first closing array tag, so entries
									// after it are never read.
									if (xpp.getName().equals(strRootName)) {				
										return videoItems;
									}
								}
							}
						}
					}
					eventType = xpp.next();
				}
			}catch(XmlPullParserException ee){
				return null;
			}catch (Exception e) {
				return null;
			}
			return videoItems;
		}
		
		/**
		 * Moves one event forward. On text, it returns the text and steps on to the closing tag,
		 * so the caller's next() moves past it; for an empty element it returns "" and leaves the
		 * parser on that end tag.
		 */
		private String readText(XmlPullParser xpp) throws IOException, XmlPullParserException {
	        String result = "";
	        if (xpp.next() == XmlPullParser.TEXT) {
	            result = xpp.getText();
	            xpp.nextTag();
	        }
	        return result;
	    }
		
		/**
		 * Starts just after a dict start tag. Each key's text is held until a string tag follows,
		 * and that value goes to the matching field; non-string values are skipped. A
		 * youtube_embed value also loads the thumbnail through Book.getVideoListThumb. Returns at
		 * the first closing dict; errors are swallowed, keeping the fields set so far.
		 */
		private void ParseVideoItem(XmlPullParser xpp,JpgVideoItem vitem){			
			try {				
				String strHoldKey ="";
				int eventType = xpp.next();
				while (eventType != XmlPullParser.END_DOCUMENT) {	
					if(eventType == XmlPullParser.START_TAG){
						String strCurrentTag = xpp.getName();
						if(strCurrentTag==null||strCurrentTag.trim().length()==0){
							eventType = xpp.next();
							continue;
						}
						if(strCurrentTag.equals("key")){
							strHoldKey = readText(xpp);
						} else if(strCurrentTag.equals("string")){							
							if(strHoldKey.equals(title)){// video title
								vitem.setTitle(readText(xpp));
							} else if(strHoldKey.equals(youtube_embed)){// youtube embed
								String strVID = readText(xpp);
								if(!TextUtils.isEmpty(strVID)){
									vitem.setVID(strVID);
									Bitmap bmp = Book.getVideoListThumb(strVID);
									vitem.setThumb(bmp);									
								}
							} else if(strHoldKey.equals(category)){// category
								vitem.setCategory(readText(xpp));
							}
						}
					}
					else{						
						if(eventType == XmlPullParser.END_TAG){
							String strCurrentTag = xpp.getName();
							if (strCurrentTag.equals("dict")) {
								
								return;
							}							
						}
					}
					
					eventType = xpp.next();
				}
			} catch (XmlPullParserException e) {				
				
			} catch (Exception e) {
			}
		}
		
	}
	
	/**
	 * Fields default to empty strings and a null thumbnail, so any key missing from the plist
	 * leaves its default.
	 */
	public static class JpgVideoItem{
		String VID = "";
		String Title = "";
		String Category = "";
		Bitmap thumb = null;
		
		public JpgVideoItem(){
			
		}
		
		public JpgVideoItem(String vid, String title, String category){
			VID = vid;
			Title = title;
			Category = category;
		}
		
		public String getVID() {
			return VID;
		}
		public void setVID(String vID) {
			VID = vID;
		}
		public String getTitle() {
			return Title;
		}
		public void setTitle(String title) {
			Title = title;
		}
		public String getCategory() {
			return Category;
		}
		public void setCategory(String category) {
			Category = category;
		}
		public Bitmap getThumb() {
			return thumb;
		}
		public void setThumb(Bitmap thumb) {
			this.thumb = thumb;
		}
	}
}
