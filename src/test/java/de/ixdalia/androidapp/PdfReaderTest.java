/*
 * These Robolectric tests drive PDFReaderActivity on the sample book through an AppHost, which
 * each test gets fresh along with a freshly unzipped book. Taps go to views by id name, or are
 * dispatched as touch events at PDF-point positions that at converts to PDFView pixels. The checks
 * read the page label, the shown dialog or popup, the current activity and its extras, and the
 * intents for other apps collected in host.outside. Saved annotations are checked by opening the
 * book file again with Document, outside the reader. Library's static path is shared state that a
 * test sets before a picker result is delivered.
 */
package de.ixdalia.androidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.VideoView;

import com.lanteria.eduapp.activities.AboutUs;
import com.lanteria.eduapp.activities.HTMLReaderActivity;
import com.lanteria.eduapp.activities.WebViewActivity;
import com.radaee.pdf.Document;
import com.radaee.pdf.Page;
import com.radaee.reader.activities.AudioPlayer;
import com.radaee.reader.activities.FingerPaint;
import com.radaee.reader.activities.OpenLocalPDFs;
import com.radaee.reader.activities.PDFReaderActivity;
import com.radaee.reader.activities.PlayVideo;
import com.radaee.reader.activities.RecorderActivity;
import com.radaee.reader.activities.ShowGallery;
import com.radaee.reader.dialogs.CustomizeDialog;
import com.radaee.reader.dialogs.PlayVideoInsideDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import library.bookreader.api.model.Product;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The PDF reader (PDFReaderActivity) on the sample book, opened as the shelf opens it when the book format is pdf. */
@RunWith(RobolectricTestRunner.class)
public class PdfReaderTest {
	/**
	 * Replaced before every test, so no activity, dialog or recorded intent carries over between
	 * tests.
	 */
	private AppHost host;
	private Product book;

	@Before
	public void setUp() {
		host = new AppHost();
		// The tests join getLocation() straight onto file names such as "page2.html", so the
		// location ends with a path separator.
		book = AppHost.unzipBook("asmc_jpg_demo");
		book.findHtmlPages(); // as the shelf does for a downloaded book
		// Every media source reports a 1000 ms duration and a preparation delay of 0, so the video
		// and audio screens can prepare any file or URL the tests hand them.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	// ---- jobs

	@Test
	public void opensTheBookOnePageInPortraitAndTheCoverAloneThenPairsInLandscape() {
		// In portrait each page is shown alone, so the label names a single page.
		open();
		assertEquals("Page: 1", page());
		host.tap("readernavbar_next_page_btn");
		assertEquals("Page: 2", page());
		host.tap("readernavbar_goto_last_page");
		assertEquals("Page: 5", page()); // the PDF's page count

		// The qualifier only takes effect for activities created afterwards, which is why the
		// reader is reopened.
		RuntimeEnvironment.setQualifiers("+land");
		reopen();
		assertEquals("Page: 1", page());
		host.tap("readernavbar_next_page_btn");
		// In landscape the cover stays alone and the next pages are shown as pairs.
		assertEquals("Page: 2 - 3", page());
		host.tap("readernavbar_next_page_btn");
		assertEquals("Page: 4 - 5", page());
	}

	@Test
	public void buttonsSwipesAndThumbnailsTurnToTheirPage() {
		open();
		host.tap("readernavbar_goto_last_page");
		assertEquals("Page: 5", page());
		host.tap("readernavbar_previous_page_btn");
		assertEquals("Page: 4", page());
		host.tap("readernavbar_goto_first_page");
		assertEquals("Page: 1", page());
		// A finger dragged from right to left across the page turns forward one page; the reverse
		// drag on the next line turns back.
		touch(at(500, 400), at(300, 400), at(100, 400));
		assertEquals("Page: 2", page());
		touch(at(100, 400), at(300, 400), at(500, 400));
		assertEquals("Page: 1", page());

		host.tap("readernavbar_thumbnail");
		View strip = host.view("pdfreader_thumbnails");
		assertEquals(View.VISIBLE, strip.getVisibility());
		// The strip's first child holds one thumbnail per page in page order, with the cover
		// first, so child index 3 is page 4.
		assertEquals("Cover\n2\n3\n4\n5\n", AppHost.texts(strip));
		((ViewGroup) ((ViewGroup) strip).getChildAt(0)).getChildAt(3).findViewById(R.id.thumb_img).performClick();
		host.pass(300);
		assertEquals("Page: 4", page());
	}

	@Test
	public void tableOfContentsEntryOpensItsPage() {
		open();
		host.tap("readertoolbar_tablecontents");
		View list = popup();
		// The table of contents popup lists the book's three chapter titles.
		assertEquals("Willkommen\nHydraulik\nService\n", AppHost.texts(list));
		click(list, "Hydraulik");
		assertEquals("Page: 3", page());
		// Choosing an entry also closes the popup.
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
	}

	@Test
	public void searchListsThePagesOfAWordAndOpensTheChosenOneAndLooksItUpOnTheWeb() {
		open();
		host.tap("readertoolbar_search");
		View form = popup();
		// An empty word only shows a toast and adds no result rows.
		search(form, "");
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.enterwordtosearch), ShadowToast.getTextOfLatestToast());
		assertEquals(0, ((ViewGroup) form.findViewById(R.id.quickaction_tracks)).getChildCount());

