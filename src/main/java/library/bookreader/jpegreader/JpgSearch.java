/*
 * Shows a popup panel anchored to the right edge that searches the text of one book and lists the
 * matching pages with thumbnails. ShowSearchSliderPopup builds a JpgSearch view, wraps it in a
 * focusable PopupWindow and keeps it in the static _pop, so item clicks and the dismiss listener
 * can close it. The editor action runs doSearch, which queries an EncryptedPageAdapter on a
 * background thread and hands the results, sorted by page, to InitGrid. Tapping a result reports a
 * zero-based page index through JpgSearchInterface and dismisses the popup. The static
 * _isSearching flag lets only one search run at a time across all instances.
 */
package library.bookreader.jpegreader;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.text.Html;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanteria.eduapp.LanteriaApp;
import com.lanteria.eduapp.activities.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import library.bookreader.R;
import library.bookreader.api.model.Product;
import library.bookreader.utils.BRLog;

public class JpgSearch extends RelativeLayout {
	
	/**
	 * Shared across all instances; holds the popup currently shown so listeners inside the view
	 * can dismiss it, and the dismiss listener resets it to null.
	 */
	static PopupWindow _pop = null;
	ListView _lv=null;
	Context _context = null;
	private EditText etSearch = null;
	Button btnClearSearch = null;
	final String TAG = JpgSearch.class.getCanonicalName();
	private JpgSearchInterface _searchInterface;
	Product _book ;
	
	/**
	 * On mobile devices the popup fills the parent in both directions; otherwise it wraps its
	 * content, whose width setLayoutDim fixes to a fraction of the screen.
	 */
	public static void ShowSearchSliderPopup(final Context context, int x, int y, 
			Product book, JpgSearchInterface jpeSI)
	{
		final JpgSearch jsv = new JpgSearch(context, book, jpeSI);
		View view = jsv;
		int popSize;
		if(LanteriaApp.isMobileDevice())
			popSize = ViewGroup.LayoutParams.MATCH_PARENT;
		else
			popSize = ViewGroup.LayoutParams.WRAP_CONTENT;
		
		final PopupWindow pop = new PopupWindow(view, popSize, popSize);
		view.setAnimation(AnimationUtils.loadAnimation(context, R.anim.rail));
		_pop = pop;
		// The 1x1 bitmap gives the popup a non-null transparent background, which PopupWindow
		// needs on older platform versions to close on outside touches and the back key.
		pop.setBackgroundDrawable(new BitmapDrawable(context.getResources(), Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
		pop.setTouchable(true);
		// Focusable so the EditText inside can take keyboard input.
		pop.setFocusable(true);
		pop.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
            public void onDismiss() {
				// Requires the context to be a BaseActivity, or the cast throws. The soft keyboard
				// is hidden from whichever view still holds focus before the shared popup
				// reference is cleared.
				BaseActivity ba = ((BaseActivity)jsv._context);
				InputMethodManager imm = (InputMethodManager)jsv._context.getSystemService(Context.INPUT_METHOD_SERVICE);
				if(ba.getCurrentFocus() != null)
				{
					imm.hideSoftInputFromWindow(ba.getCurrentFocus().getWindowToken(), 0);
				}
				_pop.dismiss();
				_pop = null;
            }
		});
		pop.showAtLocation(view, Gravity.RIGHT, 0,0);
		
		InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
	}

