/*
 * Builds a slide-in panel that lists a book's bookmarks from a DBAdapter database and lets the
 * user add one for the current page, jump to one, delete one or edit its comment. The constructor
 * inflates and sizes the layout, reads all bookmarks into the bookmarks list and a parallel list
 * of their page numbers, then binds a list adapter whose row views carry the delete, go-to and
 * edit handlers. Each database action opens the helper, makes its call and closes it again.
 * ShowBookMarksSliderPopup wraps a new panel in a PopupWindow kept in the static _pop, so that a
 * go-to click can dismiss it.
 */
package library.bookreader.jpegreader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.radaee.reader.BookMark;
import com.radaee.reader.database.DBAdapter;
import com.lanteria.eduapp.LanteriaApp;
import com.lanteria.eduapp.activities.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import library.bookreader.R;
import library.bookreader.utils.BRLog;
import library.bookreader.utils.GeneralUtils;

/**
 *Slider view listing the bookmarks of a book
 *	
 */
public class JpgBookMarks extends RelativeLayout
{

	private int 				lastFocussedPosition=-1; 

	/**
	 * Page numbers from getCurrentPage are stored unchanged and shown plus one, so the code treats
	 * them as zero-based.
	 */
	public static interface BookmarksProvider
	{
		public int getCurrentPage();
	}
	
	EditText lastEdit = null;

	private Handler								handler = new Handler();
	final String 	TAG = JpgBookMarks.class.getCanonicalName();
	public int													bookmarkJustAdded=0;
	/**
	 * Index i here and in bookmark_page_list refer to the same bookmark: the constructor fills
	 * both in the same order, an add appends to both and a delete removes the same index from
	 * both. The row handlers look up pages by position, so the two lists must stay aligned.
	 */
	private List<BookMark>								bookmarks = new ArrayList<BookMark>();
	private Button			add_bookmark;
	
	private DBAdapter							helper;
	Context												_context = null;
	/**
	 * Static, so it holds only the most recently shown popup across all panels; dismissPopup and
	 * the dismiss listener act on whatever it holds at that moment.
	 */
	static PopupWindow								_pop = null;

	public static interface CallBack
	{
		public void goToPage(int page);
	}

	/*
	 * ArrayList of Page that has Bookmark
	 */
	private ArrayList<Integer>				bookmark_page_list = new ArrayList<Integer>();
	
