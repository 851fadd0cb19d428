/*
 * Runs a document text search from a quick-action popup and lists each matching page as an action
 * item showing text before the match. A search from the edit box or search button calls doSearch,
 * which hands the term to SearchInterface on a background thread, then builds the items in
 * showSearchResult on the UI thread. Choosing an item asks the interface to open that page and
 * closes the popup. The other buttons open an AboutUs activity with a web search URL built from
 * the edit box text, and the clear button empties both the box and the result list.
 */
package com.radaee.reader.dialogs;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.radaee.reader.ActionItem;
import com.radaee.reader.QuickAction;
import com.lanteria.eduapp.activities.AboutUs;

import java.util.List;
import java.util.regex.Pattern;

import library.bookreader.R;
import library.bookreader.utils.BRLog;

@SuppressLint("DefaultLocale")
public class SearchQuickAction extends QuickAction {

	
	private EditText search_edit_box;
 
	private Button search_clear;
	private SearchInterface searchInterface;
	/**
	 * Set to true when a search starts and back to false once its results are shown or the term is
	 * empty; the enter-key handler skips a new search while it is true.
	 */
	public boolean isShowingSearchResults;
	
	@SuppressLint("DefaultLocale")
	private void doSearch(final Context context, String searchtodisplay) {
		isShowingSearchResults = true;
		if (!TextUtils.isEmpty(searchtodisplay)) {
			mshow_result.setVisibility(View.VISIBLE);
			 String localizedText = context.getString(R.string.searchresultfor);
			mshow_result.setText(localizedText+" "+searchtodisplay);		
			// The ProgressDialog cannot be cancelled, so it blocks the popup until the background
			// search returns.
			new AsyncTask<String, Void, List<Integer>>(){
				private ProgressDialog pd = new ProgressDialog(context);

				@Override
				protected void onPreExecute() {		
					super.onPreExecute();
					pd.setCancelable(false);
					pd.show();

				}

				@Override
				@SuppressLint("DefaultLocale")
				protected List<Integer> doInBackground(String... params) {
					BRLog.d("params search text", params[0].toString());
					
					// Runs off the UI thread, so the SearchInterface implementation must allow
					// searchForTermInText to be called from a background thread.
					return searchInterface.searchForTermInText(params[0]);
				}

				@Override
				protected void onPostExecute(final List<Integer> result) {
					super.onPostExecute(result);
					pd.dismiss();
					showSearchResult(searchtodisplay,result);
					
				}
			}.execute(searchtodisplay);


		} else {
			isShowingSearchResults = false;
			Toast.makeText(context,
					context.getResources().getString(R.string.enterwordtosearch),
					 Toast.LENGTH_SHORT).show();
		}
	}

	public String truncateString(String s, int len) {
	    // Returns at most len characters from the start, so a len larger than the string returns
	    // the whole string.
	    return s == null ? null : s.substring(0, Math.min(len, s.length()));
	}

	
	private void showSearchResult(String searchtodisplay,List<Integer> index) {
	String snippet ="";
		
	BRLog.d("Searchterm here", searchtodisplay);
	 // A null or empty result list adds no items but still clears the in-progress flag.
	 if (index != null && index.size() > 0) {
			for (int x = 0; x < index.size(); x++) {
				int page = index.get(x);
			
				if(SearchQuickAction.containsIgnoreCase(searchInterface.getPageText(page),searchtodisplay)){
					searchInterface.getPageText(page).toLowerCase().split(Pattern.quote(searchtodisplay.toLowerCase()));

					
					// Lower-casing both strings makes this index agree with the case-insensitive
					// check above. For example, for the term "Cat" in "The cat", the index is 4.
					int positionOfFoundString = searchInterface.getPageText(page).toLowerCase().indexOf(searchtodisplay.toLowerCase()); 
					String textBeforeMatch = truncateString(searchInterface.getPageText(page), positionOfFoundString);
					BRLog.d(String.format("value = %d",positionOfFoundString), textBeforeMatch);
					
					// Keep at most the last 240 characters before the match
					if(textBeforeMatch.length() > 240 )
					{
						// A match at position 300 gives 300 characters of preceding text, and this
						// keeps characters 60 to 299.
						snippet = textBeforeMatch.substring(textBeforeMatch.length() - 240);
					}
					else { snippet = textBeforeMatch;}
					
									
				 	BRLog.d("snippet here", snippet);
					
					// The action id is the page index plus one, and the item click listener
					// subtracts one to recover the index.
					addActionItem(new ActionItem(page + 1,snippet+searchtodisplay, searchInterface.getThumbnailPath(page)));
				} 
				

			}
		 }
		
		isShowingSearchResults = false;
		
	}

