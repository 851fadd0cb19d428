package de.ixdalia.androidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.android.vending.billing.util.Inventory;
import com.lanteria.eduapp.LanteriaApp;
import com.lanteria.eduapp.activities.AppInfoActivity;
import com.lanteria.eduapp.activities.BookShelfActivity;
import com.lanteria.eduapp.activities.ChangeSubjectActivity;
import com.lanteria.eduapp.activities.WebViewActivity;
import com.lanteria.eduapp.api.API;
import com.lanteria.eduapp.dialogs.CheckConnectionDialog;
import com.lanteria.eduapp.dialogs.DownloadProgressDialog;
import com.lanteria.eduapp.dialogs.PurchaseLoginDialog;
import com.lanteria.eduapp.mobile.MobileSettingsMenuActivity;
import com.lanteria.eduapp.views.MainMenuView;
import com.radaee.reader.activities.PlayerViewDemoActivity;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import library.bookreader.api.model.Product;
import library.bookreader.drm.DRMProvider;
import library.bookreader.jpegreader.JpgReaderActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The shelf's jobs: browse, download, buy or log in, log out, delete, video, search all, links, read online, offline. */
@RunWith(RobolectricTestRunner.class)
public class ShelfTest {

	/**
	 * Titles the shelf lists, in order, on the German and English tabs; NONE is what a tab or view
	 * with no book here shows.
	 */
	private static final List<String> GERMAN = Arrays.asList("ASMC Demo-Katalog", "ASMC Werkzeugkatalog", "ASMC Premium-Handbuch");
	private static final List<String> ENGLISH = Arrays.asList("ASMC Tool Catalogue", "ASMC Product Video");
	private static final List<String> NONE = Collections.emptyList();
	/**
	 * Prefix of every page and media URL the tests expect the app to open.
	 */
	private static final String SERVER = StubServer.BASE_URL;

	/**
	 * Background work caught between hold() and release(). JUnit makes a new instance for each
	 * test, so each test starts with an empty list.
	 */
	private final List<Runnable> held = new ArrayList<Runnable>();

	/** The billing stand-in's paid skus are kept for the whole run: no test sees another's purchase. */
	@Before
	@After
	public void forgetPurchases() throws Exception {
		// get(null) reads the field from the class itself, so paidSkus has to be static. Clearing
		// it after the test as well as before means a test that fails midway leaves no purchase
		// behind.
		Field paid = Inventory.class.getDeclaredField("paidSkus");
		paid.setAccessible(true);
		((Set<?>) paid.get(null)).clear();
	}

	@Test
	public void tabsShowTheirCategoryAllAndMyIssuesTheirBooksAndAChosenSubjectOpensItsShelf() {
		// One downloaded German book, so My Issues on the German tab lists exactly that book.
		AppHost.unzipBook("asmc_katalog_de");
		final AppHost host = shelf();
		assertEquals(GERMAN, host.shelf());
		host.tap("btn_english");
		assertEquals(ENGLISH, host.shelf());
		host.tap("btn_french");
		assertEquals(NONE, host.shelf());
		host.tap("btn_russian");
		assertEquals(NONE, host.shelf());
		// My Issues on the English tab is empty because the only downloaded book is German.
		host.tap("my_issues");
		assertEquals(NONE, host.shelf());
		host.tap("btn_german");
		host.tap("my_issues");
		assertEquals(Arrays.asList("ASMC Werkzeugkatalog"), host.shelf());
		host.tap("all_issues");
		assertEquals(GERMAN, host.shelf());

		// Change subject opens its own activity; picking a subject sends the user back to a
		// reloaded shelf.
		host.tap("change_sub");
		assertSame(ChangeSubjectActivity.class, host.current.getClass());
		host.tap("btn_sciences");
		// The shelf for the new subject loads asynchronously, so the test waits until the shelf
		// activity is in front and its titles are filled.
		host.until(() -> host.current.getClass() == BookShelfActivity.class && !host.shelf().isEmpty());
		assertEquals(Arrays.asList("ASMC Science Video"), host.shelf());
	}

