/*
 * Runs at process start. After the base app initializes, it starts crash reporting and analytics
 * and logs an app-open event. It then forces the locale from the configured language category so
 * resources load in that language. It also names the shelf activity that the base app should open.
 */
package de.ixdalia.androidapp;

import android.content.res.Configuration;
import android.os.Build;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.flurry.android.FlurryAgent;
import com.lanteria.eduapp.LanteriaApp;
import com.lanteria.eduapp.activities.BaseActivity;

import io.fabric.sdk.android.Fabric;

import java.util.Locale;

public class ASMCApplication extends LanteriaApp {

	@Override
	public void onCreate() {
		super.onCreate();
        
		Fabric.with(this, new Answers(), new Crashlytics());
		
		FlurryAgent.setLogEnabled(true);
		FlurryAgent.init(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.logEvent("App_Opened");
		
		// set the app locale from the configured language category, falling back to English
		String language = getString(R.string.appsetting_language_category);
		// Any category not matched below keeps English; "spanish" maps to "es" and "polish" to
		// "pl".
		String languageShortStr = "en";
		
		if(language.equals("spanish")) {
			languageShortStr = "es";
		}  else if(language.equals("english")) {
			languageShortStr = "en";
		} else if(language.equals("german")) {
			languageShortStr = "de";
		} else if(language.equals("french")) {
			languageShortStr = "fr";
		} else if (language.equals("polish")) {
			languageShortStr = "pl";
		} else if (language.equals("italian")) {
			languageShortStr = "it";
		}
		
		Configuration conf = getResources().getConfiguration();
		Locale locale = new Locale(languageShortStr);
		conf.locale = locale;
		Locale.setDefault(locale);
		
		// Setting the layout direction needs API 17, so older devices get the locale without a
		// direction change.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            conf.setLayoutDirection(conf.locale);
        }
		
		getResources().updateConfiguration(conf, getResources().getDisplayMetrics());
	}
	
	@Override
	public Class<? extends BaseActivity> getBookShelf() {
		return ASMCBookShelfActivity.class;
	}
}
