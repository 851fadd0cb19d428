package de.ixdalia.androidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.VideoView;

import com.lanteria.eduapp.activities.AppInfoActivity;
import com.lanteria.eduapp.dialogs.DownloadFileProgressDialog;
import com.radaee.reader.activities.PlayerViewDemoActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import library.bookreader.api.model.Product;
import library.bookreader.jpegreader.JpegGalleryActivity;
import library.bookreader.jpegreader.JpgBookSliderActivity;
import library.bookreader.jpegreader.JpgBookSliderPageView;
import library.bookreader.jpegreader.JpgReaderActivity;
import library.bookreader.jpegreader.JpgVideoPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stubserver.StubServer;

/** The JPG readers on the sample book asmc_jpg_demo (issue 7, jobs 10-20 of server-and-jobs.md). */
@RunWith(RobolectricTestRunner.class)
public class JpgReaderTest {
	/**
	 * A plain host: the server is started by unzipBook, and the first activity is whichever reader
	 * the test opens.
	 */
	AppHost host = new AppHost();
	/**
	 * Unzipped once per test by open, unless a test prepares it first.
	 */
	Product book;

	@Test
	public void pagesTurnByTheBarAndBySwipingADoubleTapZoomsAndALongPressHidesTheBars() {
		open(ASMCJpgReaderActivity.class);
		assertEquals("Page: 1", text("page_no"));
		swipe(-1);
		shows(2);
		assertEquals("Page: 2", text("page_no"));
		host.tap("readernavbar_goto_last_page");
		shows(5);
		host.tap("readernavbar_previous_page_btn");
		shows(4);
		swipe(1);
		host.tap("readernavbar_goto_first_page");
		shows(1);
		assertEquals("Page: 1", text("page_no"));

		// Two presses in one touch call make a double tap, which zooms; the second double tap
		// undoes it.
		touch(pageView(), 240, 320, 0, 0);
		swipe(-1);
		assertEquals("a zoomed page pans instead of turning", 1, page());
		touch(pageView(), 240, 320, 0, 0);
		swipe(-1);
		shows(2);

		// One press held for a second is a long press; a second one shows the bars again.
		touch(pageView(), 240, 320, 1000);
		assertEquals(View.GONE, host.view("jpgreader_toolbar").getVisibility());
		assertEquals(View.GONE, host.view("jpgreader_navbar").getVisibility());
		touch(pageView(), 240, 320, 1000);
		assertEquals(View.VISIBLE, host.view("jpgreader_toolbar").getVisibility());
		assertEquals(View.VISIBLE, host.view("jpgreader_navbar").getVisibility());
	}

	@Test
	public void theThumbnailStripShowsEveryPageAndATapOpensIt() {
		open(ASMCJpgReaderActivity.class);
		host.tap("readernavbar_thumbnail");
		View strip = popup();
		assertEquals("Cover\n2\n3\n4\n5\n", AppHost.texts(strip));
		// Thumbnails load in the background; waits until all five show a picture.
		host.until(() -> all(strip, "thumb_img", v -> ((ImageView) v).getDrawable() != null) == 5);
		click(strip, "4");
		shows(4);
	}

	@Test
	public void theTableOfContentsListsTheEntriesAndOpensTheChosenPage() {
		open(ASMCJpgReaderActivity.class);
		host.tap("readertoolbar_tablecontents");
		View toc = popup();
		host.until(() -> AppHost.texts(toc).contains("Service"));
		assertEquals("Contents\nWillkommen\nHydraulik\nService\n", AppHost.texts(toc));
		click(toc, "Hydraulik");
		shows(3);
		assertNull(popup());
	}