	@Test
	public void aFreeBookDownloadsWithProgressUnzipsAndOpensInTheReaderThoughTheShelfResumesMeanwhile() {
		final AppHost host = shelf();
		GridView grid = grid(host);
		// Held before the touch, so the download cannot run until after the pause and resume
		// below.
		hold();
		touchBook(host, 0, "issue_img", false);
		final Dialog progress = host.dialog();
		assertTrue(progress instanceof DownloadProgressDialog);
		assertTrue(AppHost.texts(progress.getWindow().getDecorView()).contains("ASMC Demo-Katalog"));
		// the user leaves the app and comes back while the book downloads: the shelf keeps the download
		new Instrumentation().callActivityOnPause(host.current);
		new Instrumentation().callActivityOnResume(host.current);
		host.pass(500);
		// The same GridView instance proves that pausing and resuming did not replace the grid
		// while the download was pending.
		assertSame(grid, grid(host));
		release();

		host.until(() -> dialogSays(host, "Do you want to open this issue?"));
		assertFalse(progress.isShowing());
		// The backreference requires the done count to equal the total: "512 of 512 KB" matches,
		// "256 of 512 KB" does not. (?s) lets .* cross the dialog's line breaks. The dismissed
		// dialog's views can still be read.
		assertTrue(AppHost.texts(progress.getWindow().getDecorView()).matches("(?s).*\\b(\\d+) of \\1 KB\n.*"));
		// The unzipped database sits in a folder named after the book, inside another folder of
		// the same name.
		assertTrue(new File(LanteriaApp.getDataDirectory(), "asmc_jpg_demo/asmc_jpg_demo/asmc_jpg_demo.db").isFile());
		answer(host, DialogInterface.BUTTON_POSITIVE);
		host.until(() -> host.current instanceof ASMCJpgReaderActivity);
		// The reader receives the downloaded book as the serializable extra "book".
		assertEquals("asmc_jpg_demo", ((Product) host.current.getIntent().getSerializableExtra("book")).ID);
	}

	@Test
	public void aBookWithoutAnAndroidLocationDownloadsFromItsLocationAndAZipBrokenOffOpensNothing() throws Exception {
		final AppHost host = shelf();
		// the catalogue's <locandroid> of the book is empty
		((Product) grid(host).getAdapter().getItem(0)).set_locandroid("");
		// The first hold and release let the download task start. The second hold catches the
		// unzip task that the finished download hands to AsyncTask.
		hold();
		touchBook(host, 0, "issue_img", false);
		release();
		hold();
		// the download is done once its unzipping waits to run; the zip then breaks off halfway
		host.until(() -> !held.isEmpty());
		File zip = new File(LanteriaApp.getDataDirectory(), "asmc_jpg_demo.zip");
		try (RandomAccessFile broken = new RandomAccessFile(zip, "rw")) {
			// Halving the length, for example 2000 bytes to 1000, leaves an archive that cannot be
			// unzipped completely.
			broken.setLength(zip.length() / 2);
		}
		release();
		host.pass(3000);
		// A failed unzip neither offers to open the book nor leaves its folder behind.
		assertFalse(dialogSays(host, "Do you want to open this issue?"));
		assertFalse(new File(LanteriaApp.getDataDirectory(), "asmc_jpg_demo").exists());
	}

