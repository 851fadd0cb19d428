/*
 * Checks the rules the JPG reader relies on, against a freshly unzipped sample book. It covers
 * where hotspot targets lead in both reader activities, and how the page adapter maps database
 * page ids to reader pages. It also covers how the page view lays out, turns, saves and restores
 * pages, how bookmarks are kept per book, and how the book folder and its page database are found.
 * Readers are started through open(), which passes the book and start extras. Links are followed
 * through follow(), which also checks that a tap returns quickly.
 */
package library.bookreader.jpegreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;
import android.widget.MediaController;
import android.widget.VideoView;

import com.lanteria.eduapp.dialogs.DownloadFileProgressDialog;
import com.radaee.reader.BookMark;
import com.radaee.reader.database.DBAdapter;

import de.ixdalia.androidapp.ASMCJpgReaderActivity;
import de.ixdalia.androidapp.AppHost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import library.bookreader.R;
import library.bookreader.api.model.Product;
import library.bookreader.api.model.TOC;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubserver.StubServer;

/** The rules the JPG reader jobs rest on, on the sample book asmc_jpg_demo. */
@RunWith(RobolectricTestRunner.class)
public class JpgReaderRulesTest {
	/**
	 * Both fields are set up again for each test, because JUnit makes a new instance per test
	 * method, so each test gets its own unzipped copy of the book.
	 */
	final AppHost host = new AppHost();
	final Product book = AppHost.unzipBook("asmc_jpg_demo");

	@Test
	public void bothReadersSendEachHotspotTargetToTheSamePlaceLocalMediaFirst() {
		String remote = StubServer.BASE_URL + "/media/";
		// Registers both audio sources with a 5000 ms duration. The local one prepares at once;
		// the remote one takes 500 ms to prepare, so waiting for it to buffer would break follow's
		// time check.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(book.getLocation() + "audio_1.mp3"), new ShadowMediaPlayer.MediaInfo(5000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(remote + "talk.mp3"), new ShadowMediaPlayer.MediaInfo(5000, 500));
		for (Class<? extends Activity> cls : Arrays.asList(JpgReaderActivity.class, JpgBookSliderActivity.class)) {
			Activity reader = open(cls);
			for (String audio : new String[] { "audio_1.mp3", remote + "talk.mp3" }) {
				((MediaController.MediaPlayerControl) reader).pause();
				follow(reader, audio);
				assertTrue(cls + " " + audio, ((MediaController.MediaPlayerControl) reader).isPlaying());
			}
			follow(reader, "video_1.mp4");
			// A local video resolves to a path inside the book folder, while a remote one is
			// passed on unchanged.
			assertEquals(book.getLocation() + "video_1.mp4", host.current.getIntent().getStringExtra("videoPath"));
			host.current.finish();
			follow(reader, remote + "clip.mp4");
			assertEquals(remote + "clip.mp4", host.current.getIntent().getStringExtra("videoPath"));
			host.current.finish();
			// a remote PDF already in the book folder opens at once
			follow(reader, remote + "local_document_x.pdf");
			// The PDF goes out wrapped in a chooser, so the view intent is read from its
			// EXTRA_INTENT.
			Intent view = host.outside.get(host.outside.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Uri.fromFile(new File(book.getLocation(), "local_document_x.pdf")), view.getData());
			assertFalse(ShadowDialog.getLatestDialog() instanceof DownloadFileProgressDialog);
			follow(reader, "mailto:info@asmc.example");
			assertEquals(cls.getName(), Intent.ACTION_VIEW, host.outside.get(host.outside.size() - 1).getAction());
			assertEquals("mailto:info@asmc.example", host.outside.get(host.outside.size() - 1).getDataString());
		}
	}