	@Test
	public void bookmarksAreAddedCommentedDeletedFollowedAndKeptForTheNextReading() {
		open(ASMCJpgReaderActivity.class);
		host.tap("readernavbar_next_page_btn");
		host.tap("readertoolbar_bookmark");
		popup().findViewById(id("add_bookmark")).performClick();
		dismissPopup();
		host.tap("readernavbar_goto_last_page");
		host.tap("readertoolbar_bookmark");
		View marks = popup();
		marks.findViewById(id("add_bookmark")).performClick();
		host.pass(500);
		// Each entry shows a fixed prefix and the page number.
		assertEquals(Arrays.asList("\uf0a9 2", "\uf0a9 5"), texts(marks, "goto_page"));

		// Tapping the title opens the dialog that renames the bookmark.
		rows(marks).get(0).findViewById(id("tv_title")).performClick();
		host.pass(500);
		AlertDialog edit = (AlertDialog) host.dialog();
		AppHost.find(edit.getWindow().getDecorView(), EditText.class).setText("Medien");
		edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.pass(500);
		((ViewGroup) rows(marks).get(1)).findViewById(id("delete_btn")).performClick();
		host.pass(500);
		assertEquals(Arrays.asList("\uf0a9 2"), texts(marks, "goto_page"));
		assertEquals(Arrays.asList("Medien"), texts(marks, "tv_title"));
		dismissPopup();
		host.tap("readertoolbar_back");
		// Index 0 is the reader, since no launcher activity was started.
		assertTrue(host.activities.get(0).isFinishing());

		// A new reader on the same book must read the bookmarks back.
		open(ASMCJpgReaderActivity.class);
		host.tap("readertoolbar_bookmark");
		View again = popup();
		assertEquals(Arrays.asList("\uf0a9 2"), texts(again, "goto_page"));
		assertEquals(Arrays.asList("Medien"), texts(again, "tv_title"));
		click(again, "\uf0a9 2");
		shows(2);
		assertNull(popup());
	}

	@Test
	public void searchListsThePagesOfAWordAndOpensTheChosenOneWhileAnEmptyWordFindsNothing() {
		open(ASMCJpgReaderActivity.class);
		host.tap("readertoolbar_search");
		View search = popup();
		// An empty and a blank word must both find nothing.
		for (String word : new String[] { "", " " }) {
			search(search, word);
			assertEquals(0, rows(search).size());
		}
		search(search, "asmc");
		assertEquals(Arrays.asList("Page 1", "Page 2", "Page 3", "Page 4", "Page 5"), texts(search, "tvpage_no"));
		search(search, "Drehmoment");
		assertEquals(Arrays.asList("Page 4"), texts(search, "tvpage_no"));
		assertTrue(texts(search, "tvparagraph_text").get(0).contains("Drehmoment und Kraft"));
		click(search, "Page 4");
		shows(4);
		assertNull(popup());
	}

	@Test
	public void pageHotspotsJumpAndOpenTheBrowserTheGalleryTheMediaAndThePdfs() throws Exception {
		open(JpgReaderActivity.class);
		followHotspots();
	}

	@Test
	public void theIntroVideoPlaysOnTheFirstPageAndTheVideoListOpensAVideo() {
		open(ASMCJpgReaderActivity.class);
		View intro = host.view("jpeg_pageintrovideo");
		VideoView video = AppHost.find(intro, VideoView.class);
		assertEquals(View.VISIBLE, intro.getVisibility());
		assertEquals(book.getLocation() + "local_video_overlay_page_1.mp4", shadowOf(video).getVideoPath());
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		assertEquals(View.GONE, intro.getVisibility());

		host.tap("readertoolbar_videolist");
		View list = popup();
		host.until(() -> rows(list).size() == 2);
		assertEquals(Arrays.asList("ASMC Produktvideo", "ASMC Werkstatt-Tour"), texts(list, "tvparagraph_text"));
		assertEquals(2, all(list, "iv_thumb", v -> ((ImageView) v).getDrawable() != null));
		click(list, "ASMC Werkstatt-Tour");
		assertTrue(host.current instanceof PlayerViewDemoActivity);
		assertEquals("aqz-KE-bpKQ", PlayerViewDemoActivity._videoID);
	}

