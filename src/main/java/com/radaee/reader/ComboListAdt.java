/*
 * Adapts an array of options for a list, showing each option as a padded black TextView and
 * reusing the recycled view when it is a TextView.
 */
package com.radaee.reader;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Adapter of views.ComboList: one TextView per option of a combo box.
 */
public class ComboListAdt extends BaseAdapter {

	public static int back_color = Color.WHITE;
	/**
	 * Starts empty, so getCount is 0 before set_opts is called.
	 */
	private String[] m_opts = new String[0];

	public void set_opts(String[] opts) {
		// The array is kept as given, not copied, and must not be null because getCount reads its
		// length.
		m_opts = opts;
		// Makes any attached list redraw with the new options.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return m_opts.length;
	}

	@Override
	public Object getItem(int position) {
		return m_opts[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView tv = (convertView instanceof TextView) ? (TextView) convertView : new TextView(parent.getContext());
		tv.setText(m_opts[position]);
		tv.setTextColor(Color.BLACK);
		tv.setPadding(10, 10, 10, 10);
		return tv;
	}
}
