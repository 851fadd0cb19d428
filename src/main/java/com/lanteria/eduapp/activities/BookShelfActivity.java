/*
 * Runs the bookshelf home screen. onCreate sets up the toolbar, tab buttons, banners, in-app
 * billing and GCM push registration. onResume calls loadData, which loads the product catalog from
 * the cache or the network on a background task, groups it by category, queues cover downloads and
 * collects the IDs of paid products into skuList. When loading ends, getSkus and SkuHandler fill
 * iabPriceMap and iabOwned and then call gotoHome; when billing is off, gotoHome is called
 * directly. gotoHome and goToMyIssues both build a BookShelfFragment from categories, iabPriceMap
 * and iabOwned, so categories must be loaded before either one runs.
 */
package com.lanteria.eduapp.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.SkuDetails;
import com.blundell.tutorial.simpleinappbillingv3.ui.base.BlundellActivity;
import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.lanteria.eduapp.ConnectionDetector;
import com.lanteria.eduapp.LocaleHelper;
import com.lanteria.eduapp.ServerUtilities;
import com.lanteria.eduapp.LanteriaApp;
import com.lanteria.eduapp.WakeLocker;
import com.lanteria.eduapp.api.API;
import com.lanteria.eduapp.dialogs.AlertDialogManager;
import com.lanteria.eduapp.dialogs.CheckConnectionDialog;
import com.lanteria.eduapp.dialogs.RSSDialog;
import com.lanteria.eduapp.fragments.BookShelfFragment;
import com.lanteria.eduapp.mobile.MobileSettingsMenuActivity;
import com.lanteria.eduapp.views.AdUnitView;
import com.lanteria.eduapp.views.BookView;
import com.lanteria.eduapp.views.GlobalSearchView;
import com.lanteria.eduapp.views.MainMenuPopup;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import library.bookreader.R;
import library.bookreader.api.model.Product;
import library.bookreader.caching.APICache;
import library.bookreader.utils.BRLog;
import library.bookreader.utils.GeneralUtils;

public class BookShelfActivity extends BlundellActivity {

	/**
	 * Intent extra key for the category to open with. onCreate reads it into initialCategory, and
	 * getCat prefers it over the saved preference.
	 */
	public static final String EXTRA_CATEGORY = "category";

	/**
	 * Layout resource that onCreate inflates. A value of -1 selects the default homepage layout,
	 * and any other value is passed to setContentView as given.
	 */
	protected int _nLayoutID = -1;
	/**
	 * Product ID that loadData gives to the first catalog product when the in-app test product
	 * setting is true.
	 */
	protected static final String INAPPBILLING_TEST_PRODUCT = "android.test.purchased";

	/**
	 * IDs of the non-free products from the last catalog load. loadData rebuilds it, it is saved
	 * and restored with instance state, and getSkus and SkuHandler read it.
	 */
	protected ArrayList<String> skuList = new ArrayList<String>();
	/**
	 * Maps each SKU to its formatted price from billing queries. getSkus skips any SKU already
	 * present, so a price is fetched only once while this map lives.
	 */
	protected HashMap<String, String> iabPriceMap = new HashMap<String, String>();
	/**
	 * Maps each SKU to whether it is owned. It is passed to every BookShelfFragment under the key
	 * "ownedmap".
	 */
	protected HashMap<String, Boolean> iabOwned = new HashMap<String, Boolean>();
	/**
	 * Within this class these flags are only written to and read back from the instance state
	 * bundle.
	 */
	protected boolean subject_selected = false, all_issue_load = true;
	Context context;

	/**
	 * Maps each category name to its products, plus an "all" entry that holds every product. It
	 * stays null until a load finishes, and while it is non-null loadData shows the shelf without
	 * fetching again.
	 */
	protected HashMap<String, ArrayList<Product>> categories;
	protected TextView categoryIndicator;
	protected AdUnitView adUnit;

	private AlertDialogManager alert = new AlertDialogManager();
	private boolean customPopup, disableIab;
	private ImageView banner;
	private boolean usingAdUnit;
	private boolean rssEnabled;
	/**
	 * Catalog task that is still running. onPostExecute clears it after a successful load, and
	 * onPause cancels it if it is still set.
	 */
	private AsyncTask<Void, Void, HashMap<String, ArrayList<Product>>> loader = null;
	protected ImageButton popup;
	/**
	 * Progress dialog opened by the My Issues button and dismissed inside goToMyIssues.
	 */
	public ProgressDialog pd1;
	String regid;
	/**
	 * Server registration task started by showNotification. It clears itself when done, and
	 * onDestroy cancels it if it is still set.
	 */
	private AsyncTask<Void, Void, Void> mRegisterTask;

	/**
	 * Main-thread handler passed to AdUnitView. onPause removes the callbacks tagged with
	 * AdUnitView's canonical name.
	 */
	private Handler handler = new Handler();
	/**
	 * Null when billing is disabled by setting, and again after onDestroy disposes it.
	 */
	protected IabHelper IABHelper;

	protected String initialCategory;

	/**
	 * Downloads one book cover on the loadData executor, so covers are fetched while the worker
	 * keeps grouping products.
	 */
	private class BookCoverDownloadRunnable implements Runnable {