	@Test
	public void aProductLinkShowsTheProductWhichIsAddedToTheSavedProductsList() {
		ASMCJpgReaderActivity reader = (ASMCJpgReaderActivity) open(ASMCJpgReaderActivity.class);
		// a product link whose last segment is no article number shows nothing
		reader.DefaultLinkClicked(Uri.parse(StubServer.BASE_URL + "/q/1001?ref=katalog"));
		assertNull(host.dialog());
		// The product hotspot of page 1.
		touch(pageView(), 360, 470, 0);
		Dialog info = host.dialog();
		assertTrue(info instanceof ASMCProductInfoDlg);
		String shown = AppHost.texts(info.getWindow().getDecorView());
		assertTrue(shown, shown.contains("1001\nDrehmomentschluessel DS-200\nDrehmomentschluessel 40-200 Nm"));
		((EditText) host.view("editTextNumOfItems")).setText("2");
		host.tap("buttonAddtoList");
		assertFalse(info.isShowing());
		assertTrue(host.dialog() instanceof ASMCProductListDlg);
		assertTrue(AppHost.texts(host.dialog().getWindow().getDecorView()).contains("Drehmomentschluessel DS-200\nQuantity: 2"));
		host.tap("productlist_btn_close");
		assertNull(host.dialog());

		host.tap("readertoolbar_showsavedproducts");
		assertTrue(host.dialog() instanceof ASMCProductListDlg);
		assertTrue(AppHost.texts(host.dialog().getWindow().getDecorView()).contains("Drehmomentschluessel DS-200\nQuantity: 2"));
	}

	@Test
	public void theEncryptedPageShowsLikeTheOthers() {
		open(ASMCJpgReaderActivity.class);
		assertTrue(new File(book.getLocation(), "pages/p3.ejp").isFile());
		host.tap("readernavbar_next_page_btn");
		host.tap("readernavbar_next_page_btn");
		shows(3);
		assertEquals("Page: 3", text("page_no"));
	}

	@Test
	public void aPageWhoseHotspotsCannotBeReadShowsTakesTapsAndTurns() {
		// a hotspot of page 2 without a target
		book = AppHost.unzipBook("asmc_jpg_demo");
		// The database is named after the book ID in its unzipped folder; the added link has no
		// target.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(book.getLocation() + "asmc_jpg_demo.db", null, SQLiteDatabase.OPEN_READWRITE);
		db.execSQL("insert into page_annotations (publication_id, page_id, annotation_type) values (1, 2, 'link')");
		db.close();
		open(ASMCJpgReaderActivity.class);
		swipe(-1);
		shows(2);
		touch(pageView(), 240, 320, 0);
		swipe(-1);
		shows(3);
	}

	@Test
	public void helpOpensTheAppInfoAndBackClosesTheReader() {
		Activity reader = open(ASMCJpgReaderActivity.class);
		host.tap("readertoolbar_help");
		assertTrue(host.current instanceof AppInfoActivity);
		host.current.onBackPressed();
		host.pass(500);
		assertEquals(reader, host.current);
		assertTrue(host.view("readertoolbar_back").isShown());
		host.tap("readertoolbar_back");
		assertTrue(reader.isFinishing());
	}

	@Test
	public void theReaderComesBackWhenTheSystemEndedTheAppBehindIt() {
		Activity reader = open(ASMCJpgReaderActivity.class);
		Bundle saved = new Bundle();
		// onSaveInstanceState is protected, so it is called by reflection.
		ReflectionHelpers.callInstanceMethod(reader, "onSaveInstanceState", ClassParameter.from(Bundle.class, saved));
		Parcel parcel = Parcel.obtain();
		// The parcel round trip keeps only what can be written, as when the system ends the
		// process.
		saved.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		// The new reader takes over current without being added to the host's activities.
		host.current = Robolectric.buildActivity(ASMCJpgReaderActivity.class, reader.getIntent()).setup(parcel.readBundle(getClass().getClassLoader())).get();
		shows(1);
		swipe(-1);
		shows(2);
	}