	@Test
	public void aPaidBooksLoginIsRefusedByTheLicenceServerAndOnlyAPaidPurchaseDownloadsIt() {
		final AppHost host = shelf();
		// Cleared first, so that get(0) below is this test's own login post.
		StubServer.clearPosted();
		touchBook(host, 2, "download_btn", false);
		assertTrue(host.dialog() instanceof PurchaseLoginDialog);
		((EditText) host.view("purchase_login_username")).setText("kunde");
		((EditText) host.view("purchase_login_password")).setText("geheim");
		host.tap("purchase_login_login");
		host.until(() -> "The login details are wrong for this issue.".equals(ShadowToast.getTextOfLatestToast()));
		Map<String, String> form = StubServer.parseForm(StubServer.getPosted("/login").get(0));
		// Joining the three posted fields into one string lets a single assertion show all of them
		// when it fails.
		assertEquals("asmc_premium_de kunde geheim", form.get("bookid") + " " + form.get("username") + " " + form.get("password"));
		// After the refusal the login dialog stays open and no book folder has been created.
		assertTrue(host.dialog() instanceof PurchaseLoginDialog);
		assertFalse(premium().getRootDirectory().exists());

		// The purchase succeeds only once this sku is marked paid; anUnpaidPurchase covers the
		// case without it.
		Inventory.markPaid("asmc_premium_de");
		host.tap("purchase_login_buy");
		host.until(() -> dialogSays(host, "Do you want to open this issue?"));
		// The last launched activity is the billing one, and it was started with the book's id as
		// its "sku" extra.
		Activity billing = host.activities.get(host.activities.size() - 1);
		assertEquals("PurchasePassportActivity asmc_premium_de", billing.getClass().getSimpleName() + " " + billing.getIntent().getStringExtra("sku"));
		assertTrue(ShadowToast.showedToast("Issue purchased"));
		assertTrue(new File(premium().getLocation(), "asmc_premium_de.db").isFile());
		answer(host, DialogInterface.BUTTON_NEGATIVE);
	}

	@Test
	public void withBillingOnButNoPlayStoreTheShelfStillLoadsAndAPaidBookStaysLocked() {
		StubServer.start();
		final AppHost host = new AppHost();
		// Launched directly instead of through start(), so this shelf runs with the billing
		// setting switched on.
		host.launch(BillingShelf.class, new Intent());
		host.until(() -> !host.shelf().isEmpty());
		assertEquals(GERMAN, host.shelf());
		touchBook(host, 2, "download_btn", false);
		// With no completed purchase, the paid book still opens the login-or-purchase dialog.
		assertTrue(host.dialog() instanceof PurchaseLoginDialog);
	}

	@Test
	public void logoutFromTheSettingsMenuSaysSoAlsoOverTheShelf() {
		final AppHost host = shelf();
		host.tap("setting");
		assertSame(MobileSettingsMenuActivity.class, host.current.getClass());
		// The settings list's items are plain strings, which is what chooseItem compares against.
		chooseItem(AppHost.find(host.current.getWindow().getDecorView(), ListView.class), "Logout");
		assertEquals("You have been logged out.", ShadowToast.getTextOfLatestToast());
		// The default of true makes this fail if the key was never written.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(host.current).getBoolean("loggedin", true));

		// a tablet shows the same menu over the shelf, which logout refreshes
		host.current.finish();
		// Closing the settings activity returns to the shelf. Resetting the toasts ensures the
		// next assertion can only see the second logout's toast.
		host.pass(200);
		ShadowToast.reset();
		// A MainMenuView built on the shelf activity stands in for the tablet's menu shown over
		// the shelf.
		chooseItem(AppHost.find(new MainMenuView(host.current), ListView.class), "Logout");
		assertEquals("You have been logged out.", ShadowToast.getTextOfLatestToast());
		// The logout refreshes the shelf, which still lists the German tab's books.
		assertEquals(GERMAN, host.shelf());
	}

	@Test
	public void aLongPressConfirmedDeletesADownloadedBook() {
		Product book = AppHost.unzipBook("asmc_katalog_de");
		final AppHost host = shelf();
		// "Read" marks a downloaded book; after the deletion the same button reads "Download".
		assertEquals("Read", button(host, 1).getText().toString());
		// A long press on the cover is what asks to delete the book.
		touchBook(host, 1, "issue_img", true);
		assertTrue(dialogSays(host, "Do you want to delete this issue?"));
		answer(host, DialogInterface.BUTTON_POSITIVE);
		assertFalse(book.getRootDirectory().exists());
		// Both the unzipped folder and the downloaded zip are removed.
		assertFalse(new File(LanteriaApp.getDataDirectory(), book.getZipName()).exists());
		assertEquals("Download", button(host, 1).getText().toString());
	}

