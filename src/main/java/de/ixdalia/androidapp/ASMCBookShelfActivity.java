/*
 * Book-shelf screen with language tabs. Each tab button carries a category tag, and a tap
 * highlights that tab, stores the tag as the current category and rebuilds the shelf fragment from
 * that category's books. The constructor picks the starting category and the mobile layout;
 * onCreate then wires the tabs and the home button and applies the configured language. gotoHome
 * and getCat override the base shelf so that the fragment lists only the selected category.
 */
package de.ixdalia.androidapp;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.lanteria.eduapp.LocaleHelper;
import com.lanteria.eduapp.LanteriaApp;
import com.lanteria.eduapp.Utils;
import com.lanteria.eduapp.activities.BookShelfActivity;

import library.bookreader.utils.GeneralUtils;

public class ASMCBookShelfActivity extends BookShelfActivity {

	final private static String JTAG = "ASMC";
	private static final String _CAT_ENGLISH = "english";
	private static final String _CAT_GERMAN = "german";
	private static final String _CAT_FRENCH = "french";
	private static final String _CAT_POLISH = "polish";
	private static final String _CAT_ITALIAN = "italian";
	
	Button btnGerman = null;
	Button btnEnglish = null;
	Button btnFrench = null;
	Button btnPolish = null;
	Button btnCurrentSelected = null;
	
	// alpha of the unselected tabs
	final float _alpha = 0.6F;
	
	
	
	private static FragmentManager fragmentManager;

	public ASMCBookShelfActivity() {
		super();
		// ADJUST INITIAL CATEGORY HERE !
		initialCategory = _CAT_GERMAN;
		// Both fields are set in the constructor, so they already hold their values before any
		// lifecycle call reads them.
		if (LanteriaApp.isMobileDevice()) {
			_nLayoutID = R.layout.activity_homepage_mobile;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LanteriaApp.DisableOrientationForMobile(this);
		
        btnGerman = (Button)findViewById(R.id.btn_german);
        btnEnglish = (Button)findViewById(R.id.btn_english);
        btnFrench = (Button)findViewById(R.id.btn_french);
        btnPolish = (Button)findViewById(R.id.btn_russian); // the Polish tab uses the btn_russian view
        ImageButton btnHome = (ImageButton)findViewById(R.id.home_web);
        
        // set Tag for each button
        btnGerman.setTag(_CAT_GERMAN);
        btnEnglish.setTag(_CAT_ENGLISH);
        btnFrench.setTag(_CAT_FRENCH);
        btnPolish.setTag(_CAT_POLISH);
        
        
        // The starting look matches initialCategory being German: German is bold and opaque, and
        // the other three tabs are dimmed to 0.6 alpha.
        btnGerman.setTypeface(null, Typeface.BOLD);
        Utils.SetAlpha(btnEnglish, _alpha);
        Utils.SetAlpha(btnFrench, _alpha);
        Utils.SetAlpha(btnPolish, _alpha);
        
        // apply the configured language to this activity
		String language = getString(R.string.appsetting_language_category);
		
		// Unlike the application class, an unmatched category never calls LocaleHelper, which
		// leaves this activity's locale as it was.
		if(language.equals("spanish")) {
			LocaleHelper.onCreate(this, "es");
		}  else if(language.equals(_CAT_ENGLISH)) {
			LocaleHelper.onCreate(this, "en");
		} else if(language.equals(_CAT_GERMAN)) {
			LocaleHelper.onCreate(this, "de");
		} else if(language.equals(_CAT_FRENCH)) {
			LocaleHelper.onCreate(this, "fr");
		} else if(language.equals(_CAT_POLISH)) {
			LocaleHelper.onCreate(this, "pl");
		} else if(language.equals(_CAT_ITALIAN)) {
			LocaleHelper.onCreate(this, "it");
		}
		
        fragmentManager = getSupportFragmentManager();
        
        btnHome.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				GeneralUtils.ShowURLIntent(ASMCBookShelfActivity.this, ASMCBookShelfActivity.this.getString(R.string.appsetting_customerweburl));
		    	
			}
		});
        
        // button click listener
        View.OnClickListener tabListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				Button b = (Button)v; // get the clicked button
				Utils.SetAlpha(btnGerman, _alpha);
				Utils.SetAlpha(btnEnglish, _alpha);
				Utils.SetAlpha(btnFrench, _alpha);
				Utils.SetAlpha(btnPolish, _alpha);
				
				btnGerman.setTypeface(null, Typeface.NORMAL);
				btnEnglish.setTypeface(null, Typeface.NORMAL);
				btnFrench.setTypeface(null, Typeface.NORMAL);
				btnPolish.setTypeface(null, Typeface.NORMAL);

				b.setTypeface(null, Typeface.BOLD);
				Utils.SetAlpha(b, 1.0f);
				
				// The tag set in onCreate is the category key. Tapping the French tab sets
				// initialCategory to "french", so getCat returns it and gotoHome loads
				// categories.get("french").
				String strCat = (String)b.getTag();
				initialCategory = strCat;
				gotoHome();
			}
		} ;
        
		 // assoc. each button with a click listen
        btnGerman.setOnClickListener(tabListener);
        btnEnglish.setOnClickListener(tabListener);
        btnPolish.setOnClickListener(tabListener);
        btnFrench.setOnClickListener(tabListener);
	}
	
	@Override
	protected void gotoHome()
	{
		Log.d (JTAG, "showing home ASMC");
		// When the activity is finishing, it skips the fragment swap and only logs.
		if (!isFinishing())
		{
			// A missing or empty categories map shows a connection message instead of a shelf.
			if (categories==null || categories.size()==0)
			{
				GeneralUtils.ShowMessage(this, getString(R.string.appsetting_name), "Please check your internet connection.");
			}
			else
			{
				current = new ASMCBookShelfFragment();
				Bundle args = new Bundle();
				// If the map has no entry for the category, get returns null and the fragment
				// receives null under "_books".
				args.putSerializable("_books", categories.get(getCat())); // associated books with Category 
				args.putSerializable("prices", iabPriceMap);
				args.putSerializable("ownedmap", iabOwned);
				
				current.setArguments(args);
				// commitAllowingStateLoss lets the swap go ahead even after the activity state has
				// been saved, where a plain commit would throw.
				getSupportFragmentManager().beginTransaction().replace(R.id.fragmentcontainer, current).commitAllowingStateLoss();
			}
		}
		else
		{
			Log.d(JTAG, "Activity is finishing, home");
		}
	}


	@Override
	public String getCat() {
		// When no tab or constructor value is set, this falls back to the configured language
		// category and stores it, so later calls return the same value.
		if (initialCategory==null || initialCategory.isEmpty())
		{
			initialCategory = getString(R.string.appsetting_language_category);
		}
		return initialCategory;
	}

}