	@Test
	public void bothReadersCloseWhenNoAudioWasPlayed() {
		// as on a device, a player call that the player's state does not allow throws
		ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
		for (Class<? extends Activity> cls : Arrays.asList(JpgReaderActivity.class, JpgBookSliderActivity.class)) {
			// A full lifecycle with no audio played: any player call made on close without a
			// started player would throw.
			Robolectric.buildActivity(cls, new Intent().putExtra("book", book)).setup().pause().stop().destroy();
		}
	}

	@Test
	public void theDatabasesPageIdsCountFromOneTheReadersPagesAndContentsEntriesFromZero() {
		EncryptedPageAdapter pages = new EncryptedPageAdapter(RuntimeEnvironment.getApplication(), book.getRootDirectory());
		SQLiteDatabase db = SQLiteDatabase.openDatabase(book.getLocation() + "asmc_jpg_demo.db", null, SQLiteDatabase.OPEN_READONLY);
		// One word found only on each page, indexed by reader page 0 to 4.
		String[] words = { "Zahnrad", "Schraubenschluessel", "Hydraulik", "Drehmoment", "Kupplung" };
		assertEquals(5, pages.getCount());
		for (int page = 0; page < 5; page++) {
			List<String> targets = new ArrayList<String>();
			for (PageMetaData.Link link : pages.getPageMetaData(page).getLinks()) {
				targets.add(link.link.toString());
			}
			// Reader page n reads the hotspots stored under database page_id n + 1: page 0 reads
			// page_id 1.
			assertEquals(column(db, "select annotation_target from page_annotations where page_id = " + (page + 1)), targets);
			assertTrue(pages.getPageText(page).contains(words[page]));
			// findTextInBook keys its hits by the 1-based page id, and thumbnails are numbered
			// from 1 as well.
			assertEquals(Arrays.asList(page + 1), new ArrayList<Integer>(pages.findTextInBook(words[page]).keySet()));
			assertTrue(pages.getThumb(page).endsWith("tn_asmc_jpg_demo_" + (page + 1) + ".jpg"));
		}
		TOC toc = pages.getTOC();
		assertEquals("Hydraulik", toc.pages.get(1).content);
		// The contents entry for the Hydraulik page points to reader page 2, zero-based, which is
		// page_id 3.
		assertEquals(2, toc.pages.get(1).page);
		db.close();
		// reading the pages and their hotspots leaves no cursor of the book database open
		for (Throwable open : ShadowCloseGuard.getErrors()) {
			String trace = Log.getStackTraceString(open);
			// Only leaks whose trace mentions both Cursor and JpgBookDatabase fail this test.
			assertFalse(trace, trace.contains("Cursor") && trace.contains("JpgBookDatabase"));
		}
	}

	@Test
	public void aPageTooBigForTheMemoryComesBackEmptyAndSearchPassesAPageWithoutText() throws Exception {
		// an image of 2 GB: each decode runs out of memory
		try (RandomAccessFile image = new RandomAccessFile(new File(book.getLocation(), "pages/p1.jpg"), "rw")) {
			// Sets the file length to Integer.MAX_VALUE bytes, about 2 GB.
			image.setLength(Integer.MAX_VALUE);
		}
		SQLiteDatabase db = SQLiteDatabase.openDatabase(book.getLocation() + "asmc_jpg_demo.db", null, SQLiteDatabase.OPEN_READWRITE);
		// Page 1 loses its text, so search has to step past a page with no text.
		db.execSQL("delete from publication_text where page_id = 1");
		db.close();
		EncryptedPageAdapter pages = new EncryptedPageAdapter(RuntimeEnvironment.getApplication(), book.getRootDirectory());
		// The hit is reported as zero-based reader page 2.
		assertEquals(Arrays.asList(2), pages.search("Hydraulik"));
		assertNull(pages.getPageBitmap(0));
	}

