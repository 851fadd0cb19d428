/*
 * A ListView that shows a string array of options through its own ComboListAdt, using that
 * adapter's background color.
 */
package com.radaee.reader.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import com.radaee.reader.ComboListAdt;

public class ComboList extends ListView{
	
	ComboListAdt m_adt = new ComboListAdt();

	public ComboList(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}
	public void set_opts( String[] opts )
	{
		this.setAdapter(m_adt );
		m_adt.set_opts(opts);
		this.setBackgroundColor(ComboListAdt.back_color);		
	}
}