	@Test
	public void theSliderReaderTurnsPagesAndHasThumbnailsContentsBookmarksSearchAndHotspots() throws Exception {
		open(JpgBookSliderActivity.class);
		host.tap("readernavbar_next_page_btn");
		shows(2);
		host.tap("readernavbar_goto_last_page");
		shows(5);
		host.tap("readernavbar_previous_page_btn");
		shows(4);
		host.tap("readernavbar_goto_first_page");
		shows(1);
		swipe(-1);
		shows(2);
		assertEquals("Page: 2", text("page_no"));

		host.tap("readernavbar_thumbnail");
		((View) first(host.view("jpgreader_thumbnails"), "4").getParent()).findViewById(id("thumb_img")).performClick();
		shows(4);

		host.tap("readertoolbar_tablecontents");
		View toc = popup();
		host.until(() -> AppHost.texts(toc).contains("Service"));
		click(toc, "Hydraulik");
		shows(3);

		host.tap("readertoolbar_bookmark");
		View marks = popup();
		marks.findViewById(id("add_bookmark")).performClick();
		host.pass(500);
		assertEquals(Arrays.asList("\uf0a9 3"), texts(marks, "goto_page"));
		dismissPopup();

		host.tap("readertoolbar_search");
		View search = popup();
		search(search, "Kupplung");
		click(search, "Page 5");
		shows(5);

		host.tap("readertoolbar_bookmark");
		click(popup(), "\uf0a9 3");
		shows(3);

		// Back from page 3 to page 1, where followHotspots begins.
		swipe(1);
		swipe(1);
		followHotspots();
	}

	/** Taps the hotspots of pages 1 and 2 (page_annotations of the book's db) and checks where each leads. */
	private void followHotspots() throws Exception {
		shows(1);
		// Page 1's picture, to tell page 3 apart and to see page 1 again.
		int before = picture();
		touch(pageView(), 120, 380, 0);
		host.until(() -> page() == 3 && picture() != before);
		touch(pageView(), 360, 380, 0);
		host.until(() -> page() == 1 && picture() == before);
		touch(pageView(), 360, 380, 0);
		// The newest intent for another app.
		Intent browser = host.outside.remove(host.outside.size() - 1);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(StubServer.BASE_URL + "/pages/about.html", browser.getDataString());

		touch(pageView(), 120, 470, 0);
		assertTrue(host.current instanceof JpegGalleryActivity);
		ViewPager gallery = AppHost.find(host.current.getWindow().getDecorView(), ViewPager.class);
		assertEquals(2, gallery.getAdapter().getCount());
		host.current.finish();
		host.pass(500);

		swipe(-1);
		shows(2);
		touch(pageView(), 120, 380, 0);
		assertTrue(host.current instanceof JpgVideoPlayerActivity);
		assertEquals(book.getLocation() + "video_1.mp4", host.current.getIntent().getStringExtra("videoPath"));
		host.current.finish();
		host.pass(500);

		// Lets the player prepare the audio: 5000 ms long, prepared without delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(book.getLocation() + "audio_1.mp3"), new ShadowMediaPlayer.MediaInfo(5000, 0));
		touch(pageView(), 360, 380, 0);
		// The reader activity itself is the player control.
		assertTrue(((MediaController.MediaPlayerControl) host.current).isPlaying());

		touch(pageView(), 120, 470, 0);
		assertTrue(host.current instanceof PlayerViewDemoActivity);
		assertEquals("M7lc1UVf-VE", PlayerViewDemoActivity._videoID);
		host.current.finish();
		host.pass(500);

		touch(pageView(), 360, 470, 0);
		assertPdfViewed(new File(book.getLocation(), "local_document_x.pdf"));

		File remote = new File(book.getLocation(), "remote_doc.pdf");
		assertFalse(remote.exists());
		touch(pageView(), 120, 560, 0);
		// The remote PDF is downloaded with a progress dialog before it is shown.
		assertTrue(ShadowDialog.getLatestDialog() instanceof DownloadFileProgressDialog);
		host.until(() -> !host.outside.isEmpty());
		assertPdfViewed(remote);
		// The downloaded file must equal the server's copy byte for byte.
		assertTrue(Arrays.equals(Files.readAllBytes(new File(StubServer.getDataDir(), "media/remote_doc.pdf").toPath()),
				Files.readAllBytes(remote.toPath())));
	}

