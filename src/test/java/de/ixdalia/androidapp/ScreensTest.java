/*
 * Exercises the app's screens under Robolectric by driving real activities, dialogs and views
 * through an AppHost and checking them against a StubServer that serves pages, banners and feeds
 * and records form posts. Most tests either reach the filled shelf through shelf() or launch one
 * activity directly with AppHost.launch, then tap views by resource name and let simulated time
 * pass so posted work can run. Results are read from the intents collected in host.outside, from
 * ShadowToast and from the WebView shadow's last loaded address. Some tests change shared state,
 * such as stopping and restarting the stub server, clearing its posted requests, writing
 * preferences or installing a WebView shadow with history, so the order of their steps matters.
 */
package de.ixdalia.androidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.lanteria.eduapp.LanteriaApp;
import com.lanteria.eduapp.activities.AboutUs;
import com.lanteria.eduapp.activities.AppInfoActivity;
import com.lanteria.eduapp.activities.BookShelfActivity;
import com.lanteria.eduapp.activities.NEWSLETTER_CollectionActivity;
import com.lanteria.eduapp.activities.RegisterActivity;
import com.lanteria.eduapp.activities.TermsConditions;
import com.lanteria.eduapp.activities.TermsOfApp;
import com.lanteria.eduapp.activities.WebViewActivity;
import com.lanteria.eduapp.dialogs.CheckConnectionDialog;
import com.lanteria.eduapp.dialogs.RSSDialog;
import com.lanteria.eduapp.mobile.MobileMainActivity;
import com.lanteria.eduapp.mobile.MobileSettingsMenuActivity;
import com.lanteria.eduapp.rss.RSS;
import com.lanteria.eduapp.views.AdUnitView;
import com.lanteria.eduapp.views.GlobalSearchView;
import com.lanteria.eduapp.views.MainMenuView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import library.bookreader.api.model.AdUnitMeta;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import stubserver.StubServer;

