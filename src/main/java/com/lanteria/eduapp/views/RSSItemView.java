/*
 * Displays one RSS item: its title, its description rendered as HTML with images removed, and its
 * publication date and time in the device's locale formats.
 */
package com.lanteria.eduapp.views;

import android.content.Context;
import android.text.Html;
import android.text.format.DateFormat;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanteria.eduapp.rss.RSS;

import library.bookreader.R;

public class RSSItemView extends LinearLayout {

	private TextView title;
	private TextView description;
	private TextView date;
	
	public RSSItemView(Context context) {
		super(context);
		
		inflate(context, R.layout.view_rssitem, this);
		
		title = (TextView) findViewById(R.id.rssitem_title);
		description = (TextView) findViewById(R.id.rssitem_description);
		date = (TextView) findViewById(R.id.rssitem_date); 
		
	}
	
	public void setItem(RSS.Channel.Item item) {
		title.setText(item.title);
		
		// Removes img tags, with or without a closing tag, before HTML rendering; for example,
		// "a<img src=x></img>b" becomes "ab".
		String temp = item.description.replaceAll("<img[^>]*>(</img>)?", "");
		
		description.setText(Html.fromHtml(temp));
		date.setText(DateFormat.getLongDateFormat(getContext()).format(item.getPubDate()) + " "
						+ DateFormat.getTimeFormat(getContext()).format(item.getPubDate()));
	}

}