	private void assertPdfViewed(File pdf) {
		host.until(() -> !host.outside.isEmpty());
		// The PDF is offered through a chooser wrapping a view intent.
		Intent chooser = host.outside.remove(host.outside.size() - 1);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		assertEquals(pdf.getAbsolutePath(), view.getData().getPath());
	}

	/** Opens the book with the extras the shelf's viewJPGBook sends; waits for the first page. */
	private Activity open(Class<? extends Activity> reader) {
		if (book == null) {
			book = AppHost.unzipBook("asmc_jpg_demo");
		}
		Intent intent = new Intent();
		intent.putExtra("book", book);
		// Flags are sent as the strings "true", not as booleans.
		intent.putExtra("CanShowIntroVideo", "true");
		intent.putExtra("IsNormalActivityStart", "true");
		Activity activity = host.launch(reader, intent);
		// The slider reader is returned without waiting for its first page.
		if (reader != JpgBookSliderActivity.class) {
			shows(1);
		}
		return activity;
	}

	private JpgBookSliderPageView pageView() {
		ViewPager pager = (ViewPager) host.view("pager_jpgreader");
		// Pages are tagged by position: item 2 carries "aa2".
		return (JpgBookSliderPageView) pager.findViewWithTag("aa" + pager.getCurrentItem());
	}