	/**
	 * Static guard that makes doSearch ignore new requests while a search runs; doSearch sets it
	 * and onPostExecute clears it.
	 */
	static boolean _isSearching = false;  
	public JpgSearch(final Context context, Product book, JpgSearchInterface inf) {
		super(context);
		_context = context;
		_searchInterface = inf;
		// The layout must be inflated before setLayoutDim and the findViewById calls below, since
		// they look up views inside it.
		inflate(context,R.layout.view_jpg_search, this);
		setLayoutDim();
		_book = book;
		_lv=((ListView)findViewById(R.id.lvsearch_all_result));
		
		btnClearSearch = (Button)findViewById(R.id.btn_clear_search_text);
		etSearch = (EditText)findViewById(R.id.et_search_text);
		// Focus goes to the query field so the implicit keyboard request targets it.
		etSearch.requestFocus();
		InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(etSearch, InputMethodManager.SHOW_IMPLICIT);
		btnClearSearch.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				etSearch.setText("");
			}
		});
		// Any editor action with non-empty text starts a search, and returning true consumes the
		// action even when the text is empty. Whitespace-only text passes this check and is
		// filtered again in doInBackground.
		etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        String query = v.getText().toString();
		        if (!TextUtils.isEmpty(query)) {
		        	doSearch(context, query, _book);
		        }
		        return true;
		    }
		});
		
		_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
					// The cast holds because InitGrid's adapter creates only JpgSearchListItemView
					// rows.
					JpgSearchListItemView qclv = (JpgSearchListItemView) v;
					if(qclv._si.Book != null)
					{
						// Page 0 is skipped. Result pages are treated as one-based, so a match on
						// page 5 is reported to the listener as index 4.
						if(qclv._si.nPageNO != 0)
						{
							_searchInterface.onPageSelected(qclv._si.nPageNO -1);
							if(_pop != null)
								_pop.dismiss();
						}
					}
					
				}
			}
		);
	}

	/**
	 * On non-mobile devices sets the root layout width from the display size: 60% of the width in
	 * portrait and 35% in landscape. For example, 1080x1920 gives 648 px and 1920x1080 gives 672
	 * px. Mobile devices keep the inflated width.
	 */
	public void setLayoutDim() {
		if(!LanteriaApp.isMobileDevice())
		{
			WindowManager manager = (WindowManager) _context.getSystemService(Context.WINDOW_SERVICE);
	        @SuppressWarnings("deprecation")
			Display display = manager.getDefaultDisplay();
	        DisplayMetrics outMetrics = new DisplayMetrics();
	        display.getMetrics(outMetrics);
	        RelativeLayout layout = (RelativeLayout)findViewById(R.id.rl_search_root);
	        ViewGroup.LayoutParams lp = layout.getLayoutParams();

	        int Height = outMetrics.heightPixels;
	        int Width = outMetrics.widthPixels;

	        if (Height > Width) {
	                lp.width = (int) (Width * 0.6f);
	        } else {
	                lp.width = (int) (Width * 0.35f);
	        }
	        layout.setLayoutParams(lp);
		}
	}

/**
 * One result row with a page label, the matched paragraph and a page thumbnail; InitView binds it
 * and the list adapter reuses it.
 */
public class JpgSearchListItemView  extends LinearLayout {
		
		JpgSearchItemData _si = null;
		TextView tvPage = null;
		TextView tvParagraph = null;
		ImageView ivThumb = null;
		Context _context = null;
		
		public JpgSearchListItemView(Context context) {
			super(context);
			_context = context;
			inflate(context,R.layout.view_jpg_search_item, this);
			ivThumb = ((ImageView)findViewById(R.id.iv_thumb));
			tvPage = ((TextView)findViewById(R.id.tvpage_no));
			tvParagraph = ((TextView)findViewById(R.id.tvparagraph_text));
		}

		/**
		 * Null data leaves the row's previous contents in place. The paragraph is parsed as HTML,
		 * so markup in the found text is rendered rather than shown literally.
		 */
		public void InitView(JpgSearchItemData si)
		{
			if(si != null)
			{
				_si = si;
				String strPage = _context.getText(R.string.SearchAllBooksPagetxt).toString()+" " + Integer.toString(si.nPageNO);
				tvPage.setText(strPage);
				
				tvParagraph.setText(Html.fromHtml(si.txt));
				ivThumb.setImageBitmap(si.bmpThumb);
			}
		}