/** The screens around the shelf: splash banners, ad unit, RSS, settings, newsletter, register, terms, web pages, mobile main, push. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * Waits until the shelf activity is in front and shelf() lists at least one title, so tests
	 * that start here can tap the shelf's views without racing the startup work.
	 */
	private static AppHost shelf() {
		final AppHost host = AppHost.start();
		host.until(() -> host.current instanceof ASMCBookShelfActivity && !host.shelf().isEmpty());
		return host;
	}

	/**
	 * String.valueOf turns a view that has loaded nothing into the text "null" instead of a null,
	 * so endsWith checks simply fail instead of throwing; the view must be a WebView or the cast
	 * throws ClassCastException.
	 */
	private static String loaded(View webView) {
		return String.valueOf(shadowOf((WebView) webView).getLastLoadedUrl());
	}

	/**
	 * Callers must have triggered an outgoing intent first: on an empty list get(-1) throws
	 * IndexOutOfBoundsException.
	 */
	private static Intent lastOutside(AppHost host) {
		return host.outside.get(host.outside.size() - 1);
	}

	/** Taps the row of a list that shows the text, as a finger on the list would. */
	private static void tapRow(AppHost host, ListView list, String text) {
		// Walks adapter positions but fetches rows from the list's children, which in a ListView
		// hold only the rows on screen, so i minus getFirstVisiblePosition maps a position to its
		// child view.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Matching is by prefix, and the first matching row wins; RSS rows carry their title
			// first, followed by date and body, so their title is enough to find them.
			if (AppHost.texts(list.getChildAt(i - list.getFirstVisiblePosition())).startsWith(text)) {
				// Passes the child view, its adapter position and its id, the same arguments a
				// real tap hands to the list's OnItemClickListener; pass(500) then lets work
				// posted by the click run.
				list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
				host.pass(500);
				return;
			}
		}
		throw new AssertionError("no row " + text);
	}

	@Test
	public void splashUnzipsTheBannersIntoAdBannersBeforeTheShelf() throws Exception {
		// Waits only for the shelf activity and not for its titles, because the banners must
		// already be unpacked by the time the shelf opens.
		final AppHost host = AppHost.start();
		host.until(() -> host.current instanceof ASMCBookShelfActivity);
		File banners = new File(LanteriaApp.getDataDirectory(), "adBanners");
		String[] names = banners.list();
		// File.list gives no fixed order, so the names are sorted before they are compared with
		// the four expected files.
		Arrays.sort(names);
		assertEquals(Arrays.asList("b1.html", "b1p.html", "b2.html", "b2p.html"), Arrays.asList(names));
		// Reading both copies as UTF-8 and comparing them checks that b1.html was unpacked
		// unchanged from the server's banner file.
		assertEquals(new String(Files.readAllBytes(new File(StubServer.getDataDir(), "ads/banners/b1.html").toPath()), "UTF-8"),
				new String(Files.readAllBytes(new File(banners, "b1.html").toPath()), "UTF-8"));
	}

	@Test
	public void adUnitShowsTheBottomStripBannersInTurnAndATapOpensTheBannersAddress() {
		final AppHost host = shelf();
		final View ad = host.view("home_adunit");
		host.until(() -> loaded(ad).endsWith("/adBanners/b1.html"));
		// Comparing the URI path with File.toURI().getPath() checks that the unit shows the
		// unpacked local file under the data directory, not the server's copy.
		assertEquals(new File(LanteriaApp.getDataDirectory(), "adBanners/b1.html").toURI().getPath(), Uri.parse(loaded(ad)).getPath());
		touch(host, ad);
		assertEquals(Intent.ACTION_VIEW, lastOutside(host).getAction());
		assertEquals(StubServer.BASE_URL + "/pages/ad1.html", lastOutside(host).getDataString());

		// Nine seconds of simulated time must leave b1 in place; only after that does until wait
		// for the change to b2.
		host.pass(9000);
		assertTrue(loaded(ad).endsWith("/adBanners/b1.html"));
		host.until(() -> loaded(ad).endsWith("/adBanners/b2.html"));
		touch(host, ad);
		assertEquals(StubServer.BASE_URL + "/pages/ad2.html", lastOutside(host).getDataString());
		// the fullscreen banner is not a bottom strip: the unit goes back to the first
		host.until(() -> loaded(ad).endsWith("/adBanners/b1.html"));
	}

	private static void touch(AppHost host, View v) {
		// Down and up use the same downTime t and the same point, with the up 50 ms later, so the
		// view sees one short tap; pass(100) lets work posted by the touch run.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		host.pass(100);
	}

	@Test
	public void rssShowsTheFeedAndATapOpensTheItemsPageAndOfflineAskToConnect() {
		final AppHost host = shelf();
		host.tap("home_rss");
		// The feed loads in the background, so the test waits both for the RSSDialog and for its
		// list to hold three rows.
		host.until(() -> host.dialog() instanceof RSSDialog && ((ListView) host.view("rss_list")).getChildCount() == 3);
		ListView list = (ListView) host.view("rss_list");
		String first = AppHost.texts(list.getChildAt(0));
		// The first row's text is its title, a date containing " 2024 " and the body, each
		// followed by a newline.
		assertTrue(first, first.startsWith("New tool catalogue\n") && first.contains(" 2024 ")
				&& first.endsWith("The 2024 tool catalogue is out.\n"));

		tapRow(host, list, "Workshop tour video");
		// A feed item opens inside the app in WebViewActivity, not through an outside intent.
		assertTrue(host.current instanceof WebViewActivity);
		assertEquals(StubServer.BASE_URL + "/pages/news2.html", loaded(host.view("webview_webview")));

		// Closing the page and the dialog returns to the shelf; setActiveNetworkInfo(null) then
		// makes ConnectivityManager report no network, so the next tap shows CheckConnectionDialog
		// instead of loading the feed.
		host.current.finish();
		host.dialog().dismiss();
		host.pass(100);
		shadowOf((ConnectivityManager) host.current.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		host.tap("home_rss");
		assertTrue(host.dialog() instanceof CheckConnectionDialog);
		assertTrue(AppHost.texts(host.dialog().getWindow().getDecorView()).contains("Please check your internet connection"));
	}

	@Test
	public void phoneSettingsMenuOpensPagesMailAboutLogoutAndNewsletter() {
		final AppHost host = shelf();
		host.tap("setting");
		assertTrue(host.current instanceof MobileSettingsMenuActivity);
		final ListView menu = (ListView) host.view("popup_list");
		// On a phone the settings open as MobileSettingsMenuActivity, whose list holds these seven
		// entries in this order.
		assertEquals("Terms of use\nFeedback\nAbout\nHelp\nImprint\nLogout\nNewsletter\n", AppHost.texts(menu));

		tapRow(host, menu, "Terms of use");
		assertEquals(Intent.ACTION_VIEW + " " + StubServer.BASE_URL + "/pages/terms.html", lastOutside(host).getAction() + " " + lastOutside(host).getDataString());
		tapRow(host, menu, "Help");
		assertEquals(StubServer.BASE_URL + "/pages/help.html", lastOutside(host).getDataString());
		tapRow(host, menu, "Imprint");
		assertEquals(StubServer.BASE_URL + "/pages/imprint.html", lastOutside(host).getDataString());

		// Registers a mail app for ACTION_SEND with type message/rfc822 so Feedback finds a
		// handler; the recorded intent carries the mail intent in EXTRA_INTENT, as a chooser
		// intent does.
		installApp(new Intent(Intent.ACTION_SEND).setType("message/rfc822"), "com.google.android.gm", "com.google.android.gm.ComposeActivityGmail");
		tapRow(host, menu, "Feedback");
		Intent mail = lastOutside(host).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(Arrays.asList("feedback@example.com"), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));

		// Logout needs a logged-in state to clear; reading back with default true means a removed
		// key would also fail, so the key must remain and read false.
		PreferenceManager.getDefaultSharedPreferences(host.current).edit().putBoolean("loggedin", true).commit();
		tapRow(host, menu, "Logout");
		assertEquals(host.current.getString(R.string.loggedout), ShadowToast.getTextOfLatestToast());
		assertTrue(!PreferenceManager.getDefaultSharedPreferences(host.current).getBoolean("loggedin", true));

		tapRow(host, menu, "About");
		assertTrue(host.current instanceof TermsConditions);
		assertEquals("file:///android_asset/localhtmlfile_terms.html", loaded(host.view("web_terms_conditions")));
		// Finishing TermsConditions and passing time brings the menu back to the front, so the
		// next tapRow finds the Newsletter row.
		host.current.finish();
		host.pass(100);
		tapRow(host, menu, "Newsletter");
		assertTrue(host.current instanceof NEWSLETTER_CollectionActivity);
	}

	@Test
	public void tabletSettingsComeAsAPopupWithTheSameMenu() {
		// Only getString(int) is overridden: appsettings_isTablet answers "true" and every other
		// id goes to the real resources, which makes CheckDeviceType treat the device as a tablet
		// before the shelf starts.
		final Resources res = RuntimeEnvironment.getApplication().getResources();
		LanteriaApp.CheckDeviceType(new ContextWrapper(RuntimeEnvironment.getApplication()) {
			@Override
			public Resources getResources() {
				return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
					@Override
					public String getString(int id) {
						return id == R.string.appsettings_isTablet ? "true" : res.getString(id);
					}
				};
			}
		});
		final AppHost host = shelf();
		host.tap("setting");
		// On a tablet the same menu comes as a PopupWindow over the shelf instead of a new
		// activity, and a tap on an entry dismisses it.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing() && host.current instanceof ASMCBookShelfActivity);
		ListView menu = AppHost.find(popup.getContentView(), ListView.class);
		assertEquals("Terms of use\nFeedback\nAbout\nHelp\nImprint\nLogout\nNewsletter\n", AppHost.texts(menu));
		tapRow(host, menu, "Help");
		assertEquals(StubServer.BASE_URL + "/pages/help.html", lastOutside(host).getDataString());
		assertTrue(!popup.isShowing());
	}

	@Test
	public void newsletterPostsTheNameAndAddressToTheNewsletterServer() {
		final AppHost host = shelf();
		host.tap("setting");
		tapRow(host, (ListView) host.view("popup_list"), "Newsletter");
		// Clearing the recorded posts after opening the form means only the posts this form makes
		// are counted below.
		StubServer.clearPosted();
		final TextView email = (TextView) host.view("edt_email");
		((TextView) host.view("edt_firstname")).setText("Erika");
		((TextView) host.view("edt_lastname")).setText("Muster");
		host.tap("btn_confirm_newsletter");
		// With the address left empty, the error text is written into the email field itself.
		assertEquals("Invalid eMail", email.getText().toString());

		email.setText("erika@example.com");
		final TextView confirm = (TextView) host.view("btn_confirm_newsletter");
		// with the server out of reach the form says so and stays for another try
		StubServer.stop();
		host.tap("btn_confirm_newsletter");
		host.until(() -> "Please check your internet connection and try again.".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(confirm.isEnabled() && !"Vielen Dank!".equals(confirm.getText().toString()));
		StubServer.start();
		host.tap("btn_confirm_newsletter");
		host.until(() -> "Vielen Dank!".equals(confirm.getText().toString()));
		List<String> posts = StubServer.getPosted("/newsletter/collect_mails.php");
		assertEquals(1, posts.size());
		// The posted body carries the fixed appname field besides the three values typed into the
		// form.
		assertEquals("{appname=mgames, firstname=Erika, lastname=Muster, email=erika@example.com}", StubServer.parseForm(posts.get(0)).toString());
	}

	@Test
	public void registerStoresNameAndEmailAndOpensTheShelfOrAsksForTheEmptyField() {
		// A bare AppHost skips the splash, so the stub server is started by hand before launching
		// RegisterActivity directly.
		final AppHost host = new AppHost();
		StubServer.start();
		host.launch(RegisterActivity.class, new Intent());
		((TextView) host.view("txtName")).setText("Erika Muster");
		host.tap("btnRegister");
		// With the email empty the screen shows a dialog and stays; the dialog is dismissed so the
		// next tap reaches the form.
		assertTrue(AppHost.texts(host.dialog().getWindow().getDecorView()).contains("Please enter your details"));
		host.dialog().dismiss();

		((TextView) host.view("txtEmail")).setText("erika@example.com");
		host.tap("btnRegister");
		// With both fields filled, registering opens BookShelfActivity with name and email as
		// extras and saves them under user_name and email_address in the "Default" preferences.
		assertEquals(BookShelfActivity.class, host.current.getClass());
		assertEquals("Erika Muster erika@example.com", host.current.getIntent().getStringExtra("name") + " " + host.current.getIntent().getStringExtra("email"));
		SharedPreferences prefs = host.current.getSharedPreferences("Default", Context.MODE_PRIVATE);
		assertEquals("Erika Muster erika@example.com", prefs.getString("user_name", null) + " " + prefs.getString("email_address", null));
	}

	@Test
	public void termsShowTheAssetPageAndAcceptingOpensTheShelf() {
		final AppHost host = new AppHost();
		StubServer.start();
		host.launch(TermsOfApp.class, new Intent());
		assertEquals("file:///android_asset/localhtmlfile_terms.html", loaded(host.view("web_terms_of_apps")));
		host.tap("btn_not_accept");
		assertTrue(AppHost.texts(host.dialog().getWindow().getDecorView()).contains("To Continue you must accept terms."));
		host.dialog().dismiss();

		host.tap("btn_accept");
		// getInt with default 0 makes a missing key fail the check, so accepting must have written
		// term_accept as 1.
		assertEquals(1, host.current.getSharedPreferences("Default", Context.MODE_PRIVATE).getInt("term_accept", 0));
		assertEquals(BookShelfActivity.class, host.current.getClass());
	}

	@Test
	public void webPageShareButtonsAskThePageForItsPageAndShareTheLink() {
		final AppHost host = new AppHost();
		String page = StubServer.BASE_URL + "/pages/news1.html";
		host.launch(WebViewActivity.class, new Intent().putExtra("title", "ASMC Demo").putExtra("url", page).putExtra("displaywidget", true));
		WebView web = (WebView) host.view("webview_webview");
		assertEquals(page, loaded(web));

		host.tap("widget_link");
		// Each share button first makes the page raise an alert with "getcurrentpage*" and its
		// page number; answerAlert plays that alert back, so "getcurrentpage*4" yields the copied
		// link page + "?pn=4".
		assertEquals("javascript:alert('getcurrentpage*' + getCurrentPageURL())", loaded(web));
		answerAlert(host, web, "getcurrentpage*4");
		ClipboardManager clipboard = (ClipboardManager) host.current.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(page + "?pn=4", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("link copied to clipboard", ShadowToast.getTextOfLatestToast());

		host.tap("widget_email");
		answerAlert(host, web, "getcurrentpage*5");
		assertEquals("message/rfc822", lastOutside(host).getType());
		assertEquals("Check out the ASMC Demo of SPRINGnews: " + page + "?pn=5", lastOutside(host).getStringExtra(Intent.EXTRA_TEXT));

		host.tap("widget_twitter");
		answerAlert(host, web, "getcurrentpage*5");
		// No app is registered for these two buttons, unlike the mail app in the settings test, so
		// each ends in a "not installed" toast.
		assertEquals("Twitter is not installed", ShadowToast.getTextOfLatestToast());
		host.tap("widget_facebook");
		answerAlert(host, web, "getcurrentpage*5");
		assertEquals("Facebook is not installed", ShadowToast.getTextOfLatestToast());
	}

	/** What the page's alert does: the WebView hands it to the activity's WebChromeClient. */
	private static void answerAlert(AppHost host, WebView web, String message) {
		// A one-element array lets the lambda record its call, as a lambda can only capture
		// effectively final locals.
		final boolean[] confirmed = new boolean[1];
		JsResult result = new JsResult(r -> confirmed[0] = true);
		// The receiver runs once the client completes the result with confirm() or cancel(), and
		// onJsAlert returning true means the client handled the alert itself.
		assertTrue(shadowOf(web).getWebChromeClient().onJsAlert(web, web.getUrl(), message, result) && confirmed[0]);
		host.pass(100);
	}

	@Test
	@Config(shadows = WebViewHistory.class)
	public void aboutUsPreviousAndNextGoThroughThePagesVisited() {
		final AppHost host = new AppHost();
		String first = StubServer.BASE_URL + "/pages/help.html";
		String second = StubServer.BASE_URL + "/pages/imprint.html";
		host.launch(AboutUs.class, new Intent().putExtra("url", first));
		WebView web = (WebView) host.view("web_about_us");
		assertEquals(first, web.getUrl());
		// a link on the page
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, second));
		assertEquals(second, web.getUrl());
		host.tap("previous_page");
		assertEquals(first, web.getUrl());
		host.tap("next_page");
		assertEquals(second, web.getUrl());
	}

	/** The WebView engine's history, which Robolectric's WebView does not keep. */
	@Implements(WebView.class)
	public static class WebViewHistory extends ShadowWebView {
		@Implementation
		protected void loadUrl(String url) {
			super.loadUrl(url);
			// Pushing every loaded address gives previous_page and next_page a history to move
			// through.
			pushEntryToHistory(url);
		}

		@Implementation
		protected boolean canGoBackOrForward(int steps) {
			WebBackForwardList history = copyBackForwardList();
			// For a history of two entries with the current index 1, steps -1 gives 0 and is
			// allowed, while steps 1 gives 2, which is not below the size 2, so it is refused.
			return history.getCurrentIndex() + steps >= 0 && history.getCurrentIndex() + steps < history.getSize();
		}
	}

	@Test
	public void mobileMainButtonsShowHomeSettingsSearchFacebookAndInfo() {
		final AppHost host = new AppHost();
		host.launch(MobileMainActivity.class, new Intent());
		View title = host.view("mobile_titlebar_id");
		View container = host.view("mobilefragmentcontainer");
		assertTrue(title.isShown());
		host.tap("settings");
		// Settings replaces the content of the fragment container with the menu and hides the
		// title bar; the home button shows the title bar again.
		assertTrue(AppHost.texts(container).startsWith("Terms of use\nFeedback\n") && !title.isShown());
		assertTrue(host.view("home_search_all").isShown());
		host.tap("home_search_all");
		assertTrue(AppHost.find(container, GlobalSearchView.class) != null);
		assertTrue(host.view("btn_home").isShown());
		host.tap("btn_home");
		assertTrue(title.isShown());
		host.tap("home_facebook");
		assertTrue(!title.isShown());
		assertTrue(host.view("btn_info").isShown());
		host.tap("btn_info");
		assertTrue(host.current instanceof AppInfoActivity);
	}

	@Test
	public void shelfAsksForAPushRegistrationWhichFailsAndGoesOn() {
		// Taking the counter before the shelf starts lets the wait below detect a register call
		// made during this test only.
		int before = GoogleCloudMessaging.registerCalls;
		StubServer.clearPosted();
		final AppHost host = shelf();
		host.until(() -> GoogleCloudMessaging.registerCalls > before);
		// Extra time lets any work that follows the failed registration run before the checks.
		host.pass(1000);
		assertEquals(Arrays.asList("ASMC Demo-Katalog", "ASMC Werkzeugkatalog", "ASMC Premium-Handbuch"), host.shelf());
		assertEquals(null, host.dialog());
		// A failed registration stores no registration_id, shows no dialog and posts no device
		// token, while the shelf still lists its three titles.
		assertEquals(null, host.current.getSharedPreferences("BookShelfActivity", Context.MODE_PRIVATE).getString("registration_id", null));
		assertEquals(0, StubServer.getPosted("/appstation/pushnotification_registration/device_token.php").size());
	}

	@Test
	public void rssDatesAreReadInTheirOwnTimeZone() {
		// Each string names the same instant: 10:30 at +0100 is 09:30 UTC, and 04:30 EST, five
		// hours behind UTC, is also 09:30 UTC, so getPubDate must use the zone written in the
		// text; the date itself serves as the failure message.
		long expected = 1709285400000L; // 2024-03-01 09:30 UTC
		for (String date : new String[] { "Fri, 01 Mar 2024 09:30:00 GMT", "Fri, 01 Mar 2024 10:30:00 +0100", "Fri, 01 Mar 2024 04:30:00 EST" }) {
			RSS.Channel.Item item = new RSS.Channel.Item();
			item.pubDate = date;
			assertEquals(date, expected, item.getPubDate().getTime());
		}
	}

	@Test
	public void adUnitTakesOnlyBottomStripBannersWhateverTheirCase() throws Exception {
		AppHost host = new AppHost();
		// The launched activity only provides a Context for AdUnitView; the metadata is built by
		// hand in insertion order, and an empty file is created for every banner so each one
		// exists on disk.
		Activity activity = host.launch(MobileSettingsMenuActivity.class, new Intent());
		AdUnitMeta meta = new AdUnitMeta();
		meta.ads = new LinkedHashMap<String, AdUnitMeta.Banner>();
		// The expected turns show that a bottom-strip key in mixed case is taken, while the
		// fullscreen key and top_banner_bottom_strip, which holds that text only later, are not.
		for (String key : new String[] { "banner_bottom_strip_1", "fullscreen_interstitial_1", "Banner_Bottom_Strip_2", "top_banner_bottom_strip" }) {
			AdUnitMeta.Banner banner = new AdUnitMeta.Banner();
			banner.landscape = key + ".html";
			meta.ads.put(key, banner);
			File file = new File(AdUnitView.getBannersDirectory(), banner.landscape);
			file.getParentFile().mkdirs();
			file.createNewFile();
		}
		AdUnitView ad = new AdUnitView(activity);
		// Calling run directly steps through the turns without waiting on the Handler; three runs
		// show both bottom-strip banners and wrap back to the first.
		AdUnitView.ChangeAd change = new AdUnitView.ChangeAd(activity, new Handler(), ad, meta);
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < 3; i++) {
			change.run();
			shown.add(loaded(ad).substring(loaded(ad).lastIndexOf('/') + 1));
		}
		assertEquals(Arrays.asList("banner_bottom_strip_1.html", "Banner_Bottom_Strip_2.html", "banner_bottom_strip_1.html"), shown);
		// a banner missing on disk gives its turn to the next one
		new File(AdUnitView.getBannersDirectory(), "Banner_Bottom_Strip_2.html").delete();
		// Blanking the view first makes sure the endsWith check below cannot pass on the banner
		// loaded before; the turn that would show banner 2 moves on to banner 1.
		ad.loadUrl("about:blank");
		change.run();
		assertTrue(loaded(ad).endsWith("/banner_bottom_strip_1.html"));
	}

	@Test
	public void menuIdsOutsideThisFlavoursListDoTheirPart() {
		AppHost host = new AppHost();
		Activity activity = host.launch(MobileSettingsMenuActivity.class, new Intent());
		Menu menu = new Menu(activity);
		menu.choose(6);
		menu.choose(7);
		host.pass(100);
		// Indexes 0 and 1 assume that ids 6 and 7 are the only outgoing intents since launch: 6
		// opens the terms page and 7 the wallet page.
		assertEquals(StubServer.BASE_URL + "/pages/terms.html", host.outside.get(0).getDataString());
		assertEquals(StubServer.BASE_URL + "/pages/wallet.html", host.outside.get(1).getDataString());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		prefs.edit().putBoolean("loggedin", true).commit();
		menu.choose(55);
		assertTrue(!prefs.getBoolean("loggedin", true));
		try {
			// The AssertionError is not an IllegalStateException, so it escapes the catch and
			// fails the test if id 8 is handled.
			menu.choose(8);
			throw new AssertionError("id 8 taken");
		} catch (IllegalStateException e) {
			// no such menu item
		}
	}

	static class Menu extends MainMenuView {
		Menu(Activity activity) {
			super(activity);
		}

		void choose(long id) {
			// Calls MainMenuView's MenuItemAction with the view's own context, so tests can choose
			// entries by id without any rows.
			MenuItemAction(getContext(), id);
		}
	}

	/** As a device would have it: an app with that activity answers the intent. */
	static void installApp(Intent intent, String packageName, String activityName) {
		// Both the activity info and its application info carry the package name; Robolectric's
		// package manager then offers this entry for an intent matching the given one.
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = packageName;
		info.activityInfo.name = activityName;
		info.activityInfo.applicationInfo = new ApplicationInfo();
		info.activityInfo.applicationInfo.packageName = packageName;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
	}
}