	/** The pixels of the page on screen, as a hash. */
	private int picture() {
		JpgBookSliderPageView v = pageView();
		if (v == null || !v.isShown() || v.getWidth() == 0) {
			// 0 stands for no picture yet.
			return 0;
		}
		Bitmap bm = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bm));
		int[] px = new int[bm.getWidth() * bm.getHeight()];
		bm.getPixels(px, 0, bm.getWidth(), 0, 0, bm.getWidth(), bm.getHeight());
		int[] white = new int[px.length];
		Arrays.fill(white, Color.WHITE);
		// An all-white page counts as no picture.
		return Arrays.equals(px, white) ? 0 : Arrays.hashCode(px);
	}

	/** The number of the page on screen, 0 while it shows no picture or loads one (and ignores touches). */
	private int page() {
		try {
			// Reads a private field; renaming it breaks these tests.
			Field loading = JpgBookSliderPageView.class.getDeclaredField("_isPageLoading");
			loading.setAccessible(true);
			// Pages count from 1 here, getCurrentPage from 0.
			return picture() == 0 || loading.getBoolean(pageView()) ? 0 : pageView().getCurrentPage() + 1;
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private void shows(int page) {
		host.until(() -> page() == page);
	}

	/** Touches a view at a point of the page bitmap (480 x 640, fitted to the view): one press per hold time. */
	private void touch(View v, float bx, float by, long... holds) {
		// Maps a bitmap point into the fitted view: a 960 x 1000 view scales by 1.5625, so (360,
		// 470) lands at (667.5, 734.4).
		float scale = Math.min(v.getHeight() / 640f, v.getWidth() / 480f);
		float x = v.getWidth() / 2f + (bx - 240) * scale, y = v.getHeight() / 2f + (by - 320) * scale;
		long t = SystemClock.uptimeMillis();
		for (long hold : holds) {
			// A zero hold gives a quick tap; taps 100 ms apart in one call make a double tap.
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
			if (hold > 0) {
				host.pass(hold);
				t = SystemClock.uptimeMillis();
			}
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
			t += 100;
		}
		host.pass(1000);
	}

	/** Drags across the pages: -1 towards the next page, 1 towards the previous one. */
	private void swipe(int direction) {
		ViewPager pager = (ViewPager) host.view("pager_jpgreader");
		float y = pager.getHeight() / 2f, x = pager.getWidth() / 2f;
		long t = SystemClock.uptimeMillis();
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Five moves of 25 px in 100 ms, then up at 125 px: a short fast drag; -1 moves left.
		for (int i = 1; i <= 5; i++) {
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x + direction * i * 25, y, 0));
		}
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x + direction * 125, y, 0));
		// the screen's frames run the pager's scroll to its end
		for (int i = 0; i < 10; i++) {
			host.pass(100);
			View screen = host.current.getWindow().getDecorView();
			screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
		}
	}

	private View popup() {
		// The app's latest popup window; null once it is closed.
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		return pop != null && pop.isShowing() ? pop.getContentView() : null;
	}

	private void dismissPopup() {
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
		host.pass(500);
	}

	private void search(View search, String word) {
		EditText field = search.findViewById(id("et_search_text"));
		field.setText(word);
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// Waits until the search's progress dialog is gone.
		host.until(() -> !(host.dialog() instanceof ProgressDialog));
	}

	private String text(String idName) {
		return ((TextView) host.view(idName)).getText().toString();
	}

	private static int id(String idName) {
		return RuntimeEnvironment.getApplication().getResources().getIdentifier(idName, "id", RuntimeEnvironment.getApplication().getPackageName());
	}

	/** The rows of the list in a view tree. */
	private static List<View> rows(View root) {
		AdapterView<?> list = AppHost.find(root, AdapterView.class);
		List<View> rows = new ArrayList<View>();
		// Only rows that are laid out, not every item of the adapter.
		for (int i = 0; list != null && i < list.getChildCount(); i++) {
			rows.add(list.getChildAt(i));
		}
		return rows;
	}

	/** The texts of the views of that id name in a view tree, in order. */
	private static List<String> texts(View root, String idName) {
		List<String> found = new ArrayList<String>();
		collect(root, v -> v.getId() == id(idName), found);
		return found;
	}

	private static int all(View root, String idName, Predicate<View> test) {
		List<String> found = new ArrayList<String>();
		collect(root, v -> v.getId() == id(idName) && test.test(v), found);
		return found.size();
	}

	private static void collect(View v, Predicate<View> match, List<String> found) {
		if (match.test(v)) {
			// A match that is not a text view counts as an empty text.
			found.add(v instanceof TextView ? ((TextView) v).getText().toString() : "");
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			collect(((ViewGroup) v).getChildAt(i), match, found);
		}
	}

	/** Clicks the first text view showing that text: as a list row, else the view or its clickable parent. */
	private void click(View root, String text) {
		View v = first(root, text);
		assertNotNull("no " + text + " in " + AppHost.texts(root), v);
		// Climbs to a clickable ancestor or to a row of a list.
		while (!v.isClickable() && !(v.getParent() instanceof AdapterView)) {
			v = (View) v.getParent();
		}
		// A row that is not clickable is clicked through its list, with its position and ID.
		if (!v.isClickable()) {
			AdapterView<?> list = (AdapterView<?>) v.getParent();
			int position = list.getPositionForView(v);
			list.performItemClick(v, position, list.getItemIdAtPosition(position));
		} else {
			v.performClick();
		}
		host.pass(1000);
	}

	private static View first(View v, String text) {
		// Text fields are skipped, so typed text is never the target.
		if (v instanceof TextView && !(v instanceof EditText) && ((TextView) v).getText().toString().equals(text)) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = first(((ViewGroup) v).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