	@Test
	public void theSinglePageViewPairsPagesAfterALandscapePageTurnsOnPastAPageItCannotLoadAndKeepsItsPage() throws Exception {
		// page 2 is a wide page, a hotspot of page 5 has no target
		FileOutputStream wide = new FileOutputStream(new File(book.getLocation(), "pages/p2.jpg"));
		// A 640 × 480 image is wider than it is tall, so page index 1 becomes a landscape page.
		Bitmap.createBitmap(640, 480, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 90, wide);
		wide.close();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(book.getLocation() + "asmc_jpg_demo.db", null, SQLiteDatabase.OPEN_READWRITE);
		// A link hotspot row whose annotation_target is left empty.
		db.execSQL("insert into page_annotations (publication_id, page_id, annotation_type) values (1, 5, 'link')");
		db.close();
		final JpegReaderView view = new JpegReaderView(RuntimeEnvironment.getApplication());
		final List<String> shown = new ArrayList<String>();
		view.setListener(new JpegReaderView.Listener() {
			public void onPageChanged(int page, int right, int count) {
				shown.add(view.isTwoPage() ? page + "-" + right : "" + page);
			}
			public void onPageStartLoading() {}
			public void onPageEndLoading() {}
			public void onLongPress() {}
			public void onLinkClicked(Uri uri) {}
		});
		view.setAdapter(new EncryptedPageAdapter(RuntimeEnvironment.getApplication(), book.getRootDirectory()));
		// One change is reported as soon as the adapter is set, before the view has any size.
		host.until(() -> shown.size() == 1);
		// A 1000 × 600 layout is wide enough for two pages per spread.
		view.layout(0, 0, 1000, 600);
		host.until(() -> shown.size() == 2);
		for (int i = 3; i <= 5; i++) {
			int n = i;
			view.flipNext();
			host.until(() -> shown.size() == n);
		}
		// page 5 shows though its hotspots cannot be read, and the view keeps its page through a parcel
		assertEquals(Arrays.asList("0", "0", "1", "2-3", "4"), shown);
		// Hierarchy state is saved and restored by view id, so both views need the same
		// non-default id.
		view.setId(1);
		SparseArray<Parcelable> state = new SparseArray<Parcelable>();
		view.saveHierarchyState(state);
		Parcel parcel = Parcel.obtain();
		// Raw cast to fit writeSparseArray's parameter type. The parcel is rewound to position 0
		// before it is read back.
		parcel.writeSparseArray((SparseArray) state);
		parcel.setDataPosition(0);
		JpegReaderView back = new JpegReaderView(RuntimeEnvironment.getApplication());
		back.setId(1);
		back.restoreHierarchyState(parcel.readSparseArray(getClass().getClassLoader()));
		// The restored view is on page 4 without any adapter set.
		assertEquals(4, back.getCurrentPage());
		view.flipFirst();
		host.until(() -> shown.size() == 6);
		assertEquals("0", shown.get(5));
	}

	@Test
	public void bookmarksStayWithTheBookForBothReadersAndNotWithAnother() {
		ASMCJpgReaderActivity reader = (ASMCJpgReaderActivity) open(ASMCJpgReaderActivity.class);
		reader.findViewById(R.id.readertoolbar_bookmark).performClick();
		// The bookmark popup is reached through the static _pop field, which holds the popup that
		// is currently showing.
		JpgBookMarks._pop.getContentView().findViewById(R.id.add_bookmark).performClick();
		JpgBookMarks._pop.dismiss();
		// Leaves the reader before the other reader opens the same book.
		reader.onBackPressed();
		host.pass(500);

		// The slider reader lists the bookmark added in the first reader.
		assertTrue(bookmarksOf(open(JpgBookSliderActivity.class)).contains("\uf0a9 1"));
		Product other = AppHost.unzipBook("asmc_katalog_de");
		Intent intent = new Intent().putExtra("book", other).putExtra("IsNormalActivityStart", "true");
		// Another book's reader lists no bookmark entry.
		assertFalse(bookmarksOf(host.launch(ASMCJpgReaderActivity.class, intent)).contains("\uf0a9"));
	}

