/*
 * Shows a popup anchored to the right edge that lists a book's table of contents with page
 * thumbnails. ShowTocSliderPopup builds the JpgToc view and wraps it in a focusable PopupWindow
 * stored in the static _pop. The constructor starts LoadToc at once, which reads the TOC and its
 * thumbnails on a background thread and hands them to InitGrid. Tapping an entry passes its page
 * value to JpgTocInterface and dismisses the popup. Unlike the search panel, the TOC page value is
 * used as it is for both the thumbnail and the callback, with no shift by one.
 */
package library.bookreader.jpegreader;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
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

import com.lanteria.eduapp.LanteriaApp;

import library.bookreader.R;
import library.bookreader.api.model.Product;
import library.bookreader.api.model.TOC;

public class JpgToc extends RelativeLayout {
	/**
	 * Holds the popup currently shown so item clicks can close it; it is reset to null when the
	 * popup is dismissed.
	 */
	static PopupWindow _pop = null;
	ListView _lv=null;
	Context _context = null;
	final String TAG = JpgToc.class.getCanonicalName();
	private JpgTocInterface _tocInterface;
	Product _book ;
	
	/**
	 * Mobile devices get a popup that fills the parent; otherwise it wraps its content, whose
	 * width setLayoutDim sets.
	 */
	public static void ShowTocSliderPopup(Context context, int x, int y, Product book, JpgTocInterface jpeSI)
	{
		View view = new JpgToc(context, book, jpeSI);

		int popSize;
		if(LanteriaApp.isMobileDevice())
			popSize = ViewGroup.LayoutParams.MATCH_PARENT;
		else
			popSize = ViewGroup.LayoutParams.WRAP_CONTENT;
		
		PopupWindow pop = new PopupWindow(view, popSize, popSize);
		view.setAnimation(AnimationUtils.loadAnimation(context, R.anim.rail));
		_pop = pop;
		
		// The 1x1 bitmap gives the popup a non-null transparent background, which PopupWindow
		// needs on older platform versions to close on outside touches and the back key.
		pop.setBackgroundDrawable(new BitmapDrawable(context.getResources(), Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
		pop.setTouchable(true);
		pop.setFocusable(true);
		pop.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
			_pop.dismiss();
			_pop = null;
			}
		});
		
