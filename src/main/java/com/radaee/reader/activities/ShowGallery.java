/*
 * Shows the paths returned by ReadSDCard full screen in a ViewPager, one ImageView per page. A
 * page's view is created when the pager asks for it and removed when the pager drops it. The list
 * is built once in onCreate, so files added later do not appear. Subclasses can override
 * ReadSDCard to supply other paths.
 */
package com.radaee.reader.activities;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.radaee.reader.SDImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Full-screen gallery: one swipeable page per image of ReadSDCard(), which by default lists the
 * .jpg and .png files of the "path" folder by name.
 */
public class ShowGallery extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		final List<String> images = ReadSDCard();
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// The longer screen side gives the loader the same limit in portrait and landscape.
		final SDImageLoader loader = new SDImageLoader(Math.max(dm.widthPixels, dm.heightPixels));
		ViewPager pager = new ViewPager(this);
		pager.setBackgroundColor(Color.BLACK);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return images.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// instantiateItem returns the ImageView itself as the page key, so identity is the
				// match.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView iv = new ImageView(ShowGallery.this);
				iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
				loader.load(images.get(position), iv);
				container.addView(iv);
				return iv;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		setContentView(pager);
	}

	protected List<String> ReadSDCard() {
		List<String> images = new ArrayList<String>();
		// listFiles returns null when the path is not a readable directory; the result is then an
		// empty list and a pager with no pages.
		File[] files = new File(getIntent().getStringExtra("path")).listFiles();
		if (files != null) {
			// Sorting the File objects orders the pages by path name.
			Arrays.sort(files);
			for (File f : files) {
				// Lower-casing lets .JPG and .PNG match too; .jpeg files are not included.
				String name = f.getName().toLowerCase();
				if (f.isFile() && (name.endsWith(".jpg") || name.endsWith(".png"))) {
					images.add(f.getAbsolutePath());
				}
			}
		}
		return images;
	}
}