		/**
		 * Valid only after InitView has bound non-null data, since _si starts as null.
		 */
		int getPageNumber()
		{
			return _si.nPageNO;
		}
	}
	
	/**
	 * One match: its page number as returned by the search, the matched text, the page thumbnail
	 * and the book it came from.
	 */
	class JpgSearchItemData
	{
		public int nPageNO = -1;
		public String txt = "";
		public Product Book = null;
		public Bitmap bmpThumb = null;
		
		JpgSearchItemData(int nPageNO, String txt, Bitmap thumb, Product book)
		{
			this.nPageNO = nPageNO;
			this.txt = txt;
			this.Book = book;
			this.bmpThumb = thumb;
		}
	}

	/**
	 * Recomputes the popup width after configuration changes such as rotation, so the portrait or
	 * landscape fraction follows the new screen shape.
	 */
	@Override
	public void dispatchConfigurationChanged(Configuration newConfig) 
	{
		super.dispatchConfigurationChanged(newConfig);
		setLayoutDim();
	}
	
	
	/**
	 * Returns at once if a search is already running. Otherwise it searches on a background thread
	 * behind a non-cancelable progress dialog, then fills the list, clears the flag and hides the
	 * keyboard on the main thread.
	 */
	public void doSearch(final Context context, String strSearch, final Product book)
	{
		if (_isSearching)
			return;
		_isSearching = true;
		
		final AsyncTask<String, String, List<JpgSearchItemData>> searchTask =
				new AsyncTask<String, String, List<JpgSearchItemData>>()
				{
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
						// Shows the book's ref as the dialog message; an empty value leaves the
						// previous message.
						if (!TextUtils.isEmpty(values[0])) {
							pd.setMessage(values[0]);
						}	
					}
					
					@SuppressLint("DefaultLocale") @Override
					protected ArrayList<JpgSearchItemData> doInBackground(String... params) {
						Product pro = book;
						ArrayList<JpgSearchItemData> srList = new ArrayList<>();
						// An unavailable book yields an empty list, which InitGrid shows as an
						// empty result list rather than the failure toast.
						if (!pro.available()) {
							return srList;
						}

						publishProgress(pro.ref);

						final EncryptedPageAdapter adapter = new EncryptedPageAdapter(context, pro.getRootDirectory());
						HashMap<Integer, String> sr = null;
						try{
							// Whitespace-only queries skip the search, which leaves sr null and
							// produces an empty list.
							if(!TextUtils.isEmpty(params[0].trim()))
								sr = adapter.findTextInBook(params[0]);
						}
						catch(Exception ex)
						{
							BRLog.e(TAG, "search failed", ex);
							// Null signals failure: onPostExecute shows a toast, and InitGrid
							// leaves the current list unchanged.
							return null;
						}
						
						if(sr != null)
						{
							// The HashMap has no order, so copying its keys into a TreeSet lists
							// results by ascending page; for example, keys {12, 3, 7} become 3, 7,
							// 12.
							SortedSet<Integer> keys = new TreeSet<Integer>(sr.keySet());

							// traverse resulted paragraghs
							for (Integer key : keys) {   
								
							    String value = sr.get(key);
							    // Thumbnails are fetched by zero-based index, hence key - 1.
							    srList.add(new JpgSearchItemData(key,value, adapter.getPageThumb(key -1), book));
							}
							
							sr.clear();
						}
						
						
						return srList;
					}

					@Override
					protected void onPostExecute(List<JpgSearchItemData> result) {
						super.onPostExecute(result);
						pd.dismiss();
						if (result == null)
							Toast.makeText(context, R.string.searchfailed, Toast.LENGTH_LONG).show();
						InitGrid(result);
						// The flag is cleared only here, after the list has been updated.
						_isSearching = false;
						HideKeyPad();
					}
				};

				searchTask.execute(strSearch);
	}
	
	public void HideKeyPad()
	{
		BaseActivity a = ((BaseActivity)_context);
		InputMethodManager inputManager = (InputMethodManager)
		        _context.getSystemService(Context.INPUT_METHOD_SERVICE);

		inputManager.hideSoftInputFromWindow(etSearch.getWindowToken(),
		                                   0);
	}
	
	/**
	 * Replaces the list adapter with one over the given results; a null list keeps the previous
	 * adapter. The resource id is -1 because getView builds its rows itself and never inflates a
	 * resource.
	 */
	protected void InitGrid(List<JpgSearchItemData>  items)
	{
		if (items != null) {
			ArrayAdapter<JpgSearchItemData> saiArrayAdapter = new ArrayAdapter<JpgSearchItemData>(
					_context, -1, items) {

				@Override
				public View getView(int position, View convertView, ViewGroup parent) {

					JpgSearchListItemView view;
					// Recycled rows are rebound in place through InitView.
					if (convertView != null) {
						view = (JpgSearchListItemView) convertView;
					} else {
						view = new JpgSearchListItemView(getContext());
					}

					JpgSearchItemData sai = getItem(position);
					view.InitView(sai);
					return view;
				}
			};
			_lv.setAdapter(saiArrayAdapter);

		}
	}
	
	/**
	 * Host callback; onPageSelected receives a zero-based page index.
	 */
	public interface JpgSearchInterface {
		/**
		 * Called when a page is selected.
		 * @param pageNo -
		 *            the page number
		 */
		public void onPageSelected(int pageNo);
	}
}