	@Test
	public void theBookFolderIsTheRootsDirectoryWhateverFilesAreListedBeforeItAndHoldsOnePageDatabase() throws Exception {
		File root = book.getRootDirectory();
		// A bookmarks database in the book's root folder, next to the book folder.
		DBAdapter bookmarks = new DBAdapter(RuntimeEnvironment.getApplication(), new File(root, "bookmarks.db").getAbsolutePath());
		bookmarks.open().bookmarkInsert(mark());
		bookmarks.close();
		// listFiles gives no set order, so empty files are added, at most 50, until the first
		// entry listed is a file rather than the book folder.
		for (int i = 0; i < 50 && !root.listFiles()[0].isFile(); i++) {
			new File(root, "bookmarks.db-" + i).createNewFile();
		}
		Activity reader = open(ASMCJpgReaderActivity.class);
		assertEquals(5, new EncryptedPageAdapter(reader, root).getCount());
		// The intro video for page 1 shows, with its path resolved inside the book folder.
		assertEquals(android.view.View.VISIBLE, reader.findViewById(R.id.jpeg_pageintrovideo).getVisibility());
		assertEquals(book.getLocation() + "local_video_overlay_page_1.mp4", shadowOf((VideoView) reader.findViewById(R.id.vv)).getVideoPath());

		// the product database (…testfile.db) does not count, a second page database does
		Files.copy(new File(book.getLocation(), "asmc_jpg_demo.db").toPath(), new File(book.getLocation(), "copy.db").toPath());
		try {
			new EncryptedPageAdapter(reader, root);
			throw new AssertionError("two page databases taken");
		} catch (RuntimeException e) {
			// A second page database makes the adapter constructor throw instead of choosing one.
			assertEquals("Found 2 db files!", e.getMessage());
		}
	}

	private Activity open(Class<? extends Activity> cls) {
		Intent intent = new Intent();
		intent.putExtra("book", book);
		// These extras allow the intro video and mark the start as normal.
		intent.putExtra("CanShowIntroVideo", "true");
		intent.putExtra("IsNormalActivityStart", "true");
		Activity reader = host.launch(cls, intent);
		host.pass(1000);
		return reader;
	}

	private void follow(Activity reader, String target) {
		long tapped = SystemClock.uptimeMillis();
		if (reader instanceof JpgReaderActivity) {
			((JpgReaderActivity) reader).DefaultLinkClicked(Uri.parse(target));
		} else {
			((JpgBookSliderActivity) reader).DefaultLinkClicked(Uri.parse(target));
		}
		// Timed on the uptime clock, which a synchronous prepare of the remote stream would
		// advance by its 500 ms preparation delay.
		assertTrue("a tap returns before a stream has buffered: " + target, SystemClock.uptimeMillis() - tapped < 500);
		// Lets the playback, activity or intent that the link started take effect before the
		// caller checks it.
		host.pass(1000);
	}

	/** The texts of the reader's bookmark list. */
	private String bookmarksOf(Activity reader) {
		// Opens the bookmark popup and reads its texts, then dismisses it, so later calls start
		// with no popup showing.
		reader.findViewById(R.id.readertoolbar_bookmark).performClick();
		host.pass(500);
		String shown = AppHost.texts(JpgBookMarks._pop.getContentView());
		JpgBookMarks._pop.dismiss();
		return shown;
	}

	private static BookMark mark() {
		BookMark bm = new BookMark();
		bm.setTitle("Page 1");
		// An empty comment rather than null.
		bm.setComment("");
		return bm;
	}

	private static List<String> column(SQLiteDatabase db, String query) {
		List<String> values = new ArrayList<String>();
		Cursor c = db.rawQuery(query, null);
		// Reads the first column of every row as a string, in the order the query returns them;
		// the cursor is closed before returning.
		while (c.moveToNext()) {
			values.add(c.getString(0));
		}
		c.close();
		return values;
	}
}
