/*
 * Provides a popup panel that searches the text of every available product in the cached package.
 * Pressing the keyboard action in the search field calls doSearch, whose AsyncTask scans each book
 * through EncryptedPageAdapter and builds a flat list: one header item per book, followed by its
 * hits in page order. InitGrid then binds that list to the ListView with GlobalSearchListItemView
 * rows. Tapping a hit stores its page in JpegReaderView.nSearchPageToOpen and starts
 * JpgReaderActivity. The static _isSearching flag allows one search at a time across all
 * instances, and the static _pop holds the popup shown by ShowSearchAllPopup.
 */
package com.lanteria.eduapp.views;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanteria.eduapp.LanteriaApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import library.bookreader.R;
import library.bookreader.api.model.Product;
import library.bookreader.caching.APICache;
import library.bookreader.jpegreader.EncryptedPageAdapter;
import library.bookreader.jpegreader.JpegReaderView;
import library.bookreader.jpegreader.JpgReaderActivity;
import library.bookreader.utils.BRLog;

public class GlobalSearchView extends RelativeLayout {
	/**
	 * Popup currently shown by ShowSearchAllPopup; cleared when it is dismissed.
	 */
	static PopupWindow _pop = null;
	ListView _lv = null;	
	Context _context = null;
	private EditText etSearch = null;
	Button btnClearSearch = null;
	/**
	 * Static, so it blocks a second search from any instance until onPostExecute clears it.
	 */
	static boolean _isSearching = false;
	final String TAG = "GlobalSearchView";
	