	public interface SearchInterface {
		 
		public String getThumbnailPath(int pageIndex);

		public void onPageSelected(int pageIndex);

		public String getPageText(int pageIndex);  

		List<Integer> searchForTermInText(String searchTerm);
	}

	/**
	 * Scans start positions from the last one that could fit back to zero. The cheap
	 * first-character test skips most positions before regionMatches compares case-insensitively.
	 * With "Hello" and "LL", i starts at 3, where "lo" fails, then i=2 matches "ll". If src is
	 * shorter than what, the loop never runs and the result is false.
	 */
	public static boolean containsIgnoreCase(String src, String what) {
	    final int length = what.length();
	    if (length == 0)
	        return true; // Empty string is contained
	    final char firstLo = Character.toLowerCase(what.charAt(0));
	    final char firstUp = Character.toUpperCase(what.charAt(0));
	 
	    for (int i = src.length() - length; i >= 0; i--) 
	    {
	        // Quick check before calling the more expensive regionMatches() method:
	      final char ch = src.charAt(i);
	      if (ch != firstLo && ch != firstUp)
	        continue;
	 
	        if (src.regionMatches(true, i, what, 0, length))
	            return true;
	    }
	    return false;
	}
	public SearchQuickAction(final Context context,
			SearchInterface searchInterface) {
		super(context, LinearLayout.VERTICAL, 1);
		this.searchInterface = searchInterface;		 
		this.search_edit_box = mSearch ;
		search_edit_box.setSelected(true);
	 
		
		search_edit_box.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                
            	// Resetting the insert position and removing the old items first keeps a new
            	// search from adding to earlier results.
            	mInsertPos = 0;
				mTrack.removeAllViews();
            	  BRLog.d("CLICK ON ENTER KEY","ENTER ENTER ENTER");
            	String searchtodisplay = search_edit_box.getText()
        				.toString();
        		if (!isShowingSearchResults) {
        			doSearch(context, searchtodisplay);
        		}
                // Returning false lets the editor's default action handling continue after the
                // search.
                return false;    
            }
        }); 
	
		search_clear =  mclear_field;
				search_document
					.setOnClickListener(new android.view.View.OnClickListener() {
	
						@Override
						public void onClick(View v) {
							
							mInsertPos = 0;
							mTrack.removeAllViews();
							String searchtodisplay = search_edit_box.getText()
										.toString();
								// Unlike the enter key, this button starts a search even while
								// isShowingSearchResults is true.
								doSearch(context, searchtodisplay);
					}							
							 	 
					});
	
				search_thesaurus
						.setOnClickListener(new android.view.View.OnClickListener() {
	
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(context, AboutUs.class);
								// The edit box text is appended without encoding, as it is for the
								// other web buttons below.
								intent.putExtra("url","http://thesaurus.com/browse/"+ search_edit_box.getText().toString());
								context.startActivity(intent);
								
	
							}
						});

				search_wolfamalpha.setOnClickListener(new android.view.View.OnClickListener() {
	 

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context, AboutUs.class);
						intent.putExtra("url","http://www.wolframalpha.com/input/?i="+search_edit_box.getText().toString());
						context.startActivity(intent);
							}
						});
				
				search_wikipedia.setOnClickListener(new android.view.View.OnClickListener() {
		 

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context, AboutUs.class);
						intent.putExtra("url","http://en.wikipedia.org/wiki/"+search_edit_box.getText().toString());
						context.startActivity(intent);
							}
						});
				
				search_google.setOnClickListener(new android.view.View.OnClickListener() {
					 

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context, AboutUs.class);
						intent.putExtra("url","https://www.google.com/#output=search&sclient=psy-ab&q="+search_edit_box.getText().toString());
						context.startActivity(intent);
							}
						});
				
				
				search_clear.setOnClickListener(new android.view.View.OnClickListener() {
	
							@Override
							public void onClick(View v) {
								search_edit_box.setText("");
								mInsertPos = 0;
								mTrack.removeAllViews();
							}
						});
		// Action item click listener
		setOnActionItemClickListener(new OnActionItemClickListener() {
			@Override
			public void onItemClick(QuickAction source, int pos,
					int actionId) {
				isShowingSearchResults = false;
				// Converts the 1-based action id back to the 0-based page index expected by
				// onPageSelected.
				searchInterface.onPageSelected(actionId - 1);
				dismiss();

			}
		});

	}
}