	@Test
	public void theVideoProductPlaysInThePlayerWithoutAYouTubeApp() {
		final AppHost host = shelf();
		host.tap("btn_english");
		// The second book on the English tab is the video product; its button goes straight to the
		// player.
		touchBook(host, 1, "download_btn", false);
		host.until(() -> host.current instanceof PlayerViewDemoActivity);
		WebView player = AppHost.find(host.current.getWindow().getDecorView(), WebView.class);
		// The player's web view loads the video's watch page directly.
		assertEquals("https://www.youtube.com/watch?v=M7lc1UVf-VE", shadowOf(player).getLastLoadedUrl());
	}

	@Test
	public void searchAllFindsAWordInTheDownloadedBooksAndOpensTheReaderOnItsPage() {
		AppHost.unzipBook("asmc_jpg_demo");
		// a book whose folder holds no book yet: its search fails and says so, the others' results show
		LanteriaApp.getDataDirectory("asmc_katalog_de").mkdirs();
		final AppHost host = shelf();
		host.tap("home_search_all");
		// The search field opens in a popup window, found as the latest popup Robolectric
		// recorded.
		View search = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		EditText word = AppHost.find(search, EditText.class);
		word.setText("Hydraulik");
		// Sends the keyboard's search action, as pressing Search on the keyboard does.
		word.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		final ListView results = AppHost.find(search, ListView.class);
		host.until(() -> results.getAdapter() != null);
		assertEquals("The search failed.", ShadowToast.getTextOfLatestToast());
		// Two rows: the book's title as a header, then a hit on page 3. The book whose search
		// failed adds no row.
		assertEquals(2, results.getAdapter().getCount());
		assertEquals("ASMC Demo-Katalog\n", AppHost.texts(results.getAdapter().getView(0, null, results)));
		View page = results.getAdapter().getView(1, null, results);
		assertTrue(AppHost.texts(page).startsWith("Page 3\n"));
		// Position 1 is the hit row; clicking it should open the reader on that page.
		results.performItemClick(page, 1, 1);
		host.until(() -> host.current instanceof JpgReaderActivity && AppHost.texts(host.current.getWindow().getDecorView()).contains("Page: 3"));
		assertEquals("asmc_jpg_demo", ((Product) host.current.getIntent().getSerializableExtra("book")).ID);
	}

	@Test
	public void infoOpensAppInfoFacebookAndHomeOpenTheirPages() {
		final AppHost host = shelf();
		host.tap("home_facebook");
		// Links leave the app as view intents, recorded in host.outside; the last entry is the one
		// just sent.
		assertEquals(SERVER + "/pages/facebook.html", host.outside.get(host.outside.size() - 1).getDataString());
		host.tap("home_web");
		assertEquals(SERVER + "/pages/customerweb.html", host.outside.get(host.outside.size() - 1).getDataString());
		assertEquals(Intent.ACTION_VIEW, host.outside.get(host.outside.size() - 1).getAction());
		host.tap("titlebar_info");
		assertSame(AppInfoActivity.class, host.current.getClass());
	}

