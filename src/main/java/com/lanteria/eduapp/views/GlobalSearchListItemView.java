/*
 * Renders one GlobalSearchItem as a list row, either a book header or a page hit, and keeps the
 * item so GlobalSearchView's click handler can read it.
 */
package com.lanteria.eduapp.views;

import android.content.Context;
import android.text.Html;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import library.bookreader.R;

public class GlobalSearchListItemView extends LinearLayout {
	
	GlobalSearchItem _si = null;
	TextView tvBookName = null;
	TextView tvPage = null;
	TextView tvParagraph = null;
	RelativeLayout rlHeader = null;
	Context _context = null;

	public GlobalSearchListItemView(Context context) {
		super(context);
		_context = context;
		inflate(context, R.layout.view_global_search_item, this);
		rlHeader = (RelativeLayout)findViewById(R.id.rl_header);
		tvBookName = (TextView) findViewById(R.id.tvbook_name);
		tvPage = (TextView) findViewById(R.id.tvpage_no);
		tvParagraph = (TextView) findViewById(R.id.tvparagraph_text);
	}
	
	/**
	 * A null item hides every part. Headers show only the book name; hits show a page label built
	 * from the SearchAllBooksPagetxt string plus the page number, and the snippet parsed as HTML.
	 */
	public void InitView(GlobalSearchItem si)
	{
		if (null == si) 
		{
			rlHeader.setVisibility(GONE); 
			tvBookName.setVisibility(GONE); 
			tvPage.setVisibility(GONE); 
			tvParagraph.setVisibility(GONE);
		}
		else
		{
			_si = si;
			if (si.bIsHeader) 
			{
				rlHeader.setVisibility(VISIBLE); 
				tvBookName.setVisibility(VISIBLE); 
				tvBookName.setText(si.txt);
				tvPage.setVisibility(GONE); 
				tvParagraph.setVisibility(GONE);				
			}
			else
			{
				rlHeader.setVisibility(GONE); 
				tvBookName.setVisibility(GONE); 
				String strPage = _context.getText(R.string.SearchAllBooksPagetxt).toString() + " " + Integer.toString(si.nPageNO);
				tvPage.setText(strPage);
				tvParagraph.setText(Html.fromHtml(si.txt));
				tvPage.setVisibility(VISIBLE); 
				tvParagraph.setVisibility(VISIBLE);	
			}
		}
	}
}