		search(form, "ASMC");
		// Each result is a row in quickaction_tracks; "ASMC" gives five of them.
		assertEquals(5, ((ViewGroup) form.findViewById(R.id.quickaction_tracks)).getChildCount());
		search(form, "Drehmoment");
		assertEquals("ASMC Technische Daten. Drehmoment\n", AppHost.texts(form.findViewById(R.id.quickaction_tracks)));
		click(form, "ASMC Technische Daten. Drehmoment");
		assertEquals("Page: 4", page());

		// Each lookup button opens AboutUs with a url extra built from the last searched word. The
		// loop finishes AboutUs after each one so the search form is reached again.
		String[][] lookups = {
			{ "quickaction_search_thesaurus", "http://thesaurus.com/browse/Drehmoment" },
			{ "quickaction_search_wolframalpha", "http://www.wolframalpha.com/input/?i=Drehmoment" },
			{ "quickaction_search_wikipedia", "http://en.wikipedia.org/wiki/Drehmoment" },
			{ "quickaction_search_google", "https://www.google.com/#output=search&sclient=psy-ab&q=Drehmoment" } };
		for (String[] lookup : lookups) {
			form.findViewById(id(lookup[0])).performClick();
			host.pass(300);
			assertTrue(host.current instanceof AboutUs);
			assertEquals(lookup[1], host.current.getIntent().getStringExtra("url"));
			host.current.finish();
			host.pass(300);
		}
	}

	@Test
	public void bookmarksAreAddedListedAndOpenTheirPage() {
		open();
		host.tap("readernavbar_next_page_btn");
		host.tap("readertoolbar_bookmark");
		host.tap("add_bookmark");
		// The bookmark dialog is closed before turning to the last page; the bookmark was added on
		// page 2.
		dismiss();
		host.tap("readernavbar_goto_last_page");
		host.tap("readertoolbar_bookmark");
		// The label of the page 2 bookmark is built by bookmarkLabel.
		click(host.dialog().getWindow().getDecorView(), bookmarkLabel(2));
		assertEquals("Page: 2", page());
		// Choosing a bookmark turns the page and closes the dialog.
		assertNull(host.dialog());
	}

	@Test
	public void textModeShowsTheHtmlOfThePageTurnsSizesAndReturnsToTheLastPage() {
		open();
		host.tap("readernavbar_next_page_btn");
		host.tap("readertoolbar_textmode");
		assertTrue(host.current instanceof HTMLReaderActivity);
		WebView web = (WebView) host.view("htmlreader_webview");
		// Text mode loads the pageN.html of the book folder for the page shown in the reader.
		assertEquals("file://" + book.getLocation() + "page2.html", shadowOf(web).getLastLoadedUrl());
		host.tap("htmlreader_next");
		assertEquals("file://" + book.getLocation() + "page3.html", shadowOf(web).getLastLoadedUrl());
		assertEquals("3", ((TextView) host.view("htmlreader_page")).getText().toString());
		// One minus step and two plus steps should leave the zoom 10 above the start, so each step
		// is 10.
		int zoom = web.getSettings().getTextZoom();
		host.tap("htmlreader_textminus");
		assertEquals(zoom - 10, web.getSettings().getTextZoom());
		host.tap("htmlreader_textplus");
		host.tap("htmlreader_textplus");
		assertEquals(zoom + 10, web.getSettings().getTextZoom());
		// Going back returns to the reader at the page the text mode reached, not at the page it
		// started from.
		host.current.onBackPressed();
		host.pass(300);
		assertTrue(host.current instanceof PDFReaderActivity);
		assertEquals("Page: 3", page());
	}

	@Test
	public void linksOnThePageOpenTheirPageAddressMailAndMedia() throws Exception {
		PDFReaderActivity reader = open();
		// A matching activity is registered for a message/rfc822 ACTION_SEND, so the reader finds
		// an app that can send mail.
		ResolveInfo gmail = new ResolveInfo();
		gmail.activityInfo = new ActivityInfo();
		gmail.activityInfo.packageName = "com.google.android.gm";
		gmail.activityInfo.name = "com.google.android.gm.ComposeActivityGmail";
		shadowOf(reader.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("message/rfc822"), gmail);
		String pth = book.getLocation();

		tapAt(160, 455); // " Go to page 3": the link's number is the 0-based page
		assertEquals("Page: 4", page());
		host.tap("readernavbar_goto_first_page");
		// The links sit in two columns of four rows, at PDF x 160 and 435 and at PDF y 455, 375,
		// 295 and 215.
		tapAt(435, 455);
		// The newest entry of host.outside is the intent the last tap sent to another app.
		Intent web = host.outside.get(host.outside.size() - 1);
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://127.0.0.1:18765/pages/about.html", web.getDataString());
		tapAt(160, 375);
		Intent mail = host.outside.get(host.outside.size() - 1);
		// The mail link is wrapped in a chooser whose EXTRA_INTENT is the ACTION_SEND carrying the
		// address.
		assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
		Intent send = mail.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("info@asmc.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		tapAt(435, 375);
		// Relative file names in the links are resolved against the book folder.
		assertStarted(PlayVideo.class, "video", pth + "video_1.mp4");
		back();
		tapAt(160, 295);
		Intent audio = host.outside.get(host.outside.size() - 1);
		assertEquals(Uri.fromFile(new File(pth + "audio_1.mp3")), audio.getData());
		assertEquals("audio/*", audio.getType());
		tapAt(435, 295);
		assertStarted(ShowGallery.class, "path", pth);
		// The gallery's pager shows the two gallery images of the book.
		assertEquals(2, AppHost.find(host.current.getWindow().getDecorView(), ViewPager.class).getAdapter().getCount());
		back();
		tapAt(160, 215);
		assertStarted(WebViewActivity.class, "url", "file://" + pth + "page2.html");
		back();
		tapAt(435, 215);
		assertStarted(OpenLocalPDFs.class, "path", pth + "local_document_x.pdf");
		back();

		String remote = "https://127.0.0.1:18765/media/intro.mp4"; // a video on the web
		File pdf = book.getFile();
		// ISO-8859-1 maps every byte to one char and back, so only the URI text of the video link
		// changes in the rewritten PDF.
		String text = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
		Files.write(pdf.toPath(), text.replace("/URI (video_1.mp4)", "/URI (" + remote + ")").getBytes(StandardCharsets.ISO_8859_1));
		reopen();
		tapAt(435, 375);
		// An absolute URL in a link is passed to PlayVideo as it stands and set on its VideoView.
		assertStarted(PlayVideo.class, "video", remote);
		assertEquals(remote, shadowOf((VideoView) host.view("VideoView")).getVideoURIString());
	}

	@Test
	public void noteAndLinkAnnotationsAreSavedReopenedAndRemoved() {
		open();
		host.tap("readertoolbar_annotation");
		host.tap("btn_add_note");
		// With the note tool chosen, a tap on the page places the note and opens its dialog, whose
		// subject is filled below.
		tapAt(300, 700);
		((EditText) host.view("txt_subj")).setText("Zahnrad pruefen");
		button(AlertDialog.BUTTON_POSITIVE);
		host.tap("btn_add_link");
		tapAt(300, 600);
		EditText url = (EditText) host.view("annot_text");
		assertEquals("http://", url.getText().toString());
		url.append("127.0.0.1:18765/pages/help.html");
		button(AlertDialog.BUTTON_POSITIVE);

		// Reopening makes the reader read the annotations back from the saved file.
		reopen();
		tapAt(300, 700);
		assertEquals("Zahnrad pruefen", ((EditText) host.view("txt_subj")).getText().toString());
		// Pressing the note dialog's negative button, then the positive button of the dialog left
		// on top, removes the note; the empty subjects at the end show it is gone.
		button(AlertDialog.BUTTON_NEGATIVE);
		button(AlertDialog.BUTTON_POSITIVE);
		tapAt(300, 600);
		// A tap on a link annotation opens CustomizeDialog with open, edit and remove buttons.
		assertTrue(host.dialog() instanceof CustomizeDialog);
		host.tap("customize_open");
		assertStarted(AboutUs.class, "url", "http://127.0.0.1:18765/pages/help.html");
		back();
		tapAt(300, 600);
		host.tap("customize_edit");
		assertEquals("http://127.0.0.1:18765/pages/help.html", ((EditText) host.view("annot_text")).getText().toString());
		button(AlertDialog.BUTTON_NEGATIVE);
		tapAt(300, 600);
		host.tap("customize_remove");
		button(AlertDialog.BUTTON_POSITIVE);

		reopen();
		tapAt(300, 700);
		tapAt(300, 600);
		// After removal and reopening, neither place opens anything and the page has no subjects
		// left.
		assertNull(host.dialog());
		assertEquals("", annotSubjects(0));
	}

	@Test
	public void imageAndWhiteboardAnnotationsAreSavedReopenedAndRemoved() {
		PDFReaderActivity reader = open();
		String image = book.getLocation() + "gallery_1.jpg";
		Robolectric.setupContentProvider(Library.class, "media");
		// The file path that Library reports for the picked image.
		Library.path = image;
		host.tap("readertoolbar_annotation");
		host.tap("btn_add_img");
		tapAt(300, 700);
		item(1); // pick photo from library
		Intent pick = host.outside.get(host.outside.size() - 1);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// Delivers the picker's result to the reader as if the picking app had returned it.
		shadowOf(reader).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		host.pass(300);
		((EditText) host.view("tv_title")).setText("Zahnrad");
		((EditText) host.view("tv_desc")).setText("Modul 2");
		host.tap("save_btn");
		// The image dialog shows the title, the description and its Remove and Edit buttons.
		assertEquals("Zahnrad\nModul 2\nRemove\nEdit\n", AppHost.texts(host.dialog().getWindow().getDecorView()));
		dismiss();
		host.tap("btn_add_white_board");
		tapAt(300, 600);
		assertTrue(host.current instanceof FingerPaint);
		View board = ((ViewGroup) host.view("finger_paint_board")).getChildAt(0);
		// Draws one stroke on the board's first child, so the saved picture is not blank.
		touch(board, new float[] { 10, 10 }, new float[] { 100, 100 });
		host.tap("finger_paint_save");
		// An image annotation keeps "title~description" after its "image:" prefix; a white board
		// annotation's subject is just "board:".
		assertEquals("image:Zahnrad~Modul 2\nboard:\n", annotSubjects(0));

		reopen();
		tapAt(300, 700);
		assertEquals("Zahnrad\nModul 2\nRemove\nEdit\n", AppHost.texts(host.dialog().getWindow().getDecorView()));
		host.tap("remove_btn");
		button(AlertDialog.BUTTON_POSITIVE);
		tapAt(300, 600);
		assertTrue(host.current instanceof FingerPaint);
		// A saved white board opens FingerPaint again with the book folder as image_path and the
		// bitmap it saved.
		assertEquals(book.getLocation(), host.current.getIntent().getStringExtra("image_path"));
		assertNotNull(host.current.getIntent().getParcelableExtra("bitmap"));
		host.tap("finger_paint_remove");
		button(AlertDialog.BUTTON_POSITIVE);
		assertEquals("", annotSubjects(0));
	}

	@Test
	public void videoAndAudioAnnotationsAreSavedReopenedAndRemoved() {
		PDFReaderActivity reader = open();
		String video = book.getLocation() + "video_1.mp4";
		Robolectric.setupContentProvider(Library.class, "media");
		Library.path = video;
		// Granted in advance so the recorder records without asking for the permission.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		host.tap("readertoolbar_annotation");
		host.tap("btn_add_movie");
		tapAt(300, 700);
		item(1); // pick video from library
		Intent pick = host.outside.get(host.outside.size() - 1);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(reader).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/video/media/3")));
		host.pass(300);
		// The video chosen through Library is shown in PlayVideoInsideDialog before it is saved.
		assertStarted(PlayVideoInsideDialog.class, "path", video);
		host.tap("video_inside_save");
		host.tap("btn_add_audio");
		tapAt(300, 600);
		item(0); // record audio
		assertTrue(host.current instanceof RecorderActivity);
		// Two presses of the recorder button end in AudioPlayer for the recorded file.
		host.tap("recorder_button");
		host.tap("recorder_button");
		assertTrue(host.current instanceof AudioPlayer);
		// The recorded file's name is read from AudioPlayer's intent to check the saved subject.
		String audio = host.current.getIntent().getStringExtra("audioFileName");
		host.tap("audio_player_keep");
		assertEquals("video:" + video + "\naudio:" + audio + "\n", annotSubjects(0));

		reopen();
		tapAt(300, 700);
		assertStarted(PlayVideoInsideDialog.class, "path", video);
		host.tap("video_inside_remove");
		button(AlertDialog.BUTTON_POSITIVE);
		tapAt(300, 600);
		assertStarted(AudioPlayer.class, "audioFileName", audio);
		host.tap("audio_player_remove");
		button(AlertDialog.BUTTON_POSITIVE);
		assertEquals("", annotSubjects(0));

		Library.path = "http://127.0.0.1:18765/media/video_1.mp4"; // the server has no such video
		// The local video's size is kept to show that the failed remote pick leaves that file as
		// it was.
		long size = new File(video).length();
		host.tap("readertoolbar_annotation");
		host.tap("btn_add_movie");
		tapAt(300, 500);
		item(1);
		pick = host.outside.get(host.outside.size() - 1);
		shadowOf(host.current).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/video/media/4")));
		// host.until is given the condition that no dialog is shown; the following checks expect
		// the reader on top with no annotation added.
		host.until(() -> host.dialog() == null);
		assertTrue(host.current instanceof PDFReaderActivity);
		assertEquals("", annotSubjects(0));
		assertEquals(size, new File(video).length());
	}

	@Test
	public void inkIsDrawnInItsColourTransparencyAndWidthUndoneRedoneSavedAndRemoved() {
		open();
		host.tap("readertoolbar_annotation");
		host.tap("btn_draw");
		assertEquals(View.VISIBLE, host.view("doodle_layout").getVisibility());
		host.tap("btn_doodle_ink_color");
		// The colours are laid out four to a row, so 11 is row 2, column 3.
		swatch(11); // blue
		host.tap("btn_doodle_ink_width");
		item(0); // 10 px
		host.tap("btn_doodle_ink_alpha");
		item(2); // 50%
		// Two strokes are drawn; undo, redo, undo leaves only the first, which is the one saved.
		touch(at(100, 700), at(200, 650), at(300, 700));
		touch(at(100, 500), at(300, 500));
		host.tap("btn_doodle_undo");
		host.tap("btn_doodle_redo");
		host.tap("btn_doodle_undo");
		host.tap("btn_doodle_save");
		assertEquals(View.GONE, host.view("doodle_layout").getVisibility());
		// The page already holds eight annotations, as the count after removal shows, so the new
		// ink is index 8.
		Page.Annotation ink = savedPage(0).GetAnnot(8);
		assertEquals(15, ink.GetType());
		assertEquals(1, ink.GetInkStrokes().size());
		// The colour is ARGB: alpha 0x7F for the 50% choice and 0x0000FF for blue.
		assertEquals(0x7F0000FF, ink.GetColor());
		assertEquals(10, ink.GetStrokeWidth(), 0);

		reopen();
		host.tap("readertoolbar_annotation");
		host.tap("btn_draw");
		host.tap("btn_doodle_remove");
		button(AlertDialog.BUTTON_POSITIVE);
		assertEquals(View.GONE, host.view("doodle_layout").getVisibility());
		// Removing the ink leaves the eight annotations the page had before.
		assertEquals(8, savedPage(0).GetAnnotCount());
	}

	@Test
	public void rectangleHighlightTakesItsColourAndTransparencyIsSavedAndRemoved() {
		open();
		host.tap("readernavbar_next_page_btn");
		// A tap at this point of page 2 brings up the highlight bar.
		tapAt(300, 515);
		assertEquals(View.VISIBLE, host.view("highlight_layout").getVisibility());
		host.tap("btn_highlight_color");
		swatch(8); // green
		host.tap("btn_highlight_alpha");
		item(1); // 75%
		host.tap("btn_highlight_save");
		assertEquals(View.GONE, host.view("highlight_layout").getVisibility());
		// Alpha 0xBF for the 75% choice and 0x00FF00 for green.
		assertEquals(0xBF00FF00, savedPage(1).GetAnnot(0).GetColor());

		reopen();
		host.tap("readernavbar_next_page_btn");
		tapAt(300, 515);
		host.tap("btn_highlight_remove");
		button(AlertDialog.BUTTON_POSITIVE);
		assertEquals(View.GONE, host.view("highlight_layout").getVisibility());
		// After removal page 2 has no annotations left.
		assertEquals(0, savedPage(1).GetAnnotCount());
	}

	@Test
	public void aTapHidesAndShowsTheBarsCalculatorAndHelpOpenAndBackClosesTheReader() {
		PDFReaderActivity reader = open();
		// A tap near the top of the page hides both bars; a second tap shows them again.
		tapAt(300, 100);
		assertEquals(View.GONE, host.view("toolbar_top_layout").getVisibility());
		assertEquals(View.GONE, host.view("toolbar_bottom_layout").getVisibility());
		tapAt(300, 100);
		assertEquals(View.VISIBLE, host.view("toolbar_top_layout").getVisibility());
		assertEquals(View.VISIBLE, host.view("toolbar_bottom_layout").getVisibility());

		host.tap("readertoolbar_annotation");
		host.tap("btn_calculator");
		WebView calculator = AppHost.find(host.dialog().getWindow().getDecorView(), WebView.class);
		// The calculator is a WebView in a dialog loading an asset page.
		assertEquals("file:///android_asset/archiv/index.html", shadowOf(calculator).getLastLoadedUrl());
		dismiss();
		host.tap("btn_help");
		assertTrue(AppHost.texts(host.dialog().getWindow().getDecorView()).startsWith("Help"));
		dismiss();
		host.tap("readertoolbar_back");
		// The toolbar's back button finishes the reader.
		assertTrue(reader.isFinishing());
	}

	// ---- rules

	@Test
	@Config(qualifiers = "land")
	public void inLandscapeThePagesGoByPairsAfterTheCover() {
		// The Config qualifier starts the reader in landscape from the beginning.
		open();
		host.tap("readernavbar_goto_last_page");
		assertEquals("Page: 4 - 5", page());
		host.tap("readernavbar_next_page_btn");
		// On the last pair, "next" stays where it is.
		assertEquals("Page: 4 - 5", page());
		host.tap("readernavbar_previous_page_btn");
		assertEquals("Page: 2 - 3", page());
		host.tap("readernavbar_previous_page_btn");
		assertEquals("Page: 1", page());
		touch(at(500, 400), at(300, 400), at(100, 400));
		assertEquals("Page: 2 - 3", page());
		touch(at(500, 400), at(300, 400), at(100, 400));
		assertEquals("Page: 4 - 5", page());
		host.tap("readernavbar_goto_first_page");
		assertEquals("Page: 1", page());
		// Thumbnail index 2 is page 3, which opens the pair that holds it, 2 - 3.
		host.tap("readernavbar_thumbnail");
		((ViewGroup) ((ViewGroup) host.view("pdfreader_thumbnails")).getChildAt(0)).getChildAt(2).findViewById(R.id.thumb_img).performClick();
		host.pass(300);
		assertEquals("Page: 2 - 3", page());
	}

	@Test
	public void theSubjectOfAnAnnotationDecidesWhatATapOnItOpens() {
		String pth = book.getLocation();
		// An annotation's subject prefix picks what a tap opens; "memo" and an empty subject open
		// nothing, so the reader stays on top.
		String[][] annots = { // subject, popup text, what a tap opens
			{ "note:Lager", "", "Note content" }, { "link:http://127.0.0.1:18765/pages/imprint.html", "", CustomizeDialog.class.getName() },
			{ "image:~", pth + "gallery_2.jpg", "Remove" }, { "video:" + pth + "video_1.mp4", "", PlayVideoInsideDialog.class.getName() },
			{ "audio:" + pth + "audio_1.mp3", "", AudioPlayer.class.getName() }, { "board:", pth + "missing.png", FingerPaint.class.getName() },
			{ "memo", "", PDFReaderActivity.class.getName() }, { "", "", PDFReaderActivity.class.getName() } };
		Document doc = new Document();
		doc.Open(book.getFile().getPath(), "");
		for (int i = 0; i < annots.length; i++) {
			// Annotation i covers x 100 to 140 and y 40 + 50i to 70 + 50i on page 2; for i = 2
			// that is y 140 to 170, and the tap below hits its centre at 120, 165.
			Page.Annotation annot = doc.GetPage(1).AddAnnot(1, new float[] { 100, 40 + 50 * i, 140, 70 + 50 * i }, 0xFFFFD700);
			annot.SetPopupSubject(annots[i][0]);
			annot.SetPopupText(annots[i][1]);
		}
		// Saved before the reader opens the file, so the reader sees the added annotations.
		doc.Save();
		open();
		host.tap("readernavbar_next_page_btn");
		for (int i = 0; i < annots.length; i++) {
			tapAt(120, 55 + 50 * i);
			// A dialog is identified by its class name plus its texts, anything else by the class
			// of the activity on top.
			String opened = host.dialog() != null ? host.dialog().getClass().getName() + AppHost.texts(host.dialog().getWindow().getDecorView()) : host.current.getClass().getName();
			assertTrue(annots[i][0] + " opened " + opened, opened.contains(annots[i][2]));
			// Whatever opened is closed, so the next tap reaches the reader again.
			if (host.dialog() != null) {
				dismiss();
			} else if (!(host.current instanceof PDFReaderActivity)) {
				back();
			}
		}
		assertEquals(View.VISIBLE, host.view("toolbar_top_layout").getVisibility());
	}

	@Test
	public void theAnnotationActivitiesHandBackWhatTheReaderSaves() {
		String video = book.getLocation() + "video_1.mp4";
		String audio = book.getLocation() + "audio_1.mp3";
		// Each activity is launched alone; result checks what it hands back to the caller for the
		// reader to save.
		Intent saved = result(PlayVideoInsideDialog.class, new Intent().putExtra("path", video).putExtra("annot_no", 7), "video_inside_save");
		assertTrue(saved.getBooleanExtra("saved", false));
		assertEquals(7, saved.getIntExtra("annot", 0));
		assertEquals(video, saved.getStringExtra("path"));
		// The remove button hands back saved set to false.
		assertFalse(result(PlayVideoInsideDialog.class, new Intent().putExtra("path", video).putExtra("annot_no", 7), "video_inside_remove").getBooleanExtra("saved", true));

		Intent kept = result(AudioPlayer.class, new Intent().putExtra("audioFileName", audio).putExtra("annot", 8), "audio_player_keep");
		assertEquals(8, kept.getIntExtra("annot", 0));
		assertEquals(audio, kept.getStringExtra("path"));
		assertTrue(result(AudioPlayer.class, new Intent().putExtra("audioFileName", audio).putExtra("annot", 8), "audio_player_remove").getBooleanExtra("remove", false));

		// The same board intent is used for both the save and the remove runs.
		Intent board = new Intent().putExtra("bitmap", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)).putExtra("annot_no", 9).putExtra("image_path", book.getLocation());
		File drawn = new File(result(FingerPaint.class, board, "finger_paint_save").getStringExtra("white_board"));
		assertEquals(new File(book.getLocation()), drawn.getParentFile());
		assertTrue(drawn.getName().endsWith(".png") && drawn.length() > 0);
		assertTrue(result(FingerPaint.class, board, "finger_paint_remove").getBooleanExtra("remove", false));

		// The first press, made before the permission is granted, asks for RECORD_AUDIO and keeps
		// the recorder open.
		Activity recorder = host.launch(RecorderActivity.class, new Intent().putExtra("annot", 10));
		host.tap("recorder_button");
		assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(recorder).getLastRequestedPermission().requestedPermissions[0]);
		assertFalse(recorder.isFinishing());
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		host.tap("recorder_button");
		host.tap("recorder_button");
		// The recording lands in the app's files folder, named after the annot extra, 10 here.
		File recorded = new File(shadowOf(recorder).getResultIntent().getStringExtra("audio_file_path"));
		assertEquals(recorder.getFilesDir(), recorded.getParentFile());
		assertTrue(recorded.getName().startsWith("audio_10_"));
	}

	// ---- helpers

	/** Opens the book as BookShelfFragment.viewPDF does. */
	private PDFReaderActivity open() {
		// The extras are the book folder, the PDF's file name and the Product itself.
		Intent intent = new Intent();
		intent.putExtra("pdf", book.getLocation());
		intent.putExtra("TOC", book.getFile().getName());
		intent.putExtra("book", book);
		PDFReaderActivity reader = host.launch(PDFReaderActivity.class, intent);
		host.pass(300);
		return reader;
	}

	private void reopen() {
		// Leaving through the toolbar's back button and launching again makes the reader reread
		// the saved file.
		host.tap("readertoolbar_back");
		open();
	}

	private void back() {
		// Finishes the activity on top instead of pressing back, then lets 300 ms pass.
		host.current.finish();
		host.pass(300);
	}

	private String page() {
		return ((TextView) host.view("page_no")).getText().toString();
	}

	private static int id(String name) {
		// Looks up an id by name in the app's package; getIdentifier gives 0 for an unknown name.
		return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", RuntimeEnvironment.getApplication().getPackageName());
	}

	/** The content of the popup window on top. */
	private View popup() {
		// Fails unless the latest popup window is still showing.
		PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(window.isShowing());
		return window.getContentView();
	}

	private void search(View form, String word) {
		((EditText) form.findViewById(R.id.quickaction_search_text)).setText(word);
		form.findViewById(R.id.quickaction_search_document).performClick();
		// The search is done once no dialog is shown.
		host.until(() -> host.dialog() == null);
	}

	/** Clicks the view whose text is that one, or its clickable parent. */
	private void click(View root, String text) {
		// Searches depth first, in child order, and uses the first view whose text equals the
		// given text exactly.
		View v = withText(root, text);
		assertNotNull("no " + text + " in " + AppHost.texts(root), v);
		// Row texts are often not clickable themselves, so the walk goes up to the first clickable
		// parent.
		while (!v.isClickable()) {
			v = (View) v.getParent();
		}
		v.performClick();
		host.pass(300);
	}

	private static View withText(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = withText(((ViewGroup) v).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static String bookmarkLabel(int page) {
		// The label is the bookmark icon string, a space and the page number, e.g. that string
		// followed by " 2".
		return RuntimeEnvironment.getApplication().getString(R.string.bookmarks_goto_icon) + " " + page;
	}

	/** Taps a colour of the PickerDialog, row by row. */
	private void swatch(int index) {
		// The dialog content's first child is a grid of rows four swatches wide: index 8 is row 2,
		// column 0.
		ViewGroup grid = (ViewGroup) ((ViewGroup) host.dialog().findViewById(android.R.id.content)).getChildAt(0);
		((ViewGroup) grid.getChildAt(index / 4)).getChildAt(index % 4).performClick();
		host.pass(300);
	}

	private void dismiss() {
		host.dialog().dismiss();
		host.pass(300);
	}

	private void button(int which) {
		((AlertDialog) host.dialog()).getButton(which).performClick();
		host.pass(300);
	}

	private void item(int position) {
		// Clicks the list item at that position of the AlertDialog on top.
		shadowOf((AlertDialog) host.dialog()).clickOnItem(position);
		host.pass(300);
	}

	/** Starts the activity with those extras, taps the button and returns what the activity handed back. */
	private Intent result(Class<? extends Activity> cls, Intent extras, String button) {
		// A fresh Intent holding the given extras is launched, so the same extras can be passed to
		// several runs.
		Activity activity = host.launch(cls, new Intent(extras));
		host.tap(button);
		// The activity must have set RESULT_OK before its handed-back intent is read.
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		return shadowOf(activity).getResultIntent();
	}

	private void assertStarted(Class<? extends Activity> cls, String extra, String value) {
		assertEquals(cls, host.current.getClass());
		assertEquals(value, host.current.getIntent().getStringExtra(extra));
	}

	/** The view point of a point on the shown page, in PDF points (origin at the bottom left) of the 595 x 842 pages. */
	private float[] at(float x, float y) {
		View v = host.view("PDFView");
		// The page is fitted inside the view less an 8 dp margin on each side and centred; y is
		// flipped because PDF y grows upwards. In a 611 x 858 view at density 1, scale is 1, and
		// at(0, 0) gives (8, 850).
		float margin = 8 * v.getResources().getDisplayMetrics().density;
		float scale = Math.min((v.getWidth() - 2 * margin) / 595f, (v.getHeight() - 2 * margin) / 842f);
		return new float[] { (v.getWidth() - 595 * scale) / 2 + x * scale, (v.getHeight() - 842 * scale) / 2 + (842 - y) * scale };
	}

	private void tapAt(float x, float y) {
		float[] p = at(x, y);
		// A tap is a touch that goes down and up at the same point.
		touch(p, p);
	}

	private void touch(float[]... points) {
		touch(host.view("PDFView"), points);
	}

	/** A finger goes down at the first point, moves through the others and goes up at the last. */
	private void touch(View v, float[]... points) {
		// Events are stamped 20 ms apart from now; with two points they are just DOWN and UP.
		long t = SystemClock.uptimeMillis();
		for (int k = 0; k < points.length; k++) {
			int action = k == 0 ? MotionEvent.ACTION_DOWN : k == points.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			MotionEvent e = MotionEvent.obtain(t, t + 20 * k, action, points[k][0], points[k][1], 0);
			v.dispatchTouchEvent(e);
			e.recycle();
		}
		host.pass(300);
	}

	/** The media library that a picker app hands a content URI of: the picked file is at path. */
	public static class Library extends ContentProvider {
		static String path;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Only the requested columns are filled: _data gets path and every other column the
			// file's name.
			MatrixCursor cursor = new MatrixCursor(projection);
			Object[] row = new Object[projection.length];
			for (int i = 0; i < row.length; i++) {
				row[i] = "_data".equals(projection[i]) ? path : new File(path).getName();
			}
			cursor.addRow(row);
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** A page of the book as it was saved. */
	private Page savedPage(int pageno) {
		// Opens the saved file again with an empty password, apart from the reader's own copy.
		Document doc = new Document();
		doc.Open(book.getFile().getPath(), "");
		return doc.GetPage(pageno);
	}

	/** The subjects of the annotations the reader added to a page of the saved book, one a line. */
	private String annotSubjects(int pageno) {
		Page page = savedPage(pageno);
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < page.GetAnnotCount(); i++) {
			// Annotations of type 2 are left out; an empty string means no other annotations
			// remain.
			if (page.GetAnnot(i).GetType() != 2) {
				out.append(page.GetAnnot(i).GetPopupSubject()).append('\n');
			}
		}
		return out.toString();
	}
}