	@Test
	public void inTheReadOnlineModeABookReadsOnlineAndItsPdfOpensInTheViewer() {
		StubServer.start();
		final AppHost host = new AppHost();
		// ReadOnlineShelf switches on the read-online setting, which shows the read-online and PDF
		// buttons on each book.
		host.launch(ReadOnlineShelf.class, new Intent());
		host.until(() -> !host.shelf().isEmpty());
		touchBook(host, 1, "bookview_readonline", false);
		assertSame(WebViewActivity.class, host.current.getClass());
		assertEquals(SERVER + "/pages/katalog_de.html", host.current.getIntent().getStringExtra("url"));
		// Closes the web view activity and lets the shelf come back to the front before the next
		// touch.
		host.current.finish();
		host.pass(200);
		touchBook(host, 1, "bookview_downloadpdf", false);
		// The PDF is handed outside as a view intent instead of being downloaded into the app.
		assertEquals(SERVER + "/media/remote_doc.pdf", host.outside.get(host.outside.size() - 1).getDataString());
		assertEquals(Intent.ACTION_VIEW, host.outside.get(host.outside.size() - 1).getAction());
	}

	@Test
	public void offlineTheActionsThatNeedTheNetworkAskToCheckTheConnection() {
		final AppHost host = shelf();
		// With no active network the app treats itself as offline.
		shadowOf((ConnectivityManager) host.current.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// Checked in turn: a free book, the paid book, RSS and, on the English tab, the video.
		// Each one asks for a connection check, and each answer closes that dialog.
		touchBook(host, 0, "issue_img", false);
		assertTrue(host.dialog() instanceof CheckConnectionDialog);
		answer(host, DialogInterface.BUTTON_POSITIVE);
		touchBook(host, 2, "issue_img", false);
		assertTrue(host.dialog() instanceof CheckConnectionDialog);
		answer(host, DialogInterface.BUTTON_POSITIVE);
		host.tap("home_rss");
		assertTrue(host.dialog() instanceof CheckConnectionDialog);
		answer(host, DialogInterface.BUTTON_POSITIVE);
		host.tap("btn_english");
		touchBook(host, 1, "issue_img", false);
		assertTrue(host.dialog() instanceof CheckConnectionDialog);
		answer(host, DialogInterface.BUTTON_POSITIVE);
		// After all four answers the shelf is still in front and no download has started.
		assertSame(ASMCBookShelfActivity.class, host.current.getClass());
		assertFalse(new File(LanteriaApp.getDataDirectory(), "asmc_jpg_demo.zip").exists());
	}

	// the rules the jobs rest on

	@Test
	public void drmStatusIsFreeForAFreeBookAndAPaidOneNeedsPurchaseUntilItsPdfIsThere() throws Exception {
		DRMProvider drm = ((LanteriaApp) RuntimeEnvironment.getApplication()).getDRMProvider();
		assertEquals(DRMProvider.BookStatus.FREE, drm.getBookStatus(product("asmc_katalog_de")));
		Product premium = premium();
		assertEquals(DRMProvider.BookStatus.NEEDSPURCHASE, drm.getBookStatus(premium));
		// An empty file at the path getFile gives is enough to change the status to OWNED, so the
		// check depends only on the file existing.
		premium.getFile().getParentFile().mkdirs();
		assertTrue(premium.getFile().createNewFile());
		assertEquals(DRMProvider.BookStatus.OWNED, drm.getBookStatus(premium));
	}

	@Test
	public void allIssuesKeepsTheTabsCategoryAndAChosenSubjectHoldsForTheNextShelfButNotForTheTabs() {
		final AppHost host = shelf();
		host.tap("btn_english");
		host.tap("all_issues");
		assertEquals(ENGLISH, host.shelf());
		host.tap("change_sub");
		host.tap("btn_sciences");
		// the shelf as TermsOfApp or RegisterActivity start it, then the ASMC shelf as the next start of the app does
		host.launch(BookShelfActivity.class, new Intent());
		host.until(() -> !host.shelf().isEmpty());
		assertEquals(Arrays.asList("ASMC Science Video"), host.shelf());
		// The app's own shelf starts again on the German tab: the subject chosen before does not
		// carry over to the tabs.
		host.launch(ASMCBookShelfActivity.class, new Intent());
		host.until(() -> !host.shelf().isEmpty());
		assertEquals(GERMAN, host.shelf());
	}

	@Test
	public void cancellingADownloadDeletesItsPartialZipAndOpensNothing() throws Exception {
		final AppHost host = shelf();
		hold();
		touchBook(host, 0, "issue_img", false);
		File zip = new File(LanteriaApp.getDataDirectory(), "asmc_jpg_demo.zip");
		release();
		// the main looper does not run meanwhile, so the download can't finish on the shelf before the cancel
		for (long end = System.currentTimeMillis() + 60000; !zip.exists() && System.currentTimeMillis() < end;) {
			Thread.sleep(1);
		}
		assertTrue(zip.exists());
		// Cancelling while the zip is only partly written must remove it.
		host.tap("download_progress_cancel");
		host.pass(3000);
		assertFalse(zip.exists());
		assertFalse(new File(LanteriaApp.getDataDirectory(), "asmc_jpg_demo").exists());
		// Neither the progress dialog nor the question to open the book is left on screen.
		assertNull(host.dialog());
	}

	@Test
	public void anUnpaidPurchaseDownloadsNothingAndTheBookStaysLocked() {
		final AppHost host = shelf();
		touchBook(host, 2, "download_btn", false);
		// No sku was marked paid (forgetPurchases cleared them all), so the purchase fails.
		host.tap("purchase_login_buy");
		host.until(() -> "Failed to purchase issue".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(host.dialog());
		host.pass(2000);
		// Two more seconds pass with no download of the paid book's zip.
		assertFalse(new File(LanteriaApp.getDataDirectory(), "asmc_premium_de.zip").exists());
		// Touching the book again shows it is still locked.
		touchBook(host, 2, "download_btn", false);
		assertTrue(host.dialog() instanceof PurchaseLoginDialog);
		host.dialog().dismiss();
	}

	/** The ASMC shelf as a flavour in which one setting differs from this app's. */
	public abstract static class OneSettingShelf extends ASMCBookShelfActivity {
		/**
		 * Resource id of the string this flavour changes, and the value returned for it.
		 */
		private final int setting;
		private final String value;
		/**
		 * Built on the first call and then reused, so every call returns the same wrapper.
		 */
		private Resources resources;

		OneSettingShelf(int setting, String value) {
			this.setting = setting;
			this.value = value;
		}

		@Override
		public Resources getResources() {
			final Resources res = super.getResources();
			if (resources == null) {
				// Only lookups through getString(int) see the changed value; every other id and
				// accessor goes to the real resources.
				resources = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
					@Override
					public String getString(int id) {
						return id == setting ? value : res.getString(id);
					}
				};
			}
			return resources;
		}
	}

	/** With appsetting_usinghtmlpdfdownload=true, the shelf shows read online and the PDF download. */
	public static class ReadOnlineShelf extends OneSettingShelf {
		public ReadOnlineShelf() {
			// Public no-argument constructor, so the activity can be launched by its class.
			super(R.string.appsetting_usinghtmlpdfdownload, "true");
		}
	}

	/** With appsetting_disableiab=false the shelf uses billing, here without the Play Store. */
	public static class BillingShelf extends OneSettingShelf {
		public BillingShelf() {
			// "false" for disable means billing is on; the test runs it with no Play Store
			// present.
			super(R.string.appsetting_disableiab, "false");
		}
	}

	/**
	 * Starts the app as a user would and waits for the ASMC shelf with its titles. Most tests
	 * begin here.
	 */
	private static AppHost shelf() {
		final AppHost host = AppHost.start();
		host.until(() -> host.current instanceof ASMCBookShelfActivity && !host.shelf().isEmpty());
		return host;
	}

	private static GridView grid(AppHost host) {
		// The book grid lives inside the fragment container.
		return AppHost.find(host.view("fragmentcontainer"), GridView.class);
	}

	/** The download button of the book at that position on the shelf. */
	private static Button button(AppHost host, int position) {
		GridView grid = grid(host);
		// Selecting the position and requesting a layout brings that book's row on screen.
		// getChildAt counts only visible children, so the index is offset by the first visible
		// position: position 4 with position 2 first shown gives child 2.
		grid.setSelection(position);
		grid.requestLayout();
		host.pass(200);
		return (Button) grid.getChildAt(position - grid.getFirstVisiblePosition()).findViewById(R.id.download_btn);
	}

	/** Touches the view of that id name on the shelf's book at that position as a finger does: a tap, or a long press. */
	private static void touchBook(AppHost host, int position, String idName, boolean longPress) {
		// The id is looked up by name in the running activity's package, so any view id in the
		// book's cell can be named.
		GridView grid = grid(host);
		int id = host.current.getResources().getIdentifier(idName, "id", host.current.getPackageName());
		grid.setSelection(position);
		host.pass(200);
		View target = grid.getChildAt(position - grid.getFirstVisiblePosition()).findViewById(id);
		// Scrolls just enough to show the whole target with a 20 px margin. In a grid 800 px high
		// with the target's bottom at 900, min(0, 800 - 900 - 20) = -120 moves the row up by 120
		// px. A target that already fits gives 0, which puts the row at the top.
		grid.setSelectionFromTop(position, Math.min(0, grid.getHeight() - target.getBottom() - 20));
		host.pass(200);
		// Fetched again after the scroll, because the grid may have rebound its child views.
		target = grid.getChildAt(position - grid.getFirstVisiblePosition()).findViewById(id);
		int[] at = new int[2];
		target.getLocationOnScreen(at);
		// Touches the centre of the target in screen coordinates, the same ones the decor view's
		// touch dispatch uses.
		float x = at[0] + target.getWidth() / 2f, y = at[1] + target.getHeight() / 2f;
		View window = host.current.getWindow().getDecorView();
		long down = SystemClock.uptimeMillis();
		window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// 1000 ms is longer than the platform's long-press timeout and 100 ms is shorter, so the
		// same down and up give either a long press or a tap.
		host.pass(longPress ? 1000 : 100);
		// The up event keeps the down time of its gesture, so the two events form a single touch.
		window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		host.pass(500);
	}

	private static void chooseItem(ListView list, String text) {
		// Items must equal the text exactly, as strings. Each click passes a freshly made view for
		// the row. If no item matches, the helper fails the test with an AssertionError.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (text.equals(list.getAdapter().getItem(i))) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
				return;
			}
		}
		throw new AssertionError("no item " + text);
	}

	private static boolean dialogSays(AppHost host, String text) {
		// False when no dialog is showing; otherwise a substring check on all the texts in the
		// dialog.
		return host.dialog() != null && AppHost.texts(host.dialog().getWindow().getDecorView()).contains(text);
	}

	private static void answer(AppHost host, int which) {
		((AlertDialog) host.dialog()).getButton(which).performClick();
		host.pass(500);
	}

	private static Product product(String id) {
		// Starts the stub server so the catalogue can be fetched from the URL in the app's
		// settings. The book is found by its ID, and an unknown ID fails the test.
		StubServer.start();
		for (Product book : API.getData(RuntimeEnvironment.getApplication().getString(R.string.appsetting_xmlurl)).Store) {
			if (book.ID.equals(id)) {
				return book;
			}
		}
		throw new AssertionError("no book " + id);
	}

	private static Product premium() {
		return product("asmc_premium_de");
	}

	/** Keeps the background work started from now on from running until release(). */
	private void hold() {
		// Each AsyncTask's work goes to held::add instead of running.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
	}

	private void release() {
		// The executor is restored first, so work started by the released tasks runs normally and
		// is not held again.
		ShadowPausedAsyncTask.overrideExecutor(null);
		for (Runnable work : held) {
			// The held work runs on the real thread pool, in the order it was caught.
			AsyncTask.THREAD_POOL_EXECUTOR.execute(work);
		}
		held.clear();
	}
}