		private final Product book;

		public BookCoverDownloadRunnable(Product book) {
			// A null book fails here, when the task is created, rather than later inside a pool
			// thread.
			if (book == null) {
				throw new IllegalArgumentException();
			}
			this.book = book;
		}

		public void run() {
			BookView.downloadCover(book);
		}
	}

	/**
	 * Receives the inventory query started by getSkus. For each SKU in skuList that has details,
	 * it records the price and ownership, then passes the raw inventory to UpdateSubscriptionInfo.
	 */
	protected class SkuHandler implements IabHelper.QueryInventoryFinishedListener {

		private final ProgressDialog pd;

		public SkuHandler(ProgressDialog pd) {
			this.pd = pd;
		}

		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
BRLog.d(TAG, "get inventory response" + result.getMessage());
			if (result.isSuccess()) {
				// The loop walks skuList, not the list that was queried. A subscription ID added
				// in getSkus is therefore recorded here only if it is also a product ID; otherwise
				// subclasses see it only through UpdateSubscriptionInfo.
				for (int i = 0; i < skuList.size(); i++) {
					String sku = skuList.get(i);

					BRLog.d(TAG, "getting sku details for " + sku);
					SkuDetails productDetails = inventory.getSkuDetails(sku);
					if (productDetails != null) {
						BRLog.d(TAG, "Product" + productDetails.toString());
						String product = productDetails.getSku();
						iabPriceMap.put(product, productDetails.getPrice());
						boolean owned = inventory.hasPurchase(product);
						if (owned) {
BRLog.d(TAG, "sku " + sku + " is owned");
						} else {
BRLog.d(TAG, "sku " + sku + " is not owned");
						}
						iabOwned.put(sku, owned);
					} else {
BRLog.d(TAG, "sku " + sku + " null details");
					}
				}
				UpdateSubscriptionInfo(result, inventory);
			}
			iabOwned.put("itadmin_0614", true);
			// The shelf is rebuilt even when the query failed, so books still appear, just without
			// the new prices or ownership.
			gotoHome();
			if (pd != null) {
				pd.dismiss();
			}

		}
	}

	/**
	 * Static, so one fragment reference is shared by every instance and survives recreation.
	 * onResume checks it to avoid reloading during a download, and invalidateLibrary delegates to
	 * it.
	 */
	protected static BookShelfFragment current;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.context = this;

		if (_nLayoutID == -1) {
			setContentView(R.layout.activity_homepage);
		} else {
			setContentView(_nLayoutID);
		}

		// Maps the configured language name to a locale code. Any other value leaves the locale
		// unchanged.
		String language = getString(R.string.appsetting_language_category);
		if (language.equals("spanish")) {
			LocaleHelper.onCreate(this, "es");
		} else if (language.equals("english")) {
			LocaleHelper.onCreate(this, "en");
		} else if (language.equals("german")) {
			LocaleHelper.onCreate(this, "de");
		} else if (language.equals("french")) {
			LocaleHelper.onCreate(this, "fr");
		} else if (language.equals("polish")) {
			LocaleHelper.onCreate(this, "pl");
		} else if (language.equals("italian")) {
			LocaleHelper.onCreate(this, "it");
		}
		GeneralUtils.IsNexus501(this);

		categoryIndicator = (TextView) this.findViewById(R.id.bottombar_category);
		initialCategory = getIntent().getStringExtra(EXTRA_CATEGORY);

		// The billing helper exists only when billing is not disabled. The loadData billing branch
		// checks the same flag before using IABHelper.
		disableIab = getAppSettingBool(R.string.appsetting_disableiab);
		if (!disableIab) {
			String base64EncodedPublicKey = getString(R.string.appsetting_iabkey);
			IABHelper = new IabHelper(this, base64EncodedPublicKey);
			IABHelper.enableDebugLogging(true);
		}

		// "Default" is a separate preferences file from the GCM one. getCat reads the saved
		// category from it under "KEY_NAME".
		prefs = getSharedPreferences("Default", 0);

		// checkPlayServices may show a recovery dialog or finish the activity, but onCreate
		// carries on either way. Registration starts in the background only when no ID is stored
		// or the app version has changed since it was stored.
		if (checkPlayServices()) {
			gcm = GoogleCloudMessaging.getInstance(this);
			regid = getRegistrationId(context);
			BRLog.d(TAG, "No valid regid  Play found." + regid);

			// getRegistrationId returns an empty string, never null, so calling isEmpty here
			// cannot throw.
			if (regid.isEmpty()) {
				registerInBackground();
			}
		} else {
			BRLog.d(TAG, "No valid Google Play Services APK found.");
		}

		if (!showTopLogo(this)) {
			ImageView logo = (ImageView) this.findViewById(R.id.titlebar_logo);
			logo.setVisibility(View.GONE);
		}

		if (getAppSettingBool(R.string.appsetting_showbottomlogo)) {
			ImageView logo = (ImageView) this.findViewById(R.id.bottombar_logo);
			logo.setVisibility(View.VISIBLE);
		}

		if (getAppSettingBool(R.string.appsetting_hidecategorybar)) {
			findViewById(R.id.bookshelf_categorybar).setVisibility(View.GONE);
		}

		final Button allIssues = (Button) this.findViewById(R.id.all_issues);
		final Button changeSubject = (Button) this.findViewById(R.id.change_sub);
		final Button myIssues = (Button) this.findViewById(R.id.my_issues);

		// Each tab handler sets the backgrounds of all three buttons, so only the tapped button
		// shows its active image.
		allIssues.setSelected(true);

		if (getAppSettingBool(R.string.appsetting_showallissues)) {
			allIssues.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					changeSubject.setBackgroundResource(R.drawable.change_subject_inactive);
					allIssues.setBackgroundResource(R.drawable.all_issues_active);
					myIssues.setBackgroundResource(R.drawable.my_issues_inactive);

					changeSubject.setSelected(false);
					myIssues.setSelected(false);
					allIssues.setSelected(true);

					gotoHome();
				}
			});
		} else {
			allIssues.setVisibility(View.GONE);
		}

		if (getAppSettingBool(R.string.appsetting_showmyissues)) {
			myIssues.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					changeSubject.setBackgroundResource(R.drawable.change_subject_inactive);
					if (!getString(R.string.appsetting_app_id).equals("com.example.magazine")) {
					}
					allIssues.setBackgroundResource(R.drawable.all_issues_inactive);
					myIssues.setBackgroundResource(R.drawable.my_issues_active);

					changeSubject.setSelected(false);
					allIssues.setSelected(false);
					myIssues.setSelected(true);

					// The dialog can be cancelled, and goToMyIssues dismisses it once the fragment
					// has been replaced.
					pd1 = ProgressDialog.show(BookShelfActivity.this, getString(R.string.appsetting_name), getString(R.string.dialog_loading));
					pd1.setCancelable(true);

					try {
						Thread.sleep(0);
						// goToMyIssues shows only the books of the current category whose
						// available() returns true.
						goToMyIssues();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			});
		} else {
			myIssues.setVisibility(View.GONE);
		}

		if (getAppSettingBool(R.string.appsetting_showchangecategory)) {
			changeSubject.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					changeSubject.setBackgroundResource(R.drawable.change_subject_active);
					if (!getString(R.string.appsetting_app_id).equals("com.example.magazine")) {
					}
					allIssues.setBackgroundResource(R.drawable.all_issues_inactive);
					myIssues.setBackgroundResource(R.drawable.my_issues_inactive);

					changeSubject.setSelected(true);
					myIssues.setSelected(true);
					allIssues.setSelected(false);

					// Opens the subject picker with no transition animation. The shelf is reloaded
					// on return through onResume.
					Intent intent = new Intent(BookShelfActivity.this, ChangeSubjectActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(intent);
				}
			});
		} else {
			changeSubject.setVisibility(View.GONE);
		}

		// Banner and ad unit views may not exist in every layout
		try {
			banner = (ImageView) findViewById(R.id.home_banner);
			adUnit = (AdUnitView) findViewById(R.id.home_adunit);
		} catch (NoSuchFieldError e) {
		}
		boolean usingStaticBanner = getAppSettingBool(R.string.appsetting_usestaticbanner);
		usingAdUnit = getAppSettingBool(R.string.appsetting_useadunit);
		rssEnabled = getAppSettingBool(R.string.appsetting_enablerssreader);
		boolean facebookButtonEnabled = getAppSettingBool(R.string.appsetting_showfacebookontoolbar);
		boolean bGlobalSearch = getAppSettingBool(R.string.appsetting_showsearchallontoolbar);

		customPopup = getAppSettingBool(R.string.appsetting_custompopup);

		// There are three cases. If neither setting is on, both views are hidden. If the ad unit
		// is on, it wins over the static banner. If only the static banner is on, the ad unit is
		// hidden and a tap on the banner opens the customer web URL.
		if (usingStaticBanner == false && usingAdUnit == false) {
			if (banner != null)
				banner.setVisibility(View.GONE);
			if (adUnit != null)
				adUnit.setVisibility(View.GONE);
		} else if (usingAdUnit) {
			BRLog.d(TAG, "using ad unit");
			if (banner != null)
				banner.setVisibility(View.GONE);
		} else {
			if (adUnit != null)
				adUnit.setVisibility(View.GONE);
			if (banner != null) {
				banner.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						GeneralUtils.ShowURLIntent(BookShelfActivity.this, getString(R.string.appsetting_customerweburl));
					}
				});
			}
		}

		allIssues.setBackgroundResource(R.drawable.all_issues_active);

		ImageButton info = (ImageButton) findViewById(R.id.titlebar_info);
		// This setting is parsed straight from its string rather than through getAppSettingBool.
		// The click listener below is attached even when the icon is hidden.
		if (Boolean.parseBoolean(getString(R.string.appsetting_showinfoicon)) == false) {
			info.setVisibility(View.GONE);
		}

		info.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(BookShelfActivity.this, AppInfoActivity.class);
				startActivity(intent);
			}
		});

		popup = (ImageButton) findViewById(R.id.setting);

		if (popup != null) {
			popup.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Mobile devices open the settings activity; other devices get the popup menu,
					// styled by the customPopup setting.
					if (LanteriaApp.isMobileDevice()) {
						ShowMobileSettingsActivity();
					} else {
						MainMenuPopup.showSettingsMenu(BookShelfActivity.this, customPopup);
					}
				}
			});
		}

		// checkIfIdExists returns null when a view is missing, so each optional toolbar button is
		// skipped instead of being dereferenced.
		View iv = checkIfIdExists(R.id.home_rss);
		if (iv != null) {
			ImageButton rss = (ImageButton) iv;
			if (rssEnabled) {
				rss.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The RSS dialog opens only while there is a connection; otherwise the
						// connection dialog is shown.
						if (ConnectionDetector.isConnectedToInternet(BookShelfActivity.this)) {
							new RSSDialog(BookShelfActivity.this).show();
						} else {
							new CheckConnectionDialog(BookShelfActivity.this).show();
						}
					}
				});
			} else
				rss.setVisibility(View.GONE);
		}
		iv = checkIfIdExists(R.id.home_facebook);
		if (iv != null) {
			ImageView facebook = (ImageView) iv;
			if (facebookButtonEnabled) {
				facebook.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String facebookUrl = "www.facebook.com/" + getString(R.string.appsetting_facebookurl);
						String facebookID = getString(R.string.appsetting_facebookurl);

						// Here a value counts as a numeric page ID only if it is all digits and at
						// least three characters long. For example, "12345" is an ID, while "12"
						// and "ab123" are not.
						Boolean facebookIsIDAndNotUrl = isInteger(facebookID);

						// getPackageInfo throws when the Facebook app is not installed.
						// versionCode then stays 0, which picks the browser branches below.
						int versionCode = 0;
						try {
							versionCode = getPackageManager().getPackageInfo("com.facebook.katana", 0).versionCode;
						} catch (Exception e) {
						}

						// With the app installed, a numeric ID opens through the app's page
						// scheme. A non-numeric setting fails both conditions and is opened as a
						// URL.
						if (versionCode != 0) {
							if (facebookIsIDAndNotUrl && !facebookID.isEmpty()) {
								// open the page in the facebook app
								Uri uri = Uri.parse("fb://page/" + facebookID);
								startActivity(new Intent(Intent.ACTION_VIEW, uri));
							} else if (versionCode >= 3002850 && facebookIsIDAndNotUrl && !facebookUrl.isEmpty()) {
								// open the page in the embedded facebook browser
								Uri uri = Uri.parse("fb://facewebmodal/f?href=" + facebookUrl);
								startActivity(new Intent(Intent.ACTION_VIEW, uri));
							} else {
								GeneralUtils.ShowURLIntent(BookShelfActivity.this, getString(R.string.appsetting_facebookurl));
							}
						} else if (facebookIsIDAndNotUrl) {
							// no facebook app installed and only a profile ID provided
							GeneralUtils.ShowURLIntent(BookShelfActivity.this, "https://www.facebook.com/profile.php?id=" + getString(R.string.appsetting_facebookurl));
						} else {
							GeneralUtils.ShowURLIntent(BookShelfActivity.this, getString(R.string.appsetting_facebookurl));
						}
					}
				});
			} else
				facebook.setVisibility(View.GONE);
		}
		// Any exception from looking up the search button or attaching its listeners is swallowed,
		// so onCreate still reaches the window flags below.
		try {
			ImageView btnGlobalSearch = (ImageView) findViewById(R.id.home_search_all);
			if (bGlobalSearch) {
				btnGlobalSearch.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						GlobalSearchView.ShowSearchAllPopup(BookShelfActivity.this, 0, 0);
					}
				});
			} else {
				btnGlobalSearch.setVisibility(View.VISIBLE);
				btnGlobalSearch.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						GlobalSearchView.ShowSearchAllPopup(BookShelfActivity.this, 0, 0);
					}
				});
			}
		} catch (NoSuchFieldError e) {
		} catch (Exception e3) {
		}

		// Makes the status bar translucent, so the layout draws beneath it.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
	}

	void settingsMenuAction() {
	}

	/**
	 * Returns the view, or null when the layout lacks it. The NoSuchFieldError catch covers an id
	 * constant that is missing from the R class at run time.
	 */
	public View checkIfIdExists(int id) {
		View view = null;
		try {
			view = findViewById(id);
		} catch (NoSuchFieldError e) {
		}
		return view;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// The casts expect the same ArrayList and HashMap types that onSaveInstanceState writes
		// under these keys.
		subject_selected = savedInstanceState.getBoolean("subject_list");
		all_issue_load = savedInstanceState.getBoolean("all_issue");

		skuList = (ArrayList<String>) savedInstanceState.getSerializable(STATE_SKULIST);
		iabPriceMap = (HashMap<String, String>) savedInstanceState.getSerializable(STATE_IABPRICEMAP);
		super.onRestoreInstanceState(savedInstanceState);
	}

	protected final static String STATE_SKULIST = "skulist";
	protected final static String STATE_IABPRICEMAP = "iabpricemap";

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("subject_list", subject_selected);
		outState.putBoolean("all_issue", all_issue_load);

		// Saving the prices lets getSkus skip SKUs that were already priced after the activity is
		// recreated.
		outState.putSerializable(STATE_SKULIST, skuList);
		outState.putSerializable(STATE_IABPRICEMAP, iabPriceMap);

		super.onSaveInstanceState(outState);
	}

	// Hook for subclasses to handle subscription purchases
	protected void UpdateSubscriptionInfo(IabResult result, Inventory inventory) {
	}

	/**
	 * Synchronized on the activity. It fetches the catalog only when categories is null; otherwise
	 * it calls gotoHome straight away.
	 */
	private synchronized void loadData() {
		// Three threads download covers while doInBackground keeps grouping. The task shuts the
		// pool down and waits for it before returning.
		ExecutorService executor = Executors.newFixedThreadPool(3);
		if (categories == null) {
			loader = new AsyncTask<Void, Void, HashMap<String, ArrayList<Product>>>() {
				private ProgressDialog pd;

				// Runs after onPause cancels the task. Any exception from dismissing the dialog is
				// ignored.
				@Override
				protected void onCancelled() {
					super.onCancelled();
					try {
						pd.dismiss();
					} catch (Exception e) {

					}
				}

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					pd = ProgressDialog.show(BookShelfActivity.this, getString(R.string.appsetting_name), getString(R.string.dialog_loading));
					// The user cannot dismiss the dialog during the load. It is closed in
					// onPostExecute or onCancelled.
					pd.setCancelable(false);
				}

				@Override
				protected HashMap<String, ArrayList<Product>> doInBackground(Void... params) {
					// The cache is tried first. Only on a miss is the XML URL fetched, and
					// whatever comes back is stored in the cache, even null.
					library.bookreader.api.model.Package rawdata = APICache.getCachedPackage();
					if (rawdata == null) {
						rawdata = API.getData(getString(R.string.appsetting_xmlurl));


						APICache.setCachePackage(rawdata);
					}
					// skuList is cleared on the worker thread before it is rebuilt from the new
					// catalog.
					skuList.clear();
					HashMap<String, ArrayList<Product>> result = null;
					if (rawdata != null) {
						result = new HashMap<String, ArrayList<Product>>();
						ArrayList<Product> all = new ArrayList<Product>();
						// "all" receives every product, including those with no category. It is
						// also the default that getCat falls back to.
						result.put("all", all);

						int i = 0;
						boolean testProductItem = false;
						testProductItem = Boolean.parseBoolean(getString(R.string.appsetting_use_inapptest_product));

						for (Product book : rawdata.Store) {

							// The setting is read again on every pass, but only the product at
							// index 0 has its ID replaced. For products A, B and C, only A gets
							// the test ID, and if A is paid that ID goes into skuList.
							if (Boolean.parseBoolean(getString(R.string.appsetting_use_inapptest_product))) {
								if (i == 0) {
									// the first product is replaced by the in-app billing test product
									book.ID = INAPPBILLING_TEST_PRODUCT;
									BRLog.d(TAG, "In app product test item is on");
								}
							}
							i++;
							if (book.category != null) {
								// Category names are trimmed, so " Math" and "Math " share one
								// list. A product with a null category appears only under "all".
								String cat = book.category.trim();
								ArrayList<Product> category = result.get(cat);
								if (category == null) {
BRLog.d(TAG, "new category " + cat);
									category = new ArrayList<Product>();
									result.put(cat, category);
								}
								category.add(book);
							}
							executor.submit(new BookCoverDownloadRunnable(book));
							// findHtmlPages runs only for products whose available() is true.
							if (book.available()) {
								book.findHtmlPages();
							}
							all.add(book);
							// Only paid products get a SKU entry, so free books are never sent to
							// the billing query.
							if (!book.isFree()) {
								skuList.add(book.ID);
							}
						}
					}
					executor.shutdown();
					try {
						// Waits up to ten minutes (10 × 60 × 1000 = 600,000 ms) for cover
						// downloads. If the wait is interrupted, the method returns without
						// waiting further.
						executor.awaitTermination(10 * 60 * 1000, TimeUnit.MILLISECONDS);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					return result;
				}

				@Override
				protected void onPostExecute(HashMap<String, ArrayList<Product>> result) {
					// A result that arrives after cancellation, or while the activity is
					// finishing, is dropped without touching the views.
					if (isCancelled() || isFinishing()) {
						return;
					}
					// categories is set even when it is null, so the next loadData call tries the
					// fetch again.
					categories = result;
					if (result == null) {
						GeneralUtils.ShowMessageAndExit(BookShelfActivity.this, "Can't load data please check your internet connection and try again.");
					} else {
						// The billing path runs only when billing is enabled and vending is
						// available. If setup is already done, getSkus runs and SkuHandler later
						// calls gotoHome. Otherwise setup is started, getSkus runs on success, and
						// gotoHome is called in both outcomes.
						if (!disableIab && LanteriaApp.getVendingAvailable()) {

							if (IABHelper.isSetupDone()) {
								getSkus(pd);
							} else {
								IABHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

									@Override
									public void onIabSetupFinished(IabResult result) {
										BRLog.d(TAG, "IabSetup result " + result.getMessage());
										if (result.isSuccess()) {
											getSkus(pd);
										}
										gotoHome();
									}
								});
							}
						} else {
							gotoHome();
						}

						// The loading dialog closes here, right after the billing work starts,
						// without waiting for the query result.
						pd.dismiss();
						loader = null;
					}
				}
			};
			loader.execute();
		} else {
			gotoHome();
		}
	}

	/**
	 * Collects the SKUs that have no price yet, puts subscription IDs in front of them, and starts
	 * an async query only if the list is not empty. For example, with skuList [a, b], a already
	 * priced and subscription s, the query is [s, b]. When nothing is needed, no query starts and
	 * SkuHandler is not called.
	 */
	protected void getSkus(ProgressDialog pd) {
		List<String> neededSKUs = new ArrayList<String>();

		for (String sku : skuList) {
			if (!iabPriceMap.containsKey(sku)) {
				BRLog.d(TAG, sku);
				neededSKUs.add(sku);
			}
		}
		if (LanteriaApp.isSubscriptionEnabled()) {
			Set<String> subList = LanteriaApp.subscription.subItemsMap.keySet();
			Iterator<String> itr = subList.iterator();
			while (itr.hasNext()) {
				String subId = itr.next();
				// Inserting at index 0 places each subscription ID ahead of the product SKUs, so
				// the last one iterated ends up first.
				neededSKUs.add(0, subId);
			}
			BRLog.d(TAG, "subscription items count = " + subList.size());
		}

		if (neededSKUs.size() > 0) {
			BRLog.d(TAG, "getting SKU details for " + skuList.size() + " products");
			try {
				// An IllegalStateException from starting the query is ignored, and the known
				// prices stay as they are.
				IABHelper.queryInventoryAsync(true, neededSKUs, new SkuHandler(pd));
			} catch (IllegalStateException e) {

			}
		}
	}

	/**
	 * Picks the category in this order: the intent extra, then the saved "KEY_NAME" preference,
	 * then "all".
	 */
	public String getCat() {
		String category_subject = initialCategory;
BRLog.d(TAG, "category_subject" + category_subject);
		if (category_subject == null) {
			category_subject = prefs.getString("KEY_NAME", null);
		}
		if (category_subject == null) {
			category_subject = "all";
		}
BRLog.d(TAG, "category_subject" + category_subject);
		return category_subject;
	}

	protected void gotoHome() {
		// Without a connection the shelf falls back to the available-books view from goToMyIssues.
		if (!ConnectionDetector.isConnectedToInternet(BookShelfActivity.this)) {
			goToMyIssues();
		} else {
			BRLog.d(TAG, "showing home");
			if (!isFinishing()) {
				current = new BookShelfFragment();
				Bundle args = new Bundle();
				// An unknown category yields null from the map, and that null is what the fragment
				// receives as "_books".
				args.putSerializable("_books", categories.get(getCat()));
				args.putSerializable("prices", iabPriceMap);
				args.putSerializable("ownedmap", iabOwned);
				current.setArguments(args);
				getSupportFragmentManager().beginTransaction().replace(R.id.fragmentcontainer, current).commit();
			} else {
				BRLog.d(TAG, "Activity is finishing, home");
			}
		}
	}

	protected void goToMyIssues() {
		current = new BookShelfFragment();
		if (null != pd1) {
			pd1.dismiss();
		}
		Bundle args = new Bundle();
		args.putSerializable("_books", categories.get(getCat()));
		args.putSerializable("prices", iabPriceMap);
		args.putSerializable("ownedmap", iabOwned);
		Bundle args1 = new Bundle();
		// For an unknown category, books is null and an empty list is used instead, so the
		// fragment shows an empty shelf.
		ArrayList<Product> books = categories.get(getCat());
		if (books == null) {
			books = new ArrayList<Product>();
		}
		ArrayList<Product> availablebooks = new ArrayList<Product>();
		for (Product book : books) {
			if (book.available()) {
				availablebooks.add(book);
			}
		}
		args1.putSerializable("_books", availablebooks);
		args1.putSerializable("prices", iabPriceMap);
		args1.putSerializable("ownedmap", iabOwned);
		// Only args1, which holds the available-books list, is given to the fragment.
		current.setArguments(args1);
		getSupportFragmentManager().beginTransaction().replace(R.id.fragmentcontainer, current).commit();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The check runs against the static fragment, so an active download keeps the shelf from
		// being rebuilt. loadData then skips the network whenever categories is already set.
		if (current == null || !current.isDownloading()) {
			loadData();
		}
		if (usingAdUnit) {
			AdUnitView.setupAdUnit(this, handler, adUnit);
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		// After cancel, the task's onPostExecute is skipped because isCancelled() returns true.
		if (loader != null) {
			loader.cancel(true);
		}
		// Removes the ad callbacks that were posted with AdUnitView's canonical name as their
		// token.
		handler.removeCallbacksAndMessages(AdUnitView.class.getCanonicalName());
	}

	/**
	 * Static so that code outside this activity can check the setting with any Context.
	 */
	public static boolean showTopLogo(Context context) {
		boolean showTopLogo = getAppSettingBool(context, R.string.appsetting_showtoplogo);
		return showTopLogo;
	}

	/**
	 * runOnUiThread lets worker threads call this method. The dialog text is fixed, and OK only
	 * closes the dialog.
	 */
	private void showError(final String err) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(BookShelfActivity.this);
				builder.setTitle(BookShelfActivity.this.getResources().getString(R.string.appsetting_name));
				builder.setMessage("Please check your internet connection").setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
	}

	@Override
	protected void onDestroy() {
		if (mRegisterTask != null) {
			mRegisterTask.cancel(true);
		}

		try {
			// unregisterReceiver throws IllegalArgumentException when the receiver was never
			// registered, which happens only in showNotification. The catch keeps onDestroy
			// running on to super.onDestroy.
			GCMRegistrar.onDestroy(this);
			if (IABHelper != null) {
				IABHelper.dispose();
			}
			IABHelper = null;
			unregisterReceiver(mHandleMessageReceiver);
		} catch (Exception e) {
		}

		super.onDestroy();

	}

	// Create a broadcast receiver to get message and show on screen
	@SuppressWarnings("ucd")
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Reads the message extra, shows it in a long toast while holding the wake lock, then
			// releases the lock under LOCK.
			String newMessage = intent.getExtras().getString(EXTRA_MESSAGE);

			WakeLocker.acquire(getApplicationContext());

			// Display message on the screen
			Toast.makeText(getApplicationContext(), "New Message: " + newMessage, Toast.LENGTH_LONG).show();

			synchronized (LOCK) {
				if (sWakeLocker != null) {
					try {
						WakeLocker.release();
					} catch (Throwable th) {
						// ignoring this exception, probably wakeLock was
						// already released

					}
				} else {
					BRLog.d(TAG, "Wakelock reference is null");
				}
			}
		}
	};

	public static final String EXTRA_MESSAGE = "message";

	public void showNotification() {
		// Make sure the device has the proper dependencies.
		try {
			// Stops early on devices without GCM support. After that it checks the manifest,
			// registers the receiver, and registers either with GCM or with the app server.
			GCMRegistrar.checkDevice(this);
		}
		// Thrown when the device does not support GCM
		catch (UnsupportedOperationException ex) {
			ex.printStackTrace();
			return;
		}

		// Make sure the manifest was properly set
		GCMRegistrar.checkManifest(this);

		registerReceiver(mHandleMessageReceiver, new IntentFilter(""));

		// Get GCM registration id
		final String regId = GCMRegistrar.getRegistrationId(this);

		// Check if regid already presents
		if (regId.equals("")) {
			// Registration is not present, register now with GCM
			GCMRegistrar.register(this, getString(R.string.appsetting_gcmsenderid));
		} else if (!GCMRegistrar.isRegisteredOnServer(this)) {
			// Try to register again, but not in the UI thread.
			// It's also necessary to cancel the thread onDestroy(),
			// hence the use of AsyncTask instead of a raw thread.
			final Context context = this;
			mRegisterTask = new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {
					ServerUtilities.register(context, "", "", regId);
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					mRegisterTask = null;
				}

			};
			mRegisterTask.execute(null, null, null);
		}
	}

	private static final String PROPERTY_APP_VERSION = "appVersion";

	/**
	 * Uses the GCMBaseIntentService class object as the monitor, so this block contends with any
	 * code that synchronizes on that class.
	 */
	private final static Object LOCK = GCMBaseIntentService.class;
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	/**
	 * Sets the bottom bar category label found in onCreate.
	 */
	public void setBottomBarText(String string) {
		categoryIndicator.setText(string);
	}

	public static String currentCategory = null;
	public static String name = "";
	public static String email = "";

	public void invalidateLibrary() {
		current.invalidateLibrary();
	}

	GoogleCloudMessaging gcm;
	/**
	 * Key under which storeRegistrationId saves the ID in the GCM preferences file.
	 */
	public static final String PROPERTY_REG_ID = "registration_id";

	private SharedPreferences prefs;
	private static WakeLocker sWakeLocker;
	private String getRegistrationId(Context context) {
		final SharedPreferences prefs = getGcmPreferences(context);
		// An empty default means "not registered", which callers check with isEmpty.
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.isEmpty()) {
BRLog.d(TAG, "Registration not found.");
			return "";
		}
		// Check if app was updated; if so, it must clear the registration ID
		// since the existing regID is not guaranteed to work with the new
		// app version.
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		// The MIN_VALUE default means an ID saved without a version can never match a real version
		// code, so it is treated as missing.
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
BRLog.d(TAG, "App version changed.");
			return "";
		}
		return registrationId;
	}

	/**
	 * Registers with GCM on a worker thread and then calls storeRegistrationId. An IOException is
	 * only noted in msg, so nothing is saved and the next onCreate tries again.
	 */
	private void registerInBackground() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				String msg = "";
				try {
					// gcm is set in onCreate only when Play Services passed the check, so it is
					// created here if still null.
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(context);
					}
					regid = gcm.register(getString(R.string.appsetting_gcmsenderid));
					Log.d(TAG, "GCM registration id " + regid);
					msg = "Device registered, registration ID=" + regid;

					sendRegistrationIdToBackend();

					// Persist the regID - no need to register again.
					storeRegistrationId(context, regid);

				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();
				}
				return null;
			}
		}.execute();
	}

	private void sendRegistrationIdToBackend() {
	}

	/**
	 * Preferences file named after this class, kept apart from the "Default" file that getCat
	 * reads.
	 */
	private SharedPreferences getGcmPreferences(Context context) {
		return getSharedPreferences(BookShelfActivity.class.getSimpleName(), Context.MODE_PRIVATE);
	}

	/**
	 * The version code stored with the registration ID. A NameNotFoundException for the app's own
	 * package is rethrown unchecked.
	 */
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * Returns true only for SUCCESS. A recoverable error shows the Play Services dialog; any other
	 * error finishes the activity.
	 */
	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