		pop.showAtLocation(view, Gravity.RIGHT, 0, 0);
		
	}

	public JpgToc(final Context context, Product book, JpgTocInterface tocinf) {
		super(context);
		_context = context;
		_tocInterface = tocinf;
		// Inflation must come before setLayoutDim and the list lookup, which read views from this
		// layout.
		inflate(context,R.layout.view_jpg_toc, this);
		setLayoutDim();
		_book = book;
		
		_lv=((ListView)findViewById(R.id.lv_toc));
		_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
					// Rows are always JpgTocView because InitGrid's adapter builds only those. A
					// row never bound by InitView has a null tocItem and is ignored.
					JpgTocView tocView = (JpgTocView) v;
					if(tocView.tocItem != null)
					{
						_tocInterface.onPageSelected(tocView.tocItem.page);
						if(_pop != null)
							_pop.dismiss();
					}
					
				}
			}
		);
		// Loading starts as the view is built, and the list stays empty until the background task
		// finishes.
		LoadToc(context, book);
	}
	
	/**
	 * On non-mobile devices sizes the root to 60% of the screen width in portrait or 35% in
	 * landscape; for example, 1200x1920 gives 720 px. Mobile devices keep the inflated width.
	 */
	public void setLayoutDim() {
		if(!LanteriaApp.isMobileDevice())
		{
			WindowManager manager = (WindowManager) _context.getSystemService(Context.WINDOW_SERVICE);
	        @SuppressWarnings("deprecation")
			Display display = manager.getDefaultDisplay();
	        DisplayMetrics outMetrics = new DisplayMetrics();
	        display.getMetrics(outMetrics);
	        RelativeLayout layout = (RelativeLayout)findViewById(R.id.rl_toc_root);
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
	 * One TOC row showing the entry's content text and thumbnail, rebound through InitView when it
	 * is recycled.
	 */
	public class JpgTocView extends LinearLayout {
		
		TOC.PageDescription tocItem = null;
		TextView tvPage = null;
		TextView tvParagraph = null;
		ImageView ivThumb = null;
		Context _context = null;
		
		public JpgTocView(Context context) {
			super(context);
			_context = context;
			inflate(context,R.layout.view_jpg_toc_item, this);
			ivThumb = ((ImageView)findViewById(R.id.iv_thumb));
			tvPage = ((TextView)findViewById(R.id.tvpage_no));
			tvParagraph = ((TextView)findViewById(R.id.tvparagraph_text));
		}

		public void InitView(TOC.PageDescription tpd)
		{
			if(tpd != null)
			{
				tocItem = tpd;
				tvParagraph.setText(tpd.content);
				ivThumb.setImageBitmap(tpd.thumb);
			}
		}

		/**
		 * Valid only after InitView has bound a non-null entry.
		 */
		int getPageNumber()
		{
			return tocItem.page;
		}
	}

	/**
	 * Reapplies the width rule after rotation or other configuration changes.
	 */
	@Override
	public void dispatchConfigurationChanged(Configuration newConfig) 
	{
		super.dispatchConfigurationChanged(newConfig);
		setLayoutDim();
	}
	
	/**
	 * Reads the TOC on a background thread and fills the list on the main thread; the progress
	 * dialog is set to non-cancelable and dismissed when loading ends.
	 */
	public void LoadToc(final Context context, final Product book)
	{
		final AsyncTask<String, String, TOC> tocTask =
				new AsyncTask<String, String, TOC>()
				{
					private ProgressDialog pd = new ProgressDialog(context); 
					
					@Override
					protected void onPreExecute() {
						super.onPreExecute();
						pd.setCancelable(false);
					}

					@Override
					protected void onProgressUpdate(String... values) {
						super.onProgressUpdate(values);
						if (!TextUtils.isEmpty(values[0])) {
							pd.setMessage(values[0]);
						}	
					}
					
					@SuppressLint("DefaultLocale") @Override
					protected TOC doInBackground(String... params) {
						Product pro = book;
						// An unavailable book returns null, which InitGrid ignores, so the list
						// stays empty.
						if (!pro.available()) {
							return null;
						}

						publishProgress(pro.ref);

						final EncryptedPageAdapter adapter = new EncryptedPageAdapter(context, pro.getRootDirectory());
						//get TOC and page thumbnails in background
						TOC tocres = adapter.getTOC();
						// Each entry's thumbnail is loaded here on the background thread and
						// stored on the entry, so getView only binds bitmaps that are already
						// loaded.
						for(int i = 0; i < tocres.pages.size(); i++)
						{
							TOC.PageDescription tpd = tocres.pages.get(i);
							tpd.thumb = adapter.getPageThumb(tpd.page);
						}
						
						return tocres;
					}

					@Override
					protected void onPostExecute(TOC result) {
						super.onPostExecute(result);
						pd.dismiss();
						InitGrid(result);
					}
				};

				tocTask.execute("");
	}
	
	/**
	 * Binds the list to the TOC entries in order; a null TOC or a null page list leaves the list
	 * untouched. The -1 resource id is never inflated because getView creates its rows itself.
	 */
	protected void InitGrid(TOC toc)
	{
		if (toc != null && toc.pages != null) {
			ArrayAdapter<TOC.PageDescription> saiArrayAdapter = new ArrayAdapter<TOC.PageDescription>(
					_context, -1, toc.pages) {

				@Override
				public View getView(int position, View convertView, ViewGroup parent) {

					JpgTocView view;
					if (convertView != null) {
						view = (JpgTocView) convertView;
					} else {
						view = new JpgTocView(getContext());
					}

					TOC.PageDescription sai = getItem(position);
					view.InitView(sai);
					return view;
				}
			};
			_lv.setAdapter(saiArrayAdapter);

		}
	}
	
	/**
	 * Host callback; it receives the TOC entry's page value unchanged.
	 */
	public interface JpgTocInterface {
		/**
		 * Called when a page is selected.
		 * @param pageNo -
		 *            the page number
		 */
		public void onPageSelected(int pageNo);
	}		
}