	/**
	 * Handles the main view of the bookmarks
	 * @param context Context that initiates this view (or it's parent)
	 * @param provider Provider that supplies the current page
	 * @param databasePath Path to the database where these bookmarks are stored 
	 * @param callback Callback for when a bookmark is clicked
	 */
	public JpgBookMarks(Context context, final BookmarksProvider provider, String databasePath, final CallBack callback)
	{
		super(context);

		// Set before setLayoutDim runs, because that method reads _context to reach the window
		// service.
		_context = context;

		int	nLayoutID = R.layout.view_jpg_bookmarks;

		inflate(context, nLayoutID, this);
		
		setLayoutDim();

		TextView tv_titlebar = (TextView) findViewById(R.id.tv_bookmark_title);
		tv_titlebar.setTextColor(context.getResources().getColor(R.color.clr_bookmark_title));  
		ListView l = (ListView) findViewById(R.id.bookmarks_booksmarks);
		l.setItemsCanFocus(true);
		l.setDescendantFocusability(ListView.FOCUS_AFTER_DESCENDANTS);
		if(LanteriaApp.isMobileDevice()){
			tv_titlebar.setTextSize(15);
			
		}
		add_bookmark = (Button) findViewById(R.id.add_bookmark);
	
		// The listener uses helper and the list adapter, and both are assigned further down; it
		// relies on no click arriving before the constructor finishes.
		add_bookmark.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View view)
			{
				helper.open();
				bookmarkJustAdded=1;

				// The title is one-based: with current page 4 it reads the page string followed by
				// 5.
				int currentPage =  provider.getCurrentPage();
				String bookmark_title = getContext().getString(R.string.page) + " " + 
						(provider.getCurrentPage()+1);
				
				//no bookmarks left, so reset the page list
				if(bookmarks.size()==0)
				{
					bookmark_page_list.clear();
				}
				// A bookmark is added only when its page is not yet in the page list and
				// bookmark_confirm returns false for the title, so repeated clicks on one page add
				// nothing.
				if (!bookmark_page_list.contains(currentPage))
				{	
					if (!helper.bookmark_confirm(bookmark_title))
					{
						BookMark bm = new BookMark();
						bm.setTitle(bookmark_title);
						bm.setPage_no(currentPage);
						bm.setComment("");
						// The row id returned by the insert is narrowed to int and becomes the
						// bookmark's id, which the delete handler later passes back to the
						// database.
						long rid = helper.bookmarkInsert(bm);
						bm.setId((int) rid);
						bookmarks.add(bm);
						bookmark_page_list.add(bm.getPage_no());
						((ArrayAdapter)l.getAdapter()).notifyDataSetChanged();
					}	
				}
				
				helper.close();	
			}
		});
		
		
		helper = new DBAdapter(context,databasePath);
		helper.open();
		// readAll replaces the initial empty list, and this list object is the one handed to the
		// adapter below, so later add and remove calls on bookmarks change the list view after
		// notifyDataSetChanged.
		bookmarks = helper.readAll();
		for(int x = 0 ; x < bookmarks.size() ; x++)
		{
			final BookMark output = bookmarks.get(x);
			BRLog.e("title", output.getTitle());
			bookmark_page_list.add(output.page_no);
		}
		helper.close();
		
		// The -1 resource id goes unused because getView is overridden: it inflates a fresh row
		// layout and loads the font asset on every call, without reusing convertView.
		l.setAdapter(
				new ArrayAdapter<BookMark>(context, -1, bookmarks)
				{
					@Override
					public View getView(final int position,View convertView,ViewGroup parent)
					{
						Typeface font = Typeface.createFromAsset(getContext().getAssets(),"fontawesome.ttf");
						LinearLayout layout = (LinearLayout) LayoutInflater
									.from(getContext()).inflate(R.layout.view_jpg_bookmark_item,null);
						
						final TextView tv_bookmark_txt = (TextView) layout.findViewById(R.id.tv_title);
						TextView bookmark_goto_page = (TextView) layout.findViewById(R.id.goto_page);
						ImageButton delete_btn = (ImageButton) layout.findViewById(R.id.delete_btn);
						final BookMark output = getItem(position);
						bookmark_goto_page.setTypeface(font);
						
						delete_btn.setOnClickListener(new OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								helper.open();
								// Deletes by the bookmark's database id, then removes the same
								// position from both lists so the page lookup stays aligned.
								helper.bookmark_delete(output.getId());
								helper.close();
								bookmarks.remove(position);					
								// keep the page list aligned with the bookmark list
								if(position < bookmark_page_list.size())
								{
									bookmark_page_list.remove(position);
								}
								notifyDataSetChanged();	
								helper.close();
							}
						});
						
						String strGotoLabel=getContext().getString(R.string.bookmarks_goto_icon);
						// The go-to view ends up showing the icon label plus the one-based page: a
						// stored page of 9 shows the label followed by 10. The title set just
						// before is replaced.
						strGotoLabel=strGotoLabel+" "+Integer.toString(output.getPage_no()+1);
							
						bookmark_goto_page.setText(output.getTitle());
						bookmark_goto_page.setText(strGotoLabel);
						tv_bookmark_txt.setText(output.getComment());
						bookmark_goto_page.setOnClickListener(new OnClickListener()
						{	
							@Override
							public void onClick(View v)
							{
								// The page comes from bookmark_page_list at this row's position,
								// not from the BookMark itself; the size check skips the jump if
								// the list has shrunk.
								if(bookmark_page_list.size() > position)
								{
									int i = bookmark_page_list.get(position);
									callback.goToPage(i);
									dismissPopup();
								}
								
							}
						});
						
						tv_bookmark_txt.setOnClickListener(new OnClickListener()
						{	
							@Override
							public void onClick(View view)
							{
								final AlertDialog.Builder alert = new AlertDialog.Builder(_context);
								alert.setMessage("Edit bookmark text"); 
								final EditText input = new EditText(_context);
								alert.setView(input);
								input.setText(tv_bookmark_txt.getText());
								alert.setPositiveButton("Ok", new DialogInterface.OnClickListener()
								{
								public void onClick(DialogInterface dialog, int whichButton)
								{
									String value = input.getText().toString();
									output.setComment(value);
									helper.open();

									try
									{
										if(position < bookmark_page_list.size())
										{
											// The comment is saved keyed by the row's page number,
											// not by the bookmark id. On any exception the
											// in-memory comment is restored from the text view and
											// a toast reports the failure.
											helper.bookmark_update_comment(value, bookmark_page_list.get(position));
											notifyDataSetChanged();
											tv_bookmark_txt.setText(value);
										}
									}
									catch(Exception e)
									{
										BRLog.e(TAG, "bookmark comment not saved", e);
										output.setComment(tv_bookmark_txt.getText().toString());
										Toast.makeText(_context, "The bookmark text could not be saved.", Toast.LENGTH_LONG).show();
									}
									helper.close();
									BaseActivity activity = (BaseActivity)_context;							
									InputMethodManager imm = (InputMethodManager) _context.getSystemService(Context.INPUT_METHOD_SERVICE);
									// Hides the keyboard that was forced open when the dialog
									// appeared.
									imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
								}
								});

								alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
								{
		  							public void onClick(DialogInterface dialog, int whichButton)
		  							{
		  								BaseActivity activity = (BaseActivity)_context;		  								
		  								InputMethodManager imm = (InputMethodManager) _context.getSystemService(Context.INPUT_METHOD_SERVICE);
		  								imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
		  							}
								});
								alert.show(); 
								//Show the keyboard explicitly
								((InputMethodManager) _context.getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
							}
						});
						
						return layout;
					}
				}
		);

	}
	
	public void setLayoutDim()
	{
		// Only tablets are resized here: the root takes the full screen width in portrait and half
		// of it in landscape, so a 1920×1200 landscape screen gives a width of 960. Phones keep
		// the layout's own size.
		if (!LanteriaApp.isMobileDevice())
		{
			WindowManager wm = (WindowManager) _context.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			DisplayMetrics outMetrics = new DisplayMetrics ();
			display.getMetrics(outMetrics);
		   
			LinearLayout ll = (LinearLayout) findViewById(R.id.ll_bookmarks_root);
	       
			ViewGroup.LayoutParams lp = ll.getLayoutParams();
	       
			int Height = outMetrics.heightPixels;
			int Width = outMetrics.widthPixels;
		   
			if (Height > Width)
			{
				lp.width = Width;
			}
			else
			{
				lp.width = (int)(Width*0.5f);
			}
	       
			ll.setLayoutParams(lp);
		}
	}

	void dismissPopup()
	{
		// Does nothing when no popup is showing or when the dismiss listener has already cleared
		// _pop.
		if (_pop != null)
		{
			_pop.dismiss();
		}
	}

	@Override
	public void dispatchConfigurationChanged(Configuration newConfig)
	{
		super.dispatchConfigurationChanged(newConfig);
	}

	/**
	 * Displays a popup slider displaying the bookmarks found
	 * @param context The context that calls it
	 * @param x Not used
	 * @param y Not used
	 * @param provider Provider that supplies the current page
	 * @param databasePath Path to the database where the bookmarks are stored
	 * @param callback
	 */
	public static void ShowBookMarksSliderPopup(Context context, int x, int y,BookmarksProvider provider, String databasePath, CallBack callback)
	{
		JpgBookMarks view = new JpgBookMarks(context, provider, databasePath, callback);

		// Phones and portrait tablets get a full-screen popup. Landscape tablets wrap the content,
		// whose width setLayoutDim has already set to half the screen.
		int nDim = ViewGroup.LayoutParams.WRAP_CONTENT;
		if (LanteriaApp.isMobileDevice())
			nDim = ViewGroup.LayoutParams.MATCH_PARENT;
		// tablets in portrait mode use the full screen width
		if(!LanteriaApp.isMobileDevice() && GeneralUtils.GetScreenOrientation(context)==Configuration.ORIENTATION_PORTRAIT)
		{
			nDim = ViewGroup.LayoutParams.MATCH_PARENT;
		}
			
		PopupWindow pop = new PopupWindow(view, nDim, nDim);
		Animation anim = AnimationUtils.loadAnimation(context, R.anim.rail);
		
		view.setAnimation(anim);
		
		_pop = pop;

		// A 1×1 ARGB_8888 bitmap starts fully transparent, so the popup gets a background drawable
		// with nothing visible.
		pop.setBackgroundDrawable(new BitmapDrawable(context.getResources(), Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
		pop.setTouchable(true);
		pop.setFocusable(true);
		pop.setOnDismissListener(new PopupWindow.OnDismissListener()
		{
			@Override
			public void onDismiss()
			{
				// Clearing the static reference makes dismissPopup do nothing once this popup is
				// gone.
				_pop.dismiss();
				_pop = null;
			}
		});
		pop.showAtLocation(view, Gravity.RIGHT, 0, 0);
	}


	/**
	 * Displays a single bookmark item
	 *	
	 */
	public class BookmarkView extends LinearLayout
	{
		Context _context = null;
		int				_pageID = -1;
		public EditText et;
		public TextView tvGoto;
		public Button delete_btn;
		DBAdapter				_helper = null;
		BookMark				_bm = null;

		public BookmarkView(Context context)
		{
			super(context);
			_context = context;
			inflate(context, R.layout.view_jpg_bookmark_item, this);
			et = (EditText) findViewById(R.id.etv_title);
			tvGoto = (TextView) findViewById(R.id.title_page);
			delete_btn=(Button)findViewById(R.id.delete_btn);

		}

		void InitView(BookMark bm, DBAdapter helper)
		{

			// _pageID receives the bookmark's database id, not its page number.
			_pageID = bm.getId();
			et.setText(bm.getComment());
			tvGoto.setText(bm.getTitle());
			
			_helper = helper;
		}
	}
}