	public GlobalSearchView(final Context context) {
		super(context);
		_context = context;
		inflate(context, LanteriaApp.isMobileDevice() ? R.layout.view_global_search_mobile : R.layout.view_global_search, this);
		setLayoutHeight();
		_lv = (ListView)findViewById(R.id.lvsearch_all_result);
		btnClearSearch = (Button)findViewById(R.id.btn_clear_search_text);
		etSearch = (EditText)findViewById(R.id.et_search_text);
		btnClearSearch.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				etSearch.setText("");
			}
		});
		
		
		// Any editor action starts the search; an empty query returns false, so the event is not
		// marked handled.
		etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId,
		            KeyEvent event) {
		    	boolean handled = false;
		        String strSearch = v.getText().toString();
		        if (TextUtils.isEmpty(strSearch)) {
		        	 handled = false;
		        }
		        else
		        {
		        	HideKeyPad();
		        	doSearch(context, strSearch);
		        	handled = true;
		        }
		        return handled;
		    }
		});
		
		_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {				
				GlobalSearchListItemView v = (GlobalSearchListItemView)arg1;
				// Header rows and rows without a product are ignored. The page reaches the reader
				// through a static field, not through the intent.
				if (!v._si.bIsHeader && (null != v._si.Book))
				{
					JpegReaderView.nSearchPageToOpen = v._si.nPageNO;
					viewJPGBook(v._si.Book);
				}				
			}			
		});		
	}	
	
	public void HideKeyPad()
	{   
	   InputMethodManager imm = (InputMethodManager) _context.getSystemService(Context.INPUT_METHOD_SERVICE);               
	   imm.hideSoftInputFromWindow(etSearch.getWindowToken(),0);  
	}
	
	public void setLayoutHeight()
	{
		// Only tablet layouts are resized, to 85% of the display height: 1200 px gives 1020.
		if (!LanteriaApp.isMobileDevice()){
			WindowManager wm = (WindowManager) _context.getSystemService(Context.WINDOW_SERVICE); 
			Display display = wm.getDefaultDisplay(); 
			DisplayMetrics metrics = new DisplayMetrics();  
			display.getMetrics(metrics); 
			int Height = metrics.heightPixels;
			RelativeLayout layout = (RelativeLayout)findViewById(R.id.rl_search_root);
			android.view.ViewGroup.LayoutParams lp = layout.getLayoutParams();
			lp.height = (int)(Height*0.85f);
			layout.setLayoutParams(lp);
		}
	}
	
	@Override
	public void dispatchConfigurationChanged(Configuration newConfig) {
	
	super.dispatchConfigurationChanged(newConfig);
	// Recomputed after a configuration change such as rotation, when the display height changes.
	setLayoutHeight();
	}
	
	protected void viewJPGBook(Product book) {
		Intent intent = new Intent(_context, JpgReaderActivity.class);		
		intent.putExtra("book", book);
		intent.putExtra("IsNormalActivityStart", "true");
		_context.startActivity(intent);
    }	
	
	public void doSearch( final Context context, String strSearch)
	{			
		// A call made while a search runs is dropped, not queued. The flag is set on the UI thread
		// before the task starts.
		if (!_isSearching) 
		{
				_isSearching = true;
				
				new AsyncTask<String, String, List<GlobalSearchItem>>() {
						private ProgressDialog pd = new ProgressDialog(context);
						private boolean failed = false;

					@Override
					protected void onPreExecute() {
						super.onPreExecute();
							pd.setCancelable(false);
							pd.show();
					}

					@Override
					protected void onProgressUpdate(String... values) {
						super.onProgressUpdate(values);
							// Progress carries each book's ref; an empty ref leaves the previous
							// message in place.
							if (!TextUtils.isEmpty(values[0])) {
								pd.setMessage(values[0]);
							}
					}

						@SuppressLint("DefaultLocale")
						@Override
						protected ArrayList<GlobalSearchItem> doInBackground(String... params) {
							library.bookreader.api.model.Package p = APICache.getCachedPackage();
							ArrayList<GlobalSearchItem> srList = new ArrayList<GlobalSearchItem>();
							for (Product pro : p.Store) {								
									// Unavailable products are skipped. A blank or whitespace-only
									// query leaves sr null, so no rows are added for that book.
									if (pro.available()) 									   
									{
										publishProgress(pro.ref);
										HashMap<Integer,String> sr = null;
										try 
										{
											EncryptedPageAdapter adapter = new EncryptedPageAdapter(context, pro.getRootDirectory());
											if (!TextUtils.isEmpty(params[0].trim())) 
											{
												sr = adapter.findTextInBook(params[0]);
											}
										}
										catch (Exception e)
										{
											// A failure in one book is logged and flagged, and the
											// scan goes on with the next book.
											BRLog.e(TAG, "search failed in " + pro.ref, e);
											failed = true;
										}
										
										if (null != sr) 
										{										
												// Header row: page 0 and no product, so clicks on it
												// are ignored. A book whose search returns an empty
												// map still gets a header.
												srList.add(new GlobalSearchItem(0, pro.ref, true, null));
												// Sorting the page keys lists hits in page order:
												// pages 12, 3 and 7 come out as 3, 7, 12.
												SortedSet<Integer> keys = new TreeSet<Integer>(sr.keySet());
												for (Integer key : keys)
												{
													String value = sr.get(key);
													srList.add(new GlobalSearchItem(key, value, false, pro));
												}
												sr.clear();											
									}										
								}
							}
							return srList;
					}

					@Override
					protected void onPostExecute(List<GlobalSearchItem> result) {
						super.onPostExecute(result);
						pd.dismiss();
						InitGrid(result);
						// One toast covers any number of failed books; the flag is released only
						// after the list is bound.
						if (failed) {
							Toast.makeText(context, R.string.searchfailed, Toast.LENGTH_LONG).show();
						}
						_isSearching = false;
					}
				}.execute(strSearch);
		}
	}
	
 public static void ShowSearchAllPopup(Context context, int x, int y) 
 {		 
	 View view = new GlobalSearchView(context);
	 PopupWindow pop = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	 view.setAnimation(AnimationUtils.loadAnimation(context, R.anim.grow_from_topright_to_bottomleft));
	 _pop = pop;
     //set transparent background
	 pop.setBackgroundDrawable( new BitmapDrawable( context.getResources(), Bitmap.createBitmap( 1,1,Bitmap.Config.ARGB_8888 )));
	 // Focusable lets the search field take keyboard input and, with the background set above,
	 // lets back and outside touches dismiss the popup.
	 pop.setTouchable(true);
	 pop.setFocusable(true);	 
	 pop.setOnDismissListener(new PopupWindow.OnDismissListener() {
		@Override
		public void onDismiss() {
			_pop.dismiss();
			_pop = null;		
		}		
	});	 	 
	 
	 // A 0 coordinate falls back to offsets of 20 and 100 from the top-right corner.
	 pop.showAtLocation(view, Gravity.TOP | Gravity.RIGHT, x == 0 ? 20 : x, y == 0 ? 100 : y);
 }
 

 public static void ShowKeyBoard(Context context)
 {
	    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
 }
 
 protected void InitGrid(List<GlobalSearchItem> items)
 {
	// A null list leaves the previous results on screen.
	if(items != null)
	{			
		ArrayAdapter<GlobalSearchItem> saiArrayAdapter = new ArrayAdapter<GlobalSearchItem>(
				_context, -1, items) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					GlobalSearchListItemView view;
					if (convertView != null) {
						view = (GlobalSearchListItemView) convertView;
					} else {
						view = new GlobalSearchListItemView(getContext());
					}
					GlobalSearchItem sai = getItem(position);
					view.InitView(sai);
					return view;
				}
		};					
		_lv.setAdapter(saiArrayAdapter);
	}
 }
}