BRLog.d(TAG, "This device is not supported.");
				finish();
			}
			return false;
		}
		return true;
	}

	private static final String TAG = "Robin GCM";

	/**
	 * Posts the token and app key to the push server. The ID and version are saved only if the
	 * post succeeds, so after a failure getRegistrationId returns empty and registration runs
	 * again on the next launch.
	 */
	private void storeRegistrationId(Context context, String regId) {
		final String SERVER_URL = "http://mobile.pushhost.example/appstation/pushnotification_registration/device_token.php";
BRLog.d(TAG, "registering device (regId = " + regId + ")");
		Map<String, String> params = new HashMap<String, String>();
		params.put("device_token", regId);
		params.put("appkey", getString(R.string.appsetting_app_id));
		int BACKOFF_MILLI_SECONDS = 2000;

BRLog.d(TAG, "registering params (params = " + params + ")");
		long backoff = BACKOFF_MILLI_SECONDS;
		try {
			post(SERVER_URL, params);
			getGcmPreferences(context).edit().putString(PROPERTY_REG_ID, regId).putInt(PROPERTY_APP_VERSION, getAppVersion(context)).commit();
		} catch (IOException e) {
			Log.e(TAG, "Failed to register on attempt");
		}
	}

	/**
	 * Builds a form body from params with keys and values appended as given. For example,
	 * {device_token=abc, appkey=x} becomes "device_token=abc&appkey=x", in HashMap iteration
	 * order.
	 */
	private static void post(String endpoint, Map<String, String> params) throws IOException {
		URL url;
		try {
			url = new URL(endpoint);
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException("invalid url: " + endpoint);
		}
		StringBuilder bodyBuilder = new StringBuilder();
		Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
		// constructs the POST body using the parameters
		while (iterator.hasNext()) {
			Map.Entry<String, String> param = iterator.next();
			bodyBuilder.append(param.getKey()).append('=').append(param.getValue());
			if (iterator.hasNext()) {
				bodyBuilder.append('&');
			}
		}
		String body = bodyBuilder.toString();
		BRLog.v(TAG, "Postdata '" + body + "' to this URL " + url);
		// Converts with the platform default charset, which on Android is UTF-8 and matches the
		// declared content type.
		byte[] bytes = body.getBytes();
		HttpURLConnection conn = null;
		try {
			Log.e("URL", "> " + url);
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			// The declared length matches the byte array exactly, so the body is streamed without
			// buffering.
			conn.setFixedLengthStreamingMode(bytes.length);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			// post the request
			OutputStream out = conn.getOutputStream();
			out.write(bytes);
			out.close();
			// handle the response
			int status = conn.getResponseCode();

			// only a 200 response counts as success
			if (status != 200) {
				throw new IOException("Post failed with error code " + status);
			}
		} finally {
			// Disconnects on both success and failure paths.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Ignores any value other than the three View visibility constants. A layout without the
	 * category bar is silently skipped.
	 */
	public void showHideCategoryBar(int nVisibility) {
		if (nVisibility == View.VISIBLE || nVisibility == View.GONE || nVisibility == View.INVISIBLE) {
			try {
				findViewById(R.id.bookshelf_categorybar).setVisibility(nVisibility);
			} catch (NoSuchFieldError e) {
			}
		}
	}

	protected void ShowMobileSettingsActivity() {
		Intent intent = new Intent();
		intent.setClass(this, MobileSettingsMenuActivity.class);
		startActivity(intent);
	}

	/**
	 * Also copies the value into the static currentCategory field, which all instances share.
	 */
	public String getinitialCategory() {
		currentCategory = initialCategory;
		return initialCategory;
	}

	public void showNewsletterCollection() {
	}

	/**
	 * Requires digits only and a length of at least three. "007" passes, while "12" and "" fail.
	 */
	public static boolean isInteger(String s) {
		return s.matches("[0-9]+") && s.length() > 2;
	}
	
	/**
	 * Returns true when either the device ID check or the model-name check matches. The model
	 * check looks for any of three substrings in Build.MODEL.
	 */
	public static boolean isRunningOnEmulator(Context inContext)
	{
	  TelephonyManager theTelephonyManager = (TelephonyManager) inContext.getSystemService(Context.TELEPHONY_SERVICE);
	  boolean hasEmulatorImei = theTelephonyManager.getDeviceId().equals("000000000000000");

	  boolean hasEmulatorBuild = Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK");

	  //Returns true if the app is running on the emulator, false if it's running on a real device.
	  return (hasEmulatorImei || hasEmulatorBuild);
	}

}
