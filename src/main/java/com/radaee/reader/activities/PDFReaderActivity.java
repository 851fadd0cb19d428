/*
 * Opens a PDF named by the intent extras from a book folder, shows it in a PDFReader view with
 * toolbar, nav bar, thumbnails, table of contents, search and bookmarks, and lets the user add
 * image, video, audio, link, note, white board, ink and highlight annotations. Each annotation
 * records its kind as a prefix in its popup subject ("image:", "video:", "audio:", "note:",
 * "link:", "board:"), and onEdit reads that prefix later to reopen the matching editor. The fields
 * m_annot, m_annot_vpage, paged, annotation_flag and m_set carry one edit through the reader
 * callbacks, the dialogs and onActivityResult. In onActivityResult the request code sends each
 * result back to its annotation, which is finished with PDFEndAnnot and PDFSave. onCreate opens
 * the document and binds the views before onResume loads the TOC and search XML and wires the
 * annotation buttons, and onDestroy closes the view before the document.
 */
package com.radaee.reader.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.pdf.Page;
import com.radaee.reader.CropImage;
import com.radaee.reader.HighlightView;
import com.radaee.reader.ImageViewTouchBase;
import com.radaee.reader.dialogs.CalculatorDialog;
import com.radaee.reader.dialogs.CustomizeDialog;
import com.radaee.reader.dialogs.PickerDialog;
import com.radaee.reader.dialogs.PlayVideoInsideDialog;
import com.radaee.reader.dialogs.SearchQuickAction;
import com.radaee.reader.views.PDFReader;
import com.radaee.view.PDFVPage;
import com.radaee.view.PDFViewThumb;
import com.lanteria.eduapp.Utils;
import com.lanteria.eduapp.activities.AboutUs;
import com.lanteria.eduapp.activities.HTMLReaderActivity;
import com.lanteria.eduapp.activities.WebViewActivity;
import com.lanteria.eduapp.api.API;
import com.lanteria.eduapp.dialogs.BookmarksDialog;
import com.lanteria.eduapp.views.ReaderNavBarView;
import com.lanteria.eduapp.views.ReaderThumbnailsView;
import com.lanteria.eduapp.views.ReaderToolBarView;
import com.lanteria.eduapp.views.TOCPopupView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import library.bookreader.R;
import library.bookreader.api.model.BookText;
import library.bookreader.api.model.Product;
import library.bookreader.api.model.TOC;
import library.bookreader.utils.BRLog;

/**
 * One instance handles view clicks, popup dismissal, list item clicks and thumbnail clicks, and
 * onClick picks its action from the clicked view's id.
 */
@SuppressLint("DefaultLocale")
public class PDFReaderActivity extends Activity implements View.OnClickListener,
		PopupWindow.OnDismissListener, AdapterView.OnItemClickListener, PDFViewThumb.PDFThumbListener{

	private static final String TAG = PDFReaderActivity.class.getCanonicalName();
	/**
	 * Intent key for the serializable Product. onCreate throws IllegalStateException when it is
	 * absent, and switchToTextMode passes the same book on to the text reader.
	 */
	public static final String EXTRA_BOOK = "book";
	/**
	 * PDF file name read from the TOC extra. The thumbnail, search text and TOC file names are all
	 * built from it by replacing its "_.pdf" ending, so a name without that ending is used
	 * unchanged.
	 */
	private String fileName;
	private ReaderToolBarView toolbar;
	private ReaderNavBarView navBar;
	private ReaderThumbnailsView thumbnails;
	/**
	 * Maps a page number to its searchable text for pages returned by a search.
	 * addPageToSearchResult fills it, keeping the first page object seen for each number,
	 * getPageText reads it, and nothing in this class clears it.
	 */
	private TreeMap<Integer, BookText.Page> pageMap = new TreeMap<>();
	private Product book;
	private TOCPopupView tocQuickAction;
	private TOC toc;
	private BookText booktext;
	/**
	 * Request code for the text-mode reader; its result carries the page to jump back to.
	 */
	private static final int REQUESTCODE_TEXTMODE = 5678;
	/**
	 * Callbacks from the PDF view. onConfigurationChanged also calls OnPageChanged on this object
	 * directly to refresh the toolbar after rotation.
	 */
	private PDFReader.PDFReaderListener readerListener = new PDFReader.PDFReaderListener() {
		@Override
		public void OnPageChanged(int page) {
			// The toolbar gets a true second argument only in landscape, plus the page count.
			// Thumbnails scroll with animation except when the page is 0.
			boolean animate = true;
			if(getResources().getConfiguration().orientation== Configuration.ORIENTATION_LANDSCAPE){
				toolbar.onPageChanged(page,true,true,false,m_doc.GetPageCount());
			}else{
				toolbar.onPageChanged(page,false,true,false,m_doc.GetPageCount());
			}
			thumbnails.goToPage(page,page==0 ? false : animate);
		}

		@Override
		public void OnPageModified(int pageno) {
		}

		@Override
		public void OnSelectEnd(String text) {
			// Outside highlight mode the end of a selection toggles the chrome: hiding the bottom
			// toolbar also hides the thumbnails, and hiding the top toolbar also hides the
			// annotation bar if it is open.
			if (!highlight_text) {

				if (bottomToolbar.getVisibility() == View.VISIBLE) {
					bottomToolbar.setVisibility(View.GONE);
					thumbnails.setVisibility(View.GONE);
				} else {
					bottomToolbar.setVisibility(View.VISIBLE);
				}

				if (topToolbar.getVisibility() == View.VISIBLE) {
					topToolbar.setVisibility(View.GONE);

					if (annot_layout.getVisibility() == View.VISIBLE) {
						annot_layout.setVisibility(View.GONE);
					}

				} else {
					topToolbar.setVisibility(View.VISIBLE);
				}

			} else {
				// In highlight mode a dialog asks what to do with the selected text; the text is
				// copied into a final local so the button callback can read it.
				final String sel_text = text;

				LayoutInflater inflater = LayoutInflater.from(PDFReaderActivity.this);
				LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.dlg_text, null);
				final RadioGroup rad_group = (RadioGroup) layout.findViewById(R.id.rad_group);						
				AlertDialog.Builder builder = new AlertDialog.Builder(PDFReaderActivity.this);
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Copy only shows a toast. Any other choice writes a markup only when the
						// document can be saved and the highlight radio button is checked;
						// otherwise the "failed" toast is shown.
						if( rad_group.getCheckedRadioButtonId() == R.id.rad_copy){
							Toast.makeText(PDFReaderActivity.this, "todo copy text:" + sel_text, Toast.LENGTH_SHORT).show();
						} else{
							if( m_vPDF.PDFCanSave() ){
								boolean ret = false;
								if( rad_group.getCheckedRadioButtonId() == R.id.rad_highlight){
									ret = m_vPDF.PDFSetSelMarkup(0);
								}
								if( ! ret ) Toast.makeText(PDFReaderActivity.this, "add annotation failed!", Toast.LENGTH_SHORT).show();
							} else Toast.makeText(PDFReaderActivity.this, "can't write or encrypted!", Toast.LENGTH_SHORT).show();
						}
						// After either choice onSelect flips m_set and calls PDFSetSelect again,
						// highlight mode ends, and the document is saved whether or not a markup
						// was added.
						onSelect();
						highlight_text = false;
						m_vPDF.PDFSave();
						dialog.dismiss();							
					}
				});
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						highlight_text = false;
					}
				});
				builder.setTitle("Process selected text");
				builder.setCancelable(false);
				builder.setView(layout);
				final AlertDialog dlg = builder.create();
				dlg.show();
				dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						highlight_text = false;
					}
				});				
			}
			
		}
		
		@Override
		public void OnOpenURI(String text) {

			// A null or blank text is treated as a tap on an annotation and goes to onEdit at the
			// end of this method.
			BRLog.d(TAG, "OnOpenURI: " + text);

			if ( text != null && text.trim().length() > 0 ){

				// Only the first matching branch of this if-else chain runs. Web links go to the
				// browser unless they name an .mp4 file.
				if ((text.contains("http") || text.contains("www.")) && !text.contains(".mp4")) {	
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(text));
					startActivity(i);

				} else if (text.contains(" Go to page")) {

					// The page number is whatever follows the last space. For example, " Go to
					// page 12" splits off "12", and 12 is passed straight to PDFGotoPage. A text
					// that does not end in a number throws NumberFormatException.
					int x = text.trim().lastIndexOf(" ");
					int pageno = Integer.parseInt(text.substring(x + 1).trim());
					m_vPDF.PDFGotoPage(pageno);

				} else if (text.contains("mailto")){
					// The recipient is the part after the first colon. initShareIntent then looks
					// for a mail app whose package or class name contains the given type string.
					String[] parts = text.split(":");
					mail_recipant = parts[1].trim();
					BRLog.d("TAG", "mail_recipant: " + mail_recipant);
					initShareIntent("gmail");

				}else if (text.contains("http") && text.contains(".mp4")) {

					// Remote .mp4 links go to PlayVideo with the full link as the video extra.
					Intent viewMediaIntent = new Intent(PDFReaderActivity.this, PlayVideo.class);
					String video_link = text;
					viewMediaIntent.putExtra("video", video_link);
					startActivity(viewMediaIntent);

				} else if (text.contains(".mp4") && !text.contains("http") && text.length() > 0) {

					// split takes a regular expression, so its dot matches any character; element
					// 1 is the text after the first match. For example, "a.jpgclip.mp4" becomes
					// "clip.mp4".
					if(text.contains( ".jpg")){
						String[] convert = text.split(".jpg");
						text = convert[1];
					}
					// Local media opens only when the canonical path of pth plus the link stays
					// under the book folder.
					if (isInsideBookFolder(text)) {
						Intent viewMediaIntent = new Intent(PDFReaderActivity.this, PlayVideo.class);
						viewMediaIntent.putExtra("video", pth+text);
						startActivity(viewMediaIntent);
					}

				}

				// The following checks are separate ifs, so they still run after a branch above
				// matched. For example, a link naming both .mp4 and .jpg plays the video and also
				// opens the gallery.
				if (text.contains(".mp3") && !text.contains("http") && isInsideBookFolder(text)) {

					Intent viewMediaIntent = new Intent(Intent.ACTION_VIEW);
					File file = new File(pth+text);
					viewMediaIntent.setDataAndType(Uri.fromFile(file), "audio/*");
					startActivity(viewMediaIntent);
				}

				// The gallery gets the whole book folder, not the tapped file, and this check does
				// not call isInsideBookFolder.
				if (text.contains("imagegallery") || text.contains(".jpg") || text.contains(".png")) {

					Intent viewMediaIntent = new Intent(PDFReaderActivity.this, ShowGallery.class);
					viewMediaIntent.putExtra("path", pth);
					startActivity(viewMediaIntent);

				}

				if (text.contains(".html") && !text.contains("http") && isInsideBookFolder(text)) {

					Intent i = new Intent(PDFReaderActivity.this, WebViewActivity.class);
					i.putExtra("url", "file://"+pth+text);
					startActivity(i);

				}

				if (text.contains(".pdf") && !text.contains("http") && isInsideBookFolder(text)) {

					Intent i = new Intent(PDFReaderActivity.this, OpenLocalPDFs.class);
					i.putExtra("path", pth+text);
					startActivity(i);

				}

			} else {
				onEdit();
			}
		}
		
		@Override
		public void OnAnnotClicked(PDFVPage page, Page.Annotation annot) {
			// The clicked page and annotation become the shared target for onAct, onEdit, onRemove
			// and the dialogs. m_set is false after every call, including after onAct sets it to
			// true.
			if (!m_set) {
				m_annot_vpage = page;
				m_annot = annot;
				m_set = false;

				// Only annotations that are not highlighters go through onAct, which calls
				// PDFPerformAnnot; a highlighter instead shows the highlighter toolbar.
				if( m_annot.GetType() != 5) { // not highlighter
					onAct();
				} else {
					highlighter_layout.setVisibility(View.VISIBLE);
				}
			}
			m_set = false;
		}

		@Override
		public void OnOpenAttachment(String path) {
		}
		
		@Override
		public void OnOpenMovie(String path) {
		}
		
		@Override
		public void OnOpenSound(int[] strem_data, String mime_type) {
		}

		@Override
		public void OnOpen3D(String js) {
		}
	};


	/**
	 * Opened in onCreate, and closed in onDestroy after the view that renders it.
	 */
	private Document m_doc = new Document(); 
	private PDFReader m_vPDF = null;	
	private PopupWindow m_pCombo = null;
    private int edit_type = 0;
    /**
     * Set only by onItemClick from the combo popup's row position; -1 means no row chosen yet.
     */
    private int sel_index = -1;
    /**
     * onSelect, onOval and onLine flip this flag and onAct sets it; almost every dialog exit and
     * save path resets it to false.
     */
    private boolean m_set = false;
    private boolean highlight_text = false;
    /**
     * Annotation being edited. It comes from a click, from getRectAnnot or getInkAnnot, or, after
     * some activity results, from the last annotation on the page.
     */
    private Page.Annotation m_annot = null;
    private PDFVPage m_annot_vpage;
    /**
     * Kind of annotation being added: 1 image, 2 video, 3 link, 4 white board, 5 note, 6 audio.
     * onClick sets it and onEdit reads it when the annotation has no subject; 0 means none, and
     * onRemove and the dismiss handlers reset it to 0.
     */
    private int annotation_flag = 0;

    private RelativeLayout topToolbar, bottomToolbar, annot_layout, doodle_layout, highlighter_layout;
	private Button btn_add_img, btn_add_audio, btn_add_movie, btn_add_link, btn_add_note, btn_add_white_board, btn_draw, btn_doodle_save, btn_doodle_undo, btn_doodle_redo, btn_highlight_color, btn_highlight_alpha, btn_highlight_remove, btn_highlight_save;
	/**
	 * Book folder from the pdf extra. Paths are built by plain string joins such as pth + text, so
	 * it needs a trailing separator for those joins to land inside the folder.
	 */
	private String pth, mail_recipant;
	private int totalPages;
	/**
	 * Request codes for the pickers and the camera. The literal codes 24, 25, 89 and 1989 used
	 * below send back results from the white board, the recorder, the video dialog and the audio
	 * player.
	 */
	private static int RESULT_LOAD_IMAGE = 1, RESULT_LOAD_VIDEO = 2, RESULT_LOAD_AUDIO = 4;
	private static final int CAMERA_VIDEO_REQUEST = 3;
	private static final int CAMERA_REQUEST = 1888;
	private Dialog image_popup_dialog;
	private String annot_subject, picturePath, annot_link, filePath;
	private Uri mCapturedImageURI;
	/**
	 * Page of the annotation being edited. onEdit and some result handlers set it, and the image
	 * and white board save paths do nothing while it is null.
	 */
	private Page paged;
	private Button btn_doodle_ink_alpha_change, btn_doodle_ink_color_change, btn_doodle_ink_stroke_change, btn_doodle_remove, btn_highlighter;

	/**
	 * Set to true after a doodle ink color pick and to false after highlight color or alpha
	 * changes; nothing in this class reads it.
	 */
	private boolean change_color_ink = false;
	private boolean doodle_selected = false;
	/**
	 * Ink width sent with every changeInk call, together with lastColor. Pressing btn_draw resets
	 * both to the Global defaults.
	 */
	private float lastWidth = Global.inkWidth;
	private String[] alpha_array = new String[] {"100%", "75%" , "50%" , "25%"};	
	/**
	 * Parallel to alpha_array: the chosen index picks both the label and the alpha byte. For
	 * example, "75%" gives 191, roughly 0.75 × 255.
	 */
	private int[] apply_alpha = new int[] {255,191,127,64};	
	/**
	 * Labels are turned back into widths by dropping " px"; for example, "4 px" gives 4.0.
	 */
	private String[] brush_widths = new String[] { "10 px", "8 px","4 px" , "2 px" };
	/**
	 * True while an image popup is on screen, so onConfigurationChanged knows to resize it.
	 */
	private boolean image_pop_up_open = false;
	/**
	 * Progress dialog of the running download; onPreExecute shows it and onPostExecute dismisses
	 * it.
	 */
	private ProgressDialog pd;

	private void openCalculator() {
		new CalculatorDialog(this).show();
	}

	/**
	 * Resolves both paths canonically, which removes ".." and symlinks, then tests a prefix that
	 * ends in a separator so a sibling folder like "book2" does not pass for "book". For example,
	 * "../x.mp4" resolves outside pth and gives false; an IOException also gives false.
	 */
	private boolean isInsideBookFolder(String relative) {
		try {
			File base = new File(String.valueOf(pth)).getCanonicalFile();
			File target = new File(pth + relative).getCanonicalFile();
			String basePath = base.getPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return target.getPath().startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
	@Override
	protected void onResume() {
		// The TOC popup and search text are rebuilt from the XML files on every resume, and the
		// annotation buttons are wired here rather than in onCreate. All of these fields must
		// already have been set by onCreate.
		parseToc();
		tocQuickAction = new TOCPopupView(this);
		tocQuickAction.setTOC(toc, new TOCPopupView.DataCallback() {
			@Override
			public String getThumbnailPath(int page) {
				return PDFReaderActivity.this.getThumbnailPath(page);
			}
		});
		tocQuickAction.setListener(new TOCPopupView.Listener() {
			@Override
			public void goToPage(int index) {
				m_vPDF.PDFGotoPage(index);
			}
		});

		createSearchData();
		btn_add_img.setOnClickListener(this);
		btn_add_movie.setOnClickListener(this);
		btn_add_link.setOnClickListener(this);
		btn_add_note.setOnClickListener(this);
		btn_add_white_board.setOnClickListener(this);
		btn_doodle_ink_alpha_change.setOnClickListener(this);
		btn_doodle_ink_color_change.setOnClickListener(this);
		btn_doodle_ink_stroke_change.setOnClickListener(this);
		btn_doodle_save.setOnClickListener(this);
		btn_doodle_remove.setOnClickListener(this);
		btn_draw.setOnClickListener(this);
		btn_add_audio.setOnClickListener(this);
		btn_doodle_undo.setOnClickListener(this);
		btn_doodle_redo.setOnClickListener(this);
		btn_highlight_color.setOnClickListener(this);
		btn_highlight_alpha.setOnClickListener(this);
		btn_highlight_remove.setOnClickListener(this);
		btn_highlight_save.setOnClickListener(this);
		m_set = false;
		m_vPDF.m_status = 0;
		super.onResume();
	}
	
	@Override
	public void onBackPressed() {
		// finish runs before the default back handling.
		finish();
		super.onBackPressed();
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// Global.Init runs before the document is touched; Global.tmp_path is read further down
		// when the cache file is set.
		Global.Init(this);
        setContentView(R.layout.activity_pdfreader);
		toolbar = (ReaderToolBarView) findViewById(R.id.pdfreader_toolbar);
		toolbar.setListener(new ReaderToolBarView.Listener() {
			@Override
			public void help() {
			}
			@Override
			public void back() {
				onBackPressed();
			}

			@Override
			public void showTableOfContents(View v) {
				tocQuickAction.show(v);
			}

			@Override
			public void switchToTextMode() {
				// Text mode starts for a result so that onActivityResult can jump to the page it
				// returns.
				Intent i = new Intent(PDFReaderActivity.this, HTMLReaderActivity.class);
				i.putExtra("book", book);
				i.putExtra("page", m_vPDF.getCurrentPageNo());
				startActivityForResult(i, REQUESTCODE_TEXTMODE);
			}

			@Override
			public void showSearch(View searchButton) {
				doSearch(searchButton);
			}

			@Override
			public void bookmark() {
				display_bookmarks();
			}

			@Override
			public void addAnnotation() {
				// Opening the annotation bar first closes an open doodle or highlighter bar,
				// ending it with 2 as the remove paths also do, and clears the view's drawables;
				// the annotation bar itself then toggles.
				m_set = false;
				doodle_selected = false;
				enable_disable_button();
				if (doodle_layout.getVisibility() == View.VISIBLE) {
					doodle_layout.setVisibility(View.GONE);
					m_vPDF.PDFSetInk(2);
				}
				if (highlighter_layout.getVisibility() == View.VISIBLE) {
					highlighter_layout.setVisibility(View.GONE);
					m_vPDF.PDFSetRect(2);
					m_vPDF.mDrawable = null;
					m_vPDF.mFloatDrawable = null;
				}
				if (annot_layout.getVisibility() == View.VISIBLE) {
					annot_layout.setVisibility(View.GONE);
				} else {
					annot_layout.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void ShowProductList() {

			}

			@Override
			public void ShowVideoList() {
			}
		});
		navBar = (ReaderNavBarView) findViewById(R.id.pdfreader_navbar);
		navBar.setListener(new ReaderNavBarView.Listener() {
			@Override
			public void onThumbnailsChange(boolean open) {
				if (open) {
					showThumbScroll();
				} else {
					thumbnails.setVisibility(View.GONE);
				}
			}

			@Override
			public void goToPreviousPage() {
				// Landscape steps back by two pages, except that page 1 goes to 0; portrait steps
				// back by one. Page 0 does nothing in both. For example, landscape page 5 goes to
				// 3.
				int currentPage = m_vPDF.getCurrentPageNo();
				if(getResources().getConfiguration().orientation== Configuration.ORIENTATION_LANDSCAPE){

					if (currentPage == 0) {

					} else if (currentPage == 1) {
						m_vPDF.PDFGotoPage(currentPage-1);
					}else {
						m_vPDF.PDFGotoPage(currentPage-2);
					}
				}else {

					if (currentPage == 0) {

					} else if (currentPage == 1) {
						m_vPDF.PDFGotoPage(currentPage-1);
					}else {
						m_vPDF.PDFGotoPage(currentPage-1);
					}
				}

			}

			@Override
			public void goToNextPage() {
				// Landscape goes from page 0 to 1, then adds 2 (for example 1 to 3), and the last
				// page, totalPages - 1, stays put. Portrait adds 1 and has no upper bound check
				// here.
				int currentPage = m_vPDF.getCurrentPageNo();
				if(getResources().getConfiguration().orientation== Configuration.ORIENTATION_LANDSCAPE){
					if (currentPage == 0) {
						m_vPDF.PDFGotoPage(currentPage+1);
					}else if (currentPage == (totalPages-1)){

					}else {
						m_vPDF.PDFGotoPage(currentPage+2);
					}
				}else {
					m_vPDF.PDFGotoPage(currentPage+1);
				}
			}

			@Override
			public void goToLastPage() {
				m_vPDF.PDFGotoPage(totalPages-1);
			}

			@Override
			public void goToFirstPage() {
				m_vPDF.PDFGotoPage(0);
			}
		});
		thumbnails = (ReaderThumbnailsView)findViewById(R.id.pdfreader_thumbnails);
		thumbnails.setListener(new ReaderThumbnailsView.Listener() {
			@Override
			public void onPageChanged(int pageno) {
				m_vPDF.PDFGotoPage(pageno);
			}
		});

    	// pth and fileName must be read before setupThumbs, which builds paths from pth and the
    	// TOC extra; the book check only comes after it.
    	Intent i = getIntent();
    	pth = i.getStringExtra("pdf");
		fileName = i.getStringExtra("TOC");
		setupThumbs();
    	book = (Product) i.getSerializableExtra(EXTRA_BOOK);
    	if (book == null) {
    		throw new IllegalStateException(EXTRA_BOOK + " must be passed");
    	}

        // The PDF lives in the pdfs subfolder of pth and is opened with the password string
        // resource. The page count is read right away for the navigation methods.
        m_doc.Open(pth + "pdfs/" + fileName,getString(R.string.appsetting_pdfpassword));
        totalPages = m_doc.GetPageCount();

        topToolbar = (RelativeLayout) findViewById(R.id.toolbar_top_layout);
        bottomToolbar = (RelativeLayout) findViewById(R.id.toolbar_bottom_layout);
        m_vPDF = (PDFReader)findViewById(R.id.PDFView);
        annot_layout = (RelativeLayout) findViewById(R.id.annotation_layout);
        doodle_layout = (RelativeLayout) findViewById(R.id.doodle_layout);
        highlighter_layout = (RelativeLayout) findViewById(R.id.highlight_layout);
        // The cache file is set before the view opens the document, and readerListener receives
        // the view's callbacks from then on.
        m_doc.SetCache(Global.tmp_path+"/temp.dat");
        m_vPDF.PDFOpen(m_doc,false, readerListener);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		btn_add_img = (Button) findViewById(R.id.btn_add_img);
		btn_add_note = (Button) findViewById(R.id.btn_add_note);
		btn_add_link = (Button) findViewById(R.id.btn_add_link);
		btn_add_movie = (Button) findViewById(R.id.btn_add_movie);
		btn_add_audio = (Button) findViewById(R.id.btn_add_audio);
		btn_add_white_board = (Button) findViewById(R.id.btn_add_white_board);
		btn_draw = (Button) findViewById(R.id.btn_draw);
		btn_doodle_ink_alpha_change = (Button) findViewById(R.id.btn_doodle_ink_alpha);
		btn_doodle_ink_color_change = (Button) findViewById(R.id.btn_doodle_ink_color);
		btn_doodle_ink_stroke_change = (Button) findViewById(R.id.btn_doodle_ink_width);
		btn_doodle_save = (Button) findViewById(R.id.btn_doodle_save);
		btn_doodle_remove = (Button) findViewById(R.id.btn_doodle_remove);
		btn_doodle_undo = (Button) findViewById(R.id.btn_doodle_undo);
		btn_doodle_redo = (Button) findViewById(R.id.btn_doodle_redo);

		Button calculatorButton = (Button)findViewById(R.id.btn_calculator);
		calculatorButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openCalculator();
			}
		});

		Button helpButton = (Button)findViewById(R.id.btn_help);
		helpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showHelp();
			}
		});

		btn_highlight_color = (Button) findViewById(R.id.btn_highlight_color);
		btn_highlight_alpha = (Button) findViewById(R.id.btn_highlight_alpha);
		btn_highlight_remove = (Button) findViewById(R.id.btn_highlight_remove);
		btn_highlight_save = (Button) findViewById(R.id.btn_highlight_save);
    }
	
	@Override
	protected void onDestroy() {
		// The view is closed before the document it renders, and then Global's temporary files are
		// removed.
		if( m_vPDF != null ) m_vPDF.PDFClose();
		if( m_doc != null ) m_doc.Close();
		Global.RemoveTmp();
		super.onDestroy();
	}

	private void showHelp() {
		Dialog help_dialog = new Dialog(this);
		help_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		help_dialog.setContentView(R.layout.help_img);
		help_dialog.show();
	}
	
	private void enable_disable_button() {

	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		// A highlight color pick updates lastColor, which the alpha dialogs combine with, and
		// recolors the highlight through ChangeColor.
		if (id == R.id.btn_highlight_color) {
			int defaultThemeColor = R.color.red;
			new PickerDialog(v.getContext(), new PickerDialog.OnColorChangedListener() {
				@Override
				public void colorChanged(int color) {
					change_color_ink = false;
					lastColor = color;
					m_vPDF.ChangeColor(lastColor);
				}
			}, lastColor, defaultThemeColor).show();

		} else if (id == R.id.btn_highlight_alpha) {
			AlertDialog.Builder ad = new AlertDialog.Builder(this);
			ad.setTitle("Select transperancy");
			ad.setSingleChoiceItems(alpha_array, -1, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					dialog.dismiss();
					String alpha = alpha_array[item].replace("%", "");
					Float multiply_value = Float.parseFloat(alpha.trim());
					Float alpha_value = multiply_value/100;
					// Keeps the RGB of lastColor and swaps in the alpha byte for the chosen index.
					// For example, "50%" with pure red gives argb(127, 255, 0, 0).
					int alpha_color = Color.argb(apply_alpha[item],Color.red(lastColor),Color.green(lastColor),Color.blue(lastColor));
					change_color_ink = false;
					m_vPDF.ChangeColor(alpha_color);
				}
			});
			AlertDialog alert = ad.create();
			alert.show();

		} else if (id == R.id.btn_highlight_remove) {
			try{
				// The selected rectangle annotation becomes the removal target; if m_annot is null
				// afterwards, the user is asked to pick a drawing first.
				m_annot = m_vPDF.getRectAnnot();
			} catch (NullPointerException np){
				np.printStackTrace();
			}

			if( m_annot == null ){
				new AlertDialog.Builder(this).setMessage("Please select drawing which you want to remove")
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).create().show();

			} else {
				AlertDialog.Builder build = new AlertDialog.Builder(this);
				build.setMessage("Do you want to delete this drawing?")
						.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								// On confirm the floating drawables are cleared, the annotation is
								// removed, rect mode is ended with 2, and the highlighter bar is
								// hidden.
								m_vPDF.mFloatDrawable = null;
								m_vPDF.mDrawable = null;
								onRemove();
								m_vPDF.PDFSetRect(2);
								m_annot = null;
								if( highlighter_layout.getVisibility() == View.VISIBLE){
									highlighter_layout.setVisibility(View.GONE);
								}
							}
						}).setNegativeButton("No", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

				build.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						arg0.cancel();
						m_set = false;
					}
				}).create().show();
			}
		} else if (id == R.id.btn_highlight_save) {
			// Commits the rectangle, resets m_set, saves the document and closes the highlighter
			// bar.
			m_vPDF.PDFRect();
			m_set = false;
			m_vPDF.PDFSave();
			highlighter_layout.setVisibility(View.GONE);
		} else if (id == R.id.btn_draw) {
			// Toggles the doodle bar and hides the annotation bar. It resets the dialog
			// preselections to -1, the annotation kind to 0, and the ink width and color to the
			// Global defaults. onInk runs whether the bar opened or closed.
			if( annot_layout.getVisibility() == View.VISIBLE ){
				 annot_layout.setVisibility(View.GONE);
			}
			if (doodle_layout.getVisibility() == View.VISIBLE) {
				doodle_layout.setVisibility(View.GONE);
				doodle_selected = false;
				enable_disable_button();
			} else {
				doodle_selected = true;
				enable_disable_button();
				doodle_layout.setVisibility(View.VISIBLE);
			}
			last_selection = -1;
			last_alpha = -1;
			m_vPDF.annot_flag = 0;
			annotation_flag = 0;
			lastWidth = Global.inkWidth;
			lastColor = Global.inkColor;
			onInk();
		} else if (id == R.id.btn_doodle_ink_alpha) {

			AlertDialog.Builder ad1 = new AlertDialog.Builder(this);
			ad1.setTitle("Select transperancy");
			// last_alpha preselects the previous choice. The ink keeps lastWidth and takes
			// lastColor's RGB with the new alpha, while lastColor itself is left unchanged.
			ad1.setSingleChoiceItems(alpha_array, last_alpha, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					dialog.dismiss();
					last_alpha = item;
					String alpha = alpha_array[item].replace("%", "");
					Float multiply_value = Float.parseFloat(alpha.trim());
					Float alpha_value = multiply_value/100;
					int alpha_color = Color.argb(apply_alpha[item],Color.red(lastColor),Color.green(lastColor),Color.blue(lastColor));
					m_vPDF.changeInk(lastWidth, alpha_color);
				}
			});
			AlertDialog alert1 = ad1.create();
			alert1.show();
		} else if (id == R.id.btn_doodle_ink_color) {
			int initialColor = R.color.red;
			new PickerDialog(v.getContext(), new PickerDialog.OnColorChangedListener() {
				@Override
				public void colorChanged(int color) {
					// A doodle color pick replaces lastColor and resends the current width with
					// the new color.
					change_color_ink = true;
					lastColor = color;
					m_vPDF.changeInk(lastWidth, color);
				}
			}, lastColor, initialColor).show();
		} else if (id == R.id.btn_doodle_ink_width) {
			AlertDialog.Builder ad2 = new AlertDialog.Builder(this);
			ad2.setTitle("Select stroke width");
			// last_selection preselects the previous width; the parsed width becomes lastWidth and
			// is resent with lastColor.
			ad2.setSingleChoiceItems(brush_widths, last_selection, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					dialog.dismiss();
					last_selection = item;
					String width = brush_widths[item].replace(" px", "");
					lastWidth = Float.parseFloat(width);
					m_vPDF.changeInk(lastWidth,lastColor);
				}
			});
			AlertDialog alert2 = ad2.create();
			alert2.show();
		} else if (id == R.id.btn_doodle_undo) {
			m_vPDF.undoInkAnnot();
		} else if (id == R.id.btn_doodle_redo) {
			m_vPDF.redoInkAnnot();
		} else if (id == R.id.btn_doodle_save) {
			m_set = false;
			// Saving ends ink mode with 1, while the removal path below ends it with 2.
			m_vPDF.PDFSetInk(1);
			doodle_layout.setVisibility(View.GONE);
			doodle_selected = false;
			enable_disable_button();
		} else if (id == R.id.btn_doodle_remove) {
			try{
				// The current ink annotation becomes the removal target. The confirmation is shown
				// either way, and onRemove deletes only when m_annot is not null.
				m_annot = m_vPDF.getInkAnnot();
			} catch (NullPointerException np){
				np.printStackTrace();
			}
			AlertDialog.Builder build = new AlertDialog.Builder(PDFReaderActivity.this);
			build.setMessage("Do you want to delete this drawing?")
					.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							m_vPDF.remove_ink = true;
							onRemove();
							m_vPDF.PDFSetInk(2);
							m_annot = null;
							if( doodle_layout.getVisibility() == View.VISIBLE){
								doodle_layout.setVisibility(View.GONE);
							}
							doodle_selected = false;
							enable_disable_button();
						}
					}).setNegativeButton("No", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			build.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					arg0.cancel();
					m_set = false;
				}
			}).create().show();
		} else if (id == R.id.btn_add_img) {
			// Each add button puts the same kind code on the view and in annotation_flag, then
			// calls onNote. When onEdit later meets an annotation with an empty subject,
			// annotation_flag picks the editor it opens.
			m_vPDF.annot_flag = 1;
			annotation_flag = 1;
			onNote();
		} else if (id == R.id.btn_add_note) {
			m_vPDF.annot_flag = 5;
			annotation_flag = 5;
			onNote();
		} else if (id == R.id.btn_add_movie) {
			m_vPDF.annot_flag = 2;
			annotation_flag = 2;
			onNote();
		} else if (id == R.id.btn_add_link) {
			m_vPDF.annot_flag = 3;
			annotation_flag = 3;
			onNote();
		} else if (id == R.id.btn_add_white_board) {
			m_vPDF.annot_flag = 4;
			annotation_flag = 4;
			onNote();
		} else if (id == R.id.btn_add_audio) {
			m_vPDF.annot_flag = 6;
			annotation_flag = 6;
			onNote();
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Sends the current page again so the toolbar redraws for the new orientation.
		int currentPage = m_vPDF.getCurrentPageNo();
		readerListener.OnPageChanged(currentPage);
		// Resize the open image popup for the new orientation
		if (image_pop_up_open){
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				// The popup gets fixed pixel sizes here, while LoadImage and finalPopUp size it to
				// 80% of the screen.
				image_popup_dialog.getWindow().setLayout(800, 640);
			} else {
				image_popup_dialog.getWindow().setLayout(640, 1024);
			}
		}
	}

	@SuppressLint("DefaultLocale")
	private void initShareIntent(String type) {
		// Builds a message/rfc822 send intent and puts the recipient in it only if a matching mail
		// app exists.
		boolean found = false;
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("message/rfc822");

		// gets the list of intents that can be loaded.
		List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(share, 0);
		// Nothing happens when no activity handles the intent or none of their names match the
		// type string.
		if (!resInfo.isEmpty()){
			for (ResolveInfo info : resInfo) { 
				if (info.activityInfo.packageName.toLowerCase().contains(type) || 
						info.activityInfo.name.toLowerCase().contains(type) ) {
					share.putExtra(Intent.EXTRA_EMAIL, new String[]{ mail_recipant });
					share.putExtra(Intent.EXTRA_SUBJECT, "");
					found = true;
					break;
				}
			}
			if (!found) return;
			// The chooser wraps the general intent, not one bound to the matched package, so it
			// lists every mail handler.
			startActivity(Intent.createChooser(share, "Mail Via"));
		}
	}

	private boolean isTextModeOn = false;

	/**
	 * For example, fileName "book_.pdf" and page 3 give "book3.jpg", then "tn_book3.jpg", and
	 * finally pth + "thumbnail/tn_book3.jpg".
	 */
	private String getThumbnailPath(int page) {
		String thumb_name = fileName.replace("_.pdf", page+".jpg");
		thumb_name = "tn_"+thumb_name;
		return pth + "thumbnail/"+thumb_name;
	}

	private void createSearchData() {
		// For example, "book_.pdf" maps to "booktext_.xml" in pth, which API.parseBookText reads
		// into booktext for searching.
		String tocName = fileName.replace("_.pdf", "text_.xml");
		File fXmlFile = new File(pth + tocName);
		booktext = API.parseBookText(fXmlFile);
	}

	private void parseToc() {
		// For example, "book_.pdf" maps to "booktoc_.xml" in pth, which API.parseTOC turns into
		// the table of contents for the popup.
		String tocName = fileName.replace("_.pdf", "toc_.xml");
		File fXmlFile = new File(pth+tocName);
		toc = API.parseTOC(fXmlFile);
	}


	/**
	 * If the same page number shows up twice in booktext.pages, index gets the number twice, but
	 * pageMap keeps the first page object.
	 */
	private void addPageToSearchResult(ArrayList<Integer> index, BookText.Page page) {
		index.add(Integer.valueOf(page.pageNumber));
		if (!pageMap.containsKey(page.pageNumber)){
			pageMap.put(page.pageNumber, page);
		}
	}

	private void doSearch(View searchButton) {
		SearchQuickAction quickAction = new SearchQuickAction(this,
				new SearchQuickAction.SearchInterface() {

					@Override
					public List<Integer> searchForTermInText(String term) {
						ArrayList<Integer> index = new ArrayList<>();
						// Matching is a case-sensitive substring test on each page's text, and
						// pages with null text are skipped. The keyboard is toggled once the
						// search finishes.
						for(BookText.Page page : booktext.pages) {
							if(page.text!=null && page.text.contains(term)) {
								addPageToSearchResult(index, page);
							}
						}

						final InputMethodManager inmm = (InputMethodManager)PDFReaderActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
						inmm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);

						return index;
					}

					@Override
					public String getThumbnailPath(int index) {
						return PDFReaderActivity.this.getThumbnailPath(index);
					}

					@Override
					public String getPageText(int pageIndex) {
						// Only pages returned by an earlier search are in pageMap.
						return pageMap.get(pageIndex).text;
					}

					@Override
					public void onPageSelected(int index) {

						m_vPDF.PDFGotoPage(index);

					}
				});

		quickAction.show(searchButton);
	}

	private void showThumbScroll() {
		thumbnails.setVisibility(View.VISIBLE);
		// Thumbnails scroll to the current page, with animation except on page 0.
		thumbnails.goToPage(m_vPDF.getCurrentPageNo(), m_vPDF.getCurrentPageNo() == 0 ? false : true);
	}

    private void display_bookmarks() {
		// pth is read again from the intent here. The bookmark store name is the TOC extra with
		// "__.pdf" removed plus ".db": "book__.pdf" gives "book.db", while a name ending in a
		// single "_.pdf" keeps that ending, giving "book_.pdf.db".
		Intent i = getIntent();
    	pth = i.getStringExtra("pdf");
		String tocFile = i.getExtras().getString("TOC");
		String title = tocFile.replace("__.pdf", "")+".db";
		BookmarksDialog bookmarkDialog = new BookmarksDialog(this, new BookmarksDialog.BookmarksProvider() {
			@Override
			public int getCurrentPage() {
				return m_vPDF.getCurrentPageNo();
			}
		}, title, new BookmarksDialog.CallBack() {
			@Override
			public void goToPage(int pageIndex) {
				m_vPDF.PDFGotoPage(pageIndex);
			}
		});
		bookmarkDialog.show();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
    {
		// Stores the chosen row index in sel_index and closes the combo popup.
		sel_index = position;
		m_pCombo.dismiss();
	}

	@Override
	public void onDismiss() {
	}

	/**
	 * Image view holding crop rectangles, each a HighlightView whose matrix follows the image's
	 * translations. Touch handling casts its context to CropImage, so it only works when created
	 * with one.
	 */
	private class CropImageView extends ImageViewTouchBase{
		ArrayList<HighlightView> mHighlightViews = new ArrayList<HighlightView>();
		HighlightView mMotionHighlightView = null;
		float mLastX, mLastY;
		int mMotionEdge;
		private Context mContext;

		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			super.onLayout(changed, left, top, right, bottom);
			// After layout each highlight takes the new image matrix and the focused one is
			// centred again; nothing happens before a bitmap is shown.
			if (mBitmapDisplayed.getBitmap() != null) {
				for (HighlightView hv : mHighlightViews) {
					hv.mMatrix.set(getImageMatrix());
					hv.invalidate();
					if (hv.mIsFocused) {
						centerBasedOnHighlightView(hv);
					}
				}
			}
		}

		private CropImageView(Context context, AttributeSet attrs){
			super(context, attrs);
			mContext = context;
		}

		/**
		 * These zoom overrides do nothing.
		 */
		@Override
		protected void zoomTo(float scale, float centerX, float centerY) {
		}

		@Override
		protected void zoomIn() {
		}

		@Override
		protected void zoomOut() {
		}

		@Override
		protected void postTranslate(float deltaX, float deltaY) {
			// Every highlight's matrix gets the same translation as the image, so the rectangles
			// stay on the picture while it pans.
			super.postTranslate(deltaX, deltaY);
			for (int i = 0; i < mHighlightViews.size(); i++) {
				HighlightView hv = mHighlightViews.get(i);
				hv.mMatrix.postTranslate(deltaX, deltaY);
				hv.invalidate();
			}
		}

		private void recomputeFocus(MotionEvent event) {
			// Clears focus on all highlights, then focuses only the first one whose hit test is
			// not GROW_NONE, so at most one has focus.
			for (int i = 0; i < mHighlightViews.size(); i++) {
				HighlightView hv = mHighlightViews.get(i);
				hv.setFocus(false);
				hv.invalidate();
			}

			for (int i = 0; i < mHighlightViews.size(); i++) {
				HighlightView hv = mHighlightViews.get(i);
				int edge = hv.getHit(event.getX(), event.getY());
				if (edge != HighlightView.GROW_NONE) {
					if (!hv.hasFocus()) {
						hv.setFocus(true);
						hv.invalidate();
					}
					break;
				}
			}
			invalidate();
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			CropImage cropImage = (CropImage) mContext;
			// While the crop is saving, touches are refused.
			if (cropImage.mSaving) {
				return false;
			}

			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// In pick mode a touch only moves the focus. Otherwise the first highlight
					// that is hit starts a drag: a MOVE hit selects move mode, and any other edge
					// selects grow mode.
					if (cropImage.mWaitingToPick) {
						recomputeFocus(event);
					} else {
						for (int i = 0; i < mHighlightViews.size(); i++) {
							HighlightView hv = mHighlightViews.get(i);
							int edge = hv.getHit(event.getX(), event.getY());
							if (edge != HighlightView.GROW_NONE) {
								mMotionEdge = edge;
								mMotionHighlightView = hv;
								mLastX = event.getX();
								mLastY = event.getY();
								mMotionHighlightView.setMode((edge == HighlightView.MOVE)
										? HighlightView.ModifyMode.Move
										: HighlightView.ModifyMode.Grow);
								break;
							}
						}
					}
					break;
				case MotionEvent.ACTION_UP:
					// Lifting in pick mode makes the focused highlight the crop, hides the others
					// and leaves pick mode; returning true skips the recentring further down.
					if (cropImage.mWaitingToPick) {
						for (int i = 0; i < mHighlightViews.size(); i++) {
							HighlightView hv = mHighlightViews.get(i);
							if (hv.hasFocus()) {
								cropImage.mCrop = hv;
								for (int j = 0; j < mHighlightViews.size(); j++) {
									if (j == i) {
										continue;
									}
									mHighlightViews.get(j).setHidden(true);
								}
								centerBasedOnHighlightView(hv);
								((CropImage) mContext).mWaitingToPick = false;
								return true;
							}
						}
					} else if (mMotionHighlightView != null) {
						centerBasedOnHighlightView(mMotionHighlightView);
						mMotionHighlightView.setMode(HighlightView.ModifyMode.None);
					}
					mMotionHighlightView = null;
					break;
				case MotionEvent.ACTION_MOVE:
					if (cropImage.mWaitingToPick) {
						recomputeFocus(event);
					} else if (mMotionHighlightView != null) {
						// Each move passes the delta since the previous event, stores the new
						// position, and pans so the rectangle stays visible.
						mMotionHighlightView.handleMotion(mMotionEdge,
								event.getX() - mLastX,
								event.getY() - mLastY);
						mLastX = event.getX();
						mLastY = event.getY();
						ensureVisible(mMotionHighlightView);
					}
					break;
			}

			// Lifting always recentres the image; a move recentres it only at scale 1.
			switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					center(true, true);
					break;
				case MotionEvent.ACTION_MOVE:
					// if we're not zoomed then there's no point in even allowing direct manipulation
					if (getScale() == 1F) {
						center(true, true);
					}
					break;
			}

			return true;
		}

		private void ensureVisible(HighlightView hv) {
			// Computes how far the rectangle sticks out on each side, and the left and top
			// overflow win over the right and bottom overflow. For example, with mLeft 0 and
			// r.left -30, panDeltaX1 is 30 and the view pans 30 to the right.
			Rect r = hv.mDrawRect;

			int panDeltaX1 = Math.max(0, mLeft - r.left);
			int panDeltaX2 = Math.min(0, mRight - r.right);

			int panDeltaY1 = Math.max(0, mTop - r.top);
			int panDeltaY2 = Math.min(0, mBottom - r.bottom);
			int panDeltaX = 0;
			int panDeltaY = 0;
			if (panDeltaX1 != 0) {
				panDeltaX = panDeltaX1;
			} else {
				panDeltaX = panDeltaX2;
			}
			if (panDeltaY1 != 0) {
				panDeltaY = panDeltaY1;
			} else {
				panDeltaY = panDeltaY2;
			}

			if (panDeltaX != 0 || panDeltaY != 0) {
				panBy(panDeltaX, panDeltaY);
			}
		}

		/**
		 * Zoom is 0.6 times the smaller of the view/rect ratios, times the current scale, and
		 * never below 1; it changes only if it differs by more than 10%. For example, a 1000×800
		 * view and a 200×100 rect at scale 1 give min(3.0, 4.8) = 3.0. Since |3 − 1| / 3 ≈ 0.67,
		 * it zooms to 3 around the crop centre.
		 */
		private void centerBasedOnHighlightView(HighlightView hv) {
			Rect drawRect = hv.mDrawRect;

			float width = drawRect.width();
			float height = drawRect.height();

			float thisWidth = getWidth();
			float thisHeight = getHeight();

			float zoomWidth = thisWidth / width * .6f;
			float zoomHeight = thisHeight / height * .6f;
			float zoom = Math.min(zoomWidth, zoomHeight);
			zoom = zoom * this.getScale();
			zoom = Math.max(1F, zoom);

			if ((Math.abs(zoom - getScale()) / zoom) > .1) {
				float[] coordinates = new float[]{hv.mCropRect.centerX(), hv.mCropRect.centerY()};
				getImageMatrix().mapPoints(coordinates);
				zoomTo(zoom, coordinates[0], coordinates[1], 300F);
			}

			ensureVisible(hv);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			for (int i = 0; i < mHighlightViews.size(); i++) {
				mHighlightViews.get(i).draw(canvas);
			}
		}

		public void add(HighlightView hv) {
			mHighlightViews.add(hv);
			invalidate();
		}
	}

	private int lastColor = Global.inkColor;

	/**
	 * Counts the .jpg files in pth/thumbnail and builds one path per file, numbered from 1,
	 * ignoring the real file names. For example, three files with TOC "book_.pdf" give
	 * tn_book1.jpg to tn_book3.jpg. A missing folder gives an empty array.
	 */
	private void setupThumbs() {
		Intent i = getIntent();

		String tocFile = i.getExtras().getString("TOC");
		String thumbLocation = pth+"thumbnail/";
		BRLog.d("TAG", "thumbnail: "+thumbLocation);
		File path = new File(thumbLocation);
		File[] fileName = null;
		ArrayList<String> fileList = new ArrayList<>();
		if(path.exists()) {
			FilenameFilter filter = new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					return filename.toLowerCase().endsWith(".jpg");
				}
			};
			fileName = path.listFiles(filter);
		}
		for (int s = 0; fileName != null && s < fileName.length; s++) {
			String thumb_name = tocFile.replace("_.pdf", (s+1)+".jpg");
			thumb_name = "tn_"+thumb_name;
			fileList.add(thumbLocation + thumb_name);
		}
		String[] fileNames = fileList.toArray(new String[fileList.size()]);
		// The list is emptied after being copied into the array handed to the thumbnails view.
		fileList.removeAll(fileList);
		thumbnails.setFiles(fileNames);

	}


	@Override
	public void OnPageClicked(int pageno) {
		// A tap on a thumbnail in the PDFViewThumb strip jumps the reader to that page.
		m_vPDF.PDFGotoPage(pageno);
		
	}

	private void onSelect() {
		// Flips m_set and calls the view's selection toggle.
		m_set = !m_set;
		m_vPDF.PDFSetSelect();
	}

	/**
	 * Shows the options for recording, picking or deleting a video
	 */
	private void onAddVideo() {

		// Item 0 records with the camera, item 1 picks from the library, and item 2 removes the
		// current annotation. Their results come back in onActivityResult as CAMERA_VIDEO_REQUEST
		// or RESULT_LOAD_VIDEO.
		final CharSequence[] imageSelect = { "Record video", "Pick video from library", "Delete" };
		AlertDialog.Builder builder = new AlertDialog.Builder(PDFReaderActivity.this);
		builder.setTitle("Select video");
		builder.setItems(imageSelect, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which){
				if(which == 1) {

					Intent is = new Intent(Intent.ACTION_GET_CONTENT, android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
					is.setType("video/*");
					startActivityForResult(is, RESULT_LOAD_VIDEO);

				} else if (which == 0){

					Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
					startActivityForResult(takeVideoIntent, CAMERA_VIDEO_REQUEST);

				} else{
					onRemove();
					m_set = false;
					m_vPDF.m_status = 0;

				}	
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {

				dialog.dismiss();
				m_set = false;

			}
		});

	}

	/**
	 * Adds a hyperlink to the selected annotation area,
	 * or offers to open, edit or remove an existing one
	 */
	private void onAddLink(final String link) {
		// An empty link skips the menu and goes straight to the editor; a stored link offers open,
		// edit and remove.
		annot_link = link;
		if (annot_link.trim().length() == 0) {
			addHyperLink(annot_link, paged);
		} else {
			final CustomizeDialog customizeDialog = new CustomizeDialog(this);
			customizeDialog.setTitle(getResources().getString(R.string.appsetting_name));
			customizeDialog.setMessage("Select option which action you want to perform");
			Button open_link = customizeDialog.openButton;
			Button edit_btn = customizeDialog.edit;
			Button remove_link = customizeDialog.remove;
			customizeDialog.show();
			customizeDialog.getWindow().setLayout(300,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			open_link.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					customizeDialog.cancel_msg();
					// The "link:" prefix is stripped, and the rest is trimmed and opened in
					// AboutUs.
					annot_link = annot_link.replaceAll("link:", "");
					Intent i = new Intent(PDFReaderActivity.this, AboutUs.class);
					i.putExtra("url", annot_link.trim());
					startActivity(i);
				}
			});
			edit_btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					customizeDialog.cancel_msg();
					addHyperLink(annot_link, paged);
				}
			});
			remove_link.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					customizeDialog.cancel_msg();
					AlertDialog.Builder build = new AlertDialog.Builder(
							PDFReaderActivity.this);
					build.setMessage("Do you want to delete this annotation?")
							.setPositiveButton("Yes",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface d,
												int which) {
											d.dismiss();
											onRemove();
											m_set = false;
										}
									})
							.setNegativeButton("Cancel",
									new DialogInterface.OnClickListener() {

										public void onClick(DialogInterface d,
												int which) {
											d.dismiss();
											m_set = false;
										}
									});
					build.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							dialog.cancel();
							m_set = false;
						}
					}).create().show();
				}
			});
		}
	}

	private void addHyperLink(final String link, final Page page) {

		LayoutInflater inflater = LayoutInflater.from(PDFReaderActivity.this);
		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.pop_edit, null);
		final EditText link_box = (EditText) layout.findViewById(R.id.annot_text);
		// Nothing is shown when the page is null.
		if( page != null ){

			AlertDialog.Builder builder = new AlertDialog.Builder(PDFReaderActivity.this);
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String str_subj = link_box.getText().toString().trim();
					// The trimmed input is stored with a "link:" prefix, and the annotation is
					// finished and the document saved. Cancel finishes the annotation without
					// saving.
					m_annot.SetPopupSubject("link:" + str_subj);
					dialog.dismiss();
					m_vPDF.PDFEndAnnot();
					m_vPDF.PDFSave();
					m_set = false;
				}
			});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					m_vPDF.PDFEndAnnot();
					m_set = false;
				}
			});
			builder.setTitle("Add hyperlink");
			builder.setView(layout);
			final AlertDialog dlg = builder.create();
			dlg.setCanceledOnTouchOutside(true);
			dlg.show();
			String s = link.replaceAll("link:", "");
			if (s.contains("http://") || s.contains("https://")) {
				link_box.append(s);
			} else {
				link_box.append("http://" + s);
			}

			dlg.setOnCancelListener(new DialogInterface.OnCancelListener(){
				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.cancel();
					m_set = false;
					annotation_flag = 0;
				}
			});
		}
	}


	/** Adds note to anchor, selected area or text
	 * Setting note also create soft pop for setting as well
	 * as remove the annotation from the PDF
	 */
	private void onAddNote() {
		// m_annot_vpage and m_annot must already be set by OnAnnotClicked before a note can be
		// edited.
		LayoutInflater inflater = LayoutInflater.from(PDFReaderActivity.this);
		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.dlg_note, null);
		final EditText subj = (EditText) layout.findViewById(R.id.txt_subj);
		Page page = m_annot_vpage.GetPage();

		if( page != null ){
			AlertDialog.Builder builder = new AlertDialog.Builder(PDFReaderActivity.this);
			builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					String str_subj = subj.getText().toString();

					// The text is stored untrimmed behind a "note:" prefix, then the annotation is
					// finished and the document saved.
					m_annot.SetPopupSubject("note:" + str_subj);					
					dialog.dismiss();					
					m_vPDF.PDFEndAnnot();	
					m_vPDF.PDFSave();					
					m_set = false;
				}
			});
			builder.setNegativeButton("Remove", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, int which) {

					new AlertDialog.Builder(PDFReaderActivity.this)
							.setMessage("Do you want to delete this annotation?")
							.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface d, int arg1) {
									onRemove();
									m_set = false;
									d.dismiss();
									dialog.dismiss();
								}
							})
							.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface d, int which) {
									d.dismiss();
									dialog.dismiss();
									m_set = false;
								}
							})
							.create().show();

				}
			});

			builder.setTitle("Note content");
			builder.setView(layout);
			// The dialog is prefilled with the stored subject minus its "note:" prefix.
			String subject = m_annot.GetPopupSubject().replaceAll("note:", "");
			subj.append(subject);
			AlertDialog dlg = builder.create();

			dlg.setCanceledOnTouchOutside(true);
			dlg.show();
			// The dismiss listener runs after Save, Remove or a touch outside alike, and resets
			// m_set and annotation_flag.
			dlg.setOnDismissListener(new DialogInterface.OnDismissListener(){

				@Override
				public void onDismiss(DialogInterface dialog) {
					dialog.cancel();
					m_set = false;
					annotation_flag = 0;	
				}
			});

		}
	}

	/**
	 * Shows the options for recording, picking or deleting an audio file
	 */
	private void onAddAudio() { 
		// Item 0 opens the recorder, item 1 picks a file from the library, and item 2 removes the
		// current annotation. Cancelling also clears annotation_flag.
		final CharSequence[] imageSelect = { "Record audio", "Pick audio from library", "Delete" };
		AlertDialog.Builder builder = new AlertDialog.Builder(PDFReaderActivity.this);
		builder.setTitle("Select audio");
		builder.setItems(imageSelect, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which){
				if(which == 1) {

					Intent is = new Intent(Intent.ACTION_GET_CONTENT, android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
					is.setType("audio/*");
					startActivityForResult(is, RESULT_LOAD_AUDIO);

				} else if (which == 0) {

					// The recorder gets the annotation number and returns under code 25, whose
					// result is played at once through play_audio.
					Intent i = new Intent(PDFReaderActivity.this, RecorderActivity.class);
					i.putExtra("annot", m_annot.GetAnnotNo());
					startActivityForResult(i, 25);

				} else{
					onRemove();
					m_set = false;
					m_vPDF.m_status = 0;
				}	
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {

				dialog.dismiss();
				m_set = false;
				annotation_flag = 0;

			}
		});

	}

	/**
	 * Function for show selecting image from gallery & camera
	 */
	private void onAddImage() {

		// PDFSetNote is called before the menu appears, and the delete branch calls it again after
		// removing the annotation.
		m_vPDF.PDFSetNote();
		final CharSequence[] imageSelect = { "Make photo", "Pick photo from library", "Delete" };
		AlertDialog.Builder builder = new AlertDialog.Builder(PDFReaderActivity.this);
		builder.setTitle("Select image");
		builder.setItems(imageSelect, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which){
				if(which == 1) {

					Intent is = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					startActivityForResult(is, RESULT_LOAD_IMAGE);

				} else if (which == 0){

					// A MediaStore row titled with the PDF file name is created first, and its URI
					// is kept in mCapturedImageURI so the CAMERA_REQUEST result can find the
					// photo's path.
					ContentValues values = new ContentValues();
					values.put(MediaStore.Images.Media.TITLE, fileName);
					mCapturedImageURI = getContentResolver().insert(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
					Intent cameraIntent = new Intent(
							android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
					cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);
					startActivityForResult(cameraIntent, CAMERA_REQUEST);

				} else{

					AlertDialog.Builder build = new AlertDialog.Builder(PDFReaderActivity.this);
					build.setMessage("Do you want to delete this annotation?")
							.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int which) {
									dialog.dismiss();
									onRemove();
									m_set = false;
									m_vPDF.PDFSetNote();
								}
							})
							.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int which) {
									dialog.dismiss();
									m_set = false;
									m_vPDF.m_status = 0;
								}
							});

					build.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							dialog.cancel();
							m_set = false;
						}
					}).create().show();

				}	
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {

				dialog.dismiss();
				m_set = false;
				m_vPDF.m_status = 0;

			}
		});

	}

	/**
	 * Sets image on imageview for 1st time loading
	 */
	private void LoadImage(String title, String description, final String image_path, final int which) {
			
		// The popup takes 80% of each screen dimension; for example, 1080×1920 gives 864×1536.
		image_popup_dialog = new Dialog(PDFReaderActivity.this);
		image_popup_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		image_popup_dialog.setContentView(R.layout.action_item_vertical_image);
		image_popup_dialog.show();
		image_pop_up_open =true;
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int height = displaymetrics.heightPixels;
		int width = displaymetrics.widthPixels;
		image_popup_dialog.getWindow().setLayout((int)(width*.8), (int)(height*.8)); 
		ImageView img = (ImageView) image_popup_dialog.findViewById(R.id.iv_icon);
		Button save_btn = (Button) image_popup_dialog.findViewById(R.id.save_btn);
		final EditText text = (EditText) image_popup_dialog.findViewById(R.id.tv_title);
		final EditText description_edt = (EditText) image_popup_dialog.findViewById(R.id.tv_desc);
		Bitmap b;

		// An empty path leaves the image view untouched; a path to a missing file shows the white
		// drawable.
		if (image_path.length() > 0) {

			File image = new File(image_path);
			if (image.exists()) {
				b = rotateImage(image_path);
				img.setImageBitmap(b);
			} else {
				img.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.white));
			}
		}

		save_btn.setText("Save");
		text.setText(title);
		description_edt.setText(description);
		save_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				final String title = text.getText().toString();
				final String desc = description_edt.getText().toString();
				image_popup_dialog.dismiss();
				picturePath = image_path;
				// which 1 stores an "image:" subject and which 2 a "board:" subject, each as
				// title~desc, with the image path in the popup text. Nothing is saved while paged
				// is null. onEdit later splits the subject at its first "~".
				if (paged != null) {
					if (which == 1) {
						m_annot.SetPopupSubject("image:" + title + "~" + desc);
					}
					if (which == 2) {
						m_annot.SetPopupSubject("board:" + title + "~" + desc);
					}

					m_annot.SetPopupText(picturePath);
					m_vPDF.PDFEndAnnot();
					m_vPDF.PDFSave();
					m_set = false;
					// After saving, the read-only view of the same image opens.
					finalPopUp(title,desc,picturePath, which);
				}

			}
		});
		// Every way of closing the popup resets m_set, the view's status, the popup flag and the
		// annotation kind.
		image_popup_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				m_set = false;
				m_vPDF.m_status = 0;
				image_pop_up_open =false;
				annotation_flag = 0;
				
			}
		});
	}

	/**
	 * Show the layout for title description and image
	 */
	private void finalPopUp(final String title,final String description,final String image_path, final int which) {
		// Shows the saved title, description and image at 80% of the screen. Edit goes back to
		// LoadImage with the same values, and Remove asks before deleting.
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		final int height = displaymetrics.heightPixels;
		final int width = displaymetrics.widthPixels;
		image_pop_up_open =true;
		image_popup_dialog = new Dialog(PDFReaderActivity.this);
		image_popup_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		image_popup_dialog.setContentView(R.layout.action_item_vertical_saved);
		image_popup_dialog.show();
		image_popup_dialog.getWindow().setLayout((int)(width*.8),(int) (height*.8));
		ImageView img = (ImageView) image_popup_dialog.findViewById(R.id.iv_img);
		Button save_btn = (Button) image_popup_dialog.findViewById(R.id.save_btn);
		Button remove_btn = (Button) image_popup_dialog.findViewById(R.id.remove_btn);
		TextView text = (TextView) image_popup_dialog.findViewById(R.id.tv_title_img);
		TextView description_edt = (TextView) image_popup_dialog.findViewById(R.id.tv_desc_img);
		Bitmap b;
		text.setText(title);
		text.setSelected(true);
		description_edt.setText(description);
		// Any decode failure, including a null path, falls back to the white drawable.
		try{

			b = rotateImage(image_path);
			img.setImageBitmap(b);
		} catch(NullPointerException e){
			b = BitmapFactory.decodeResource(getResources(), R.drawable.white);
		} catch(Exception e){
			b = BitmapFactory.decodeResource(getResources(), R.drawable.white);
		}
		img.setImageBitmap(b);
		save_btn.setText("Edit");
		save_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				image_popup_dialog.dismiss();
				LoadImage(title,description,image_path, which);

			}
		});
		remove_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				AlertDialog.Builder build = new AlertDialog.Builder(PDFReaderActivity.this);
				build.setMessage("Do you want to delete this annotation?").setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								image_popup_dialog.dismiss();
								onRemove();
								m_set = false;
								annotation_flag = 0;
							}
						}).setNegativeButton("Cancel",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
										image_pop_up_open = false;
									}
								});
				build.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.cancel();
						m_set = false;
					}
				}).create().show();
			}
		});
		image_popup_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				m_set = false;
				m_vPDF.m_status = 0;
				image_pop_up_open =false;
				annotation_flag = 0;
			}
		});

	}

	
	/**
	 * Show the Video
	 */
	private void LoadVideo(String video_path){

		// The video dialog gets the path and annotation number and returns under code 89, where a
		// save or a delete is handled.
		Intent i = new Intent(PDFReaderActivity.this, PlayVideoInsideDialog.class);
		i.putExtra("path", video_path);
		i.putExtra("annot_no", m_annot.GetAnnotNo());
		startActivityForResult(i, 89);

	}

	private void play_audio(String file_path) {

		// The audio player gets the file and annotation number and returns under code 1989, where
		// a removal or a save is handled.
		Intent audioIntent = new Intent(PDFReaderActivity.this, AudioPlayer.class);
		audioIntent.putExtra("audioFileName", file_path);
		audioIntent.putExtra("annot", m_annot.GetAnnotNo());
		startActivityForResult(audioIntent, 1989);

	}

	/**
	 * Downloads a remote file into the book folder in the background
	 */

	private class DownloadFromPicassa extends AsyncTask<Void, Void, Void>{

		/**
		 * file is the target inside pth named by tag, and downloaded is true only after a full
		 * copy; isImage decides how onPostExecute finishes.
		 */
		File file;
		private String tag, download_url;
		private boolean isImage, downloaded;

		public DownloadFromPicassa(String name, String download_url,boolean isImage){
			this.tag = name;
			this.download_url = download_url;
			this.isImage = isImage;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Shows the progress dialog that onPostExecute dismisses.
			runOnUiThread(new Runnable() {
				public void run() {
					pd = ProgressDialog.show(PDFReaderActivity.this, getString(R.string.appsetting_name), "Loading file please wait...");
				}
			});
		}
		@SuppressLint("NewApi")
		@Override
		protected Void doInBackground(Void... arg0) {
			File cacheDir = new File(pth);	
			file = new File(cacheDir, tag);
			InputStream is = null;
			OutputStream os = null;
			try {			
				StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
			    .permitAll().build();
				StrictMode.setThreadPolicy(policy);
				is = new URL(download_url).openStream();
				os = new FileOutputStream(file);				
				// The url stream is copied into the file, and downloaded is set only after the
				// output has been closed.
				Utils.CopyStream(is, os);
				os.close();
				downloaded = true;
			} catch (Exception ex) {
				BRLog.d("Tag", "Exception: "+ex.getMessage());
				ex.printStackTrace();
			} finally {
				try {
					if (is != null) {
						is.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				// On failure an open output is closed and the partial file deleted. If the url
				// never opened, no output was created and nothing is deleted.
				if (os != null && !downloaded) {
					try {
						os.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					file.delete();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if(pd != null) {
				pd.dismiss();
			}
			
			// An image goes to LoadImage as kind 1. A video is stored as a "video:" subject with
			// its local path, saved, and then played. A failed download only resets m_set.
			if(downloaded) {
				if(isImage) {
					LoadImage("","",file.getAbsolutePath() , 1);	
				} else {
					m_annot.SetPopupSubject("video:" + file.getAbsolutePath());
					m_vPDF.PDFEndAnnot();
					m_vPDF.PDFSave();
					m_set = false;
					LoadVideo(file.getAbsolutePath());
				}
			} else {
				m_set = false;
			}
		}
	}

	/**
	 * Loads an image downsampled by file size and rotates landscape
	 * images according to their EXIF orientation
	 */

	private Bitmap rotateImage(String picturePath) {
		// Rotation stays 0 when the EXIF data is missing, unreadable or shows no 90, 180 or 270
		// turn.
		int orientation = 0;
		int rotate = 0;
		try {
			ExifInterface exif = new ExifInterface(picturePath);
			orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

			switch(orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					rotate = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					rotate = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					rotate = 270;
					break;
			}

			BRLog.v("Exif orientation: ", ""+orientation);

		} catch (IOException ioException) {
			ioException.printStackTrace();
		} catch(Exception e){
			e.printStackTrace();
		}

		BitmapFactory.Options mBitOpt = new BitmapFactory.Options();
		mBitOpt.inSampleSize = 4;

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 2;
		Bitmap photo;
		File photoFile = new File(picturePath);
		photoFile.exists();
		// Larger files are decoded at lower resolution: over 200000 bytes at a quarter size, over
		// 100000 at half size, and smaller files at full size. For example, a 300000-byte
		// 4000×3000 photo decodes to 1000×750.
		if(photoFile.length() > 200000){

			photo = BitmapFactory.decodeFile(picturePath, mBitOpt);

		}else if(photoFile.length() > 100000){

			photo = BitmapFactory.decodeFile(picturePath, options);

		}else{

			photo = BitmapFactory.decodeFile(picturePath);

		}

		// Rotation is applied only to wider-than-tall bitmaps. For example, a 1000×750 image with
		// a 90 EXIF turn becomes 750×1000.
		if(photo.getWidth() > photo.getHeight()) {
			Matrix matrix = new Matrix();
			matrix.postRotate(rotate);
			photo = Bitmap.createBitmap(photo, 0, 0,
					photo.getWidth(), photo.getHeight(), matrix, true); 
		}

		return photo;
	}

	private int last_selection = -1;
	private int last_alpha = -1;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQUESTCODE_TEXTMODE && resultCode == RESULT_OK) {
			// The text reader returns a page number, with -1 as the default if the extra is
			// missing.
			int pageNumber = data.getIntExtra("page", -1);
			m_vPDF.PDFGotoPage(pageNumber);
		}

		// The picked image's file path is read from the DATA column of the content provider.
		if( (requestCode == RESULT_LOAD_IMAGE) && (resultCode == RESULT_OK) && (data != null) ){

			Uri selectedImage = data.getData();
			String[] filePathColumn = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME};
			Cursor cursor = getContentResolver().query(selectedImage,filePathColumn, null, null, null);
			if (cursor != null) {
				cursor.moveToFirst();

				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				String fileName = cursor.getString(columnIndex);

				// A path containing "http" is downloaded first, and only when the DISPLAY_NAME
				// column exists; a local path goes straight to LoadImage.
				if(fileName.contains("http")) {
					if(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME) != -1){
						Uri uriurl = Uri.parse(fileName);
						// Remote images are saved in the book folder as the annotation number plus
						// ".jpg".
						new DownloadFromPicassa(m_annot.GetAnnotNo()+".jpg", uriurl.toString(), true).execute();

						cursor.close();
					}
				}else{

					filePath = cursor.getString(columnIndex);
					cursor.close();
					LoadImage("", "", filePath, 1);

				}
			}
		}
		
		if( requestCode == CAMERA_REQUEST && resultCode == RESULT_OK){

			String[] projection = { MediaStore.Images.Media.DATA };
			// The photo's path is looked up through the URI that onAddImage registered before
			// starting the camera.
			Cursor cursor = managedQuery(mCapturedImageURI, projection, null, null, null);
			cursor.moveToFirst();
			int column_index_data = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			picturePath = cursor.getString(column_index_data);
			LoadImage("",  "", picturePath , 1);

		}

		if( (requestCode == RESULT_LOAD_VIDEO) && (resultCode == RESULT_OK) && (data != null) ){ 

			Uri selectedVideo = data.getData();
			String uri = getRealPathFromURI(selectedVideo);
			// A remote video is downloaded and named after the part after its last "/"; a local
			// one is played at once.
			if(uri.contains("http")) {

				String file_name = uri.substring(uri.lastIndexOf("/")+1);
				new DownloadFromPicassa(file_name, uri,false).execute();

			}else{

				LoadVideo(getRealPathFromURI(selectedVideo));			

			}
		}

		if (requestCode == CAMERA_VIDEO_REQUEST && resultCode == RESULT_OK && data != null){ 

			Uri uri = data.getData();
			LoadVideo(getRealPathFromURI(uri));

		}

		// A white board result either saves the drawing or, when the remove flag is set, asks to
		// delete it.
		if (requestCode == 24 && data != null){

			if(!data.getBooleanExtra("remove", false)){
				if( paged == null) return;
				// The subject is just "board:", and the drawing's file path goes in the popup
				// text, where onEdit later reads it.
				m_annot.SetPopupSubject("board:");
				m_annot.SetPopupText(data.getStringExtra("white_board"));
				m_vPDF.PDFEndAnnot();
				m_vPDF.PDFSave();
				m_set = false;

			} else {
				AlertDialog.Builder build = new AlertDialog.Builder(PDFReaderActivity.this);
				build.setMessage("Do you want to delete this drawing?")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int arg1) {
						dialog.dismiss();
						// The last annotation on the page is taken as the one to delete.
						paged = m_annot_vpage.GetPage();
						int count = paged.GetAnnotCount();
						m_annot = paged.GetAnnot(count - 1);
						onRemove();
						m_set = false;
						m_vPDF.m_status = 0;
					}
				})
						.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								m_set = false;
								m_vPDF.m_status = 0;
							}
						});

				build.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.cancel();
						m_set = false;
					}
				}).create().show();
			}
		}

		if( (requestCode == RESULT_LOAD_AUDIO) && data != null){

			Uri uri = data.getData();
			// The content URI string itself, not a file path, is handed to the audio player.
			play_audio(uri.toString());
			
		}

		if( requestCode == 25 && data != null){
			// The recorder's output path goes straight to the player.
			play_audio(data.getStringExtra("audio_file_path"));
		}

		if( (requestCode == 89) && data != null){

			// An unsaved return asks to delete the page's last annotation. A save with a nonzero
			// annotation number stores "video:" plus the returned path.
			boolean isSave = data.getBooleanExtra("saved", false);

			if(!isSave) {
				paged = m_annot_vpage.GetPage();
				int count = paged.GetAnnotCount();
				m_annot = paged.GetAnnot(count - 1);
				AlertDialog.Builder build = new AlertDialog.Builder(PDFReaderActivity.this);
				build.setMessage("Do you want to delete this annotation?")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int arg1) {
						dialog.dismiss();
						paged = m_annot_vpage.GetPage();
						int count = paged.GetAnnotCount();
						m_annot = paged.GetAnnot(count - 1);
						onRemove();
						m_vPDF.m_status = 0;
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

				build.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.cancel();
						m_set = false;
					}
				}).create().show();

			} else {					
				int annot = data.getIntExtra("annot", 0);
				if( annot != 0){					
					m_annot.SetPopupSubject("video:" + data.getStringExtra("path"));
					m_vPDF.PDFEndAnnot();
					m_vPDF.PDFSave();
					m_set = false;

				}
			} 
			m_set = false;
		}

		if( (requestCode == 1989) && data != null){

			// A removal asks to delete the page's last annotation. Otherwise a nonzero annotation
			// number stores "audio:" plus the returned path.
			boolean isRemoved = data.getBooleanExtra("remove", false);
			
			if(isRemoved) {

				paged = m_annot_vpage.GetPage();
				int count = paged.GetAnnotCount();
				m_annot = paged.GetAnnot(count - 1);
				AlertDialog.Builder build = new AlertDialog.Builder(PDFReaderActivity.this);
				build.setMessage("Do you want to delete this annotation?")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int arg1) {
						dialog.dismiss();
						paged = m_annot_vpage.GetPage();
						int count = paged.GetAnnotCount();
						m_annot = paged.GetAnnot(count - 1);
						onRemove();
						m_vPDF.m_status = 0;
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

				build.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.cancel();
						m_set = false;
					}
				}).create().show();
			} else {
				int annot = data.getIntExtra("annot", 0);
				if( annot != 0){				
					m_annot.SetPopupSubject("audio:" + data.getStringExtra("path"));
					m_vPDF.PDFEndAnnot();
					m_vPDF.PDFSave();
					m_set = false;
				}
			} 
			
			m_set = false;
		}
	}

	/**
	 * Looks up the DATA column for the URI and reads it from the first row.
	 */
	private String getRealPathFromURI(Uri contentUri) {

		String[] proj = {MediaStore.Images.Media.DATA};
		Cursor cursor = managedQuery(contentUri, proj, null, null, null);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();

		return cursor.getString(column_index);

	}

	private void onInk() {
		// Ink mode starts with 0; saving ends it with 1 and removal with 2.
		m_vPDF.PDFSetInk(0);
	}

	private void onRect() {
		// Rect mode starts with 0 here, and the highlighter paths end it with 2.
		m_vPDF.PDFSetRect(0);
	}

	@SuppressWarnings("unused")
	private void onOval() {
		// Flipping m_set picks 0 when it turns true and 1 when it turns false; onLine below
		// follows the same pattern.
		m_set = !m_set;
		if( m_set )
			m_vPDF.PDFSetEllipse(0);
		else
			m_vPDF.PDFSetEllipse(1);
	}

	private void onNote() {
		m_vPDF.PDFSetNote();
	}

	@SuppressWarnings("unused")
	private void onLine() {
		m_set = !m_set;
		if( m_set )
			m_vPDF.PDFSetLine(0);
		else
			m_vPDF.PDFSetLine(1);
	}

	@SuppressWarnings("unused")
	private void onCancel() {
		// Cancels the view's current operation and resets m_set.
		m_vPDF.PDFCancel();
		m_set = false;
	}
	/**
	 * When user taps on the annotation, its popup subject decides what opens:
	 * image, video, audio, note, link or white board.
	 * A new annotation without subject starts the editor for the selected annotation kind.
	 */
	private void onEdit() {
		// Subjects are tested in the order image, video, audio, note, link, board, and the first
		// match wins. An annotation with an empty subject is new and gets the editor chosen by
		// annotation_flag.
		paged = m_annot_vpage.GetPage();

		if (paged != null) {
			int type = m_annot.GetType();
			annot_subject = m_annot.GetPopupSubject().trim();
			if( type != 15 && type != 5){ // not link or not highlighter
				if(annot_subject.length() > 0) {
					if(m_annot != null && annot_subject.contains("image:")) {
						String annot_text = m_annot.GetPopupSubject().replaceAll("image:", "");
						if(annot_text.trim().length() > 1) {
							// The title is the text before the first "~" and the description the
							// text after it; for example, "image:Cat~on sofa" gives "Cat" and "on
							// sofa". A subject with no "~" throws here.
							String title = annot_text.substring(0, annot_text.indexOf("~"));
							String desc = annot_text.substring(annot_text.indexOf("~")+1);
							finalPopUp(title, desc, m_annot.GetPopupText(), 1);
						}else{
							finalPopUp("", "", m_annot.GetPopupText(), 1);
						}
					} else if(m_annot != null && annot_subject.contains("video:")) {
						String video_path = annot_subject.replaceAll("video:", "");
						Intent i = new Intent(PDFReaderActivity.this, PlayVideoInsideDialog.class);
						i.putExtra("path", video_path);
						i.putExtra("annot_no", m_annot.GetAnnotNo());
						startActivityForResult(i, 89);

					} else if(m_annot != null && annot_subject.contains("audio:")) {
						String audio_path = annot_subject.replaceAll("audio:", "");
						play_audio(audio_path);

					} else if(m_annot != null && annot_subject.contains("note:")) {
						onAddNote();
					} else if(m_annot != null && annot_subject.contains("link:")) {
						onAddLink(m_annot.GetPopupSubject());
					} else if(m_annot != null && annot_subject.contains("board:") ) {

						// For a white board the popup text holds the saved drawing's path; a path
						// of one character or less opens a blank board.
						String annot_text = m_annot.GetPopupText().replaceAll("board:", "");
						if(annot_text.trim().length() > 1) {
							BitmapFactory.Options options = new BitmapFactory.Options();
							options.inSampleSize = 2;
							Bitmap white_board ;
							try{
								// The drawing is decoded at half size and copied into a mutable
								// ARGB_8888 bitmap for FingerPaint; a decode failure falls back to
								// the white drawable.
								white_board = BitmapFactory.decodeFile(annot_text, options).copy(Bitmap.Config.ARGB_8888, true);
							}catch(NullPointerException e){
								white_board = BitmapFactory.decodeResource(getResources(), R.drawable.white, options).copy(Bitmap.Config.ARGB_8888, true);
							}catch(Exception e){
								white_board = BitmapFactory.decodeResource(getResources(), R.drawable.white, options).copy(Bitmap.Config.ARGB_8888, true);
							}
							Intent i = new Intent(PDFReaderActivity.this, FingerPaint.class);
							i.putExtra("bitmap", white_board);
							i.putExtra("annot_no", m_annot.GetAnnotNo());
							i.putExtra("image_path", pth);
							startActivityForResult(i, 24);
						} else {
							BitmapFactory.Options options = new BitmapFactory.Options();
							options.inSampleSize = 2;
							Bitmap white_board = BitmapFactory.decodeResource(getResources(), R.drawable.white, options).copy(Bitmap.Config.ARGB_8888, true);
							Intent i = new Intent(PDFReaderActivity.this, FingerPaint.class);
							i.putExtra("bitmap", white_board);
							i.putExtra("annot_no", m_annot.GetAnnotNo());
							i.putExtra("image_path", pth);
							startActivityForResult(i, 24);
						}
					} else {
						m_set = false;
					}
				} else {
					// A new annotation opens the editor for the kind set by its add button;
					// annotation_flag 0 opens nothing.
					if(annotation_flag == 1) onAddImage();
					if(annotation_flag == 2) onAddVideo();
					if(annotation_flag == 3) onAddLink("");
					if(annotation_flag == 4) {
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inSampleSize = 2;
						Bitmap white_board = BitmapFactory.decodeResource(getResources(), R.drawable.white, options).copy(Bitmap.Config.ARGB_8888, true);
						Intent i = new Intent(PDFReaderActivity.this, FingerPaint.class);
						i.putExtra("bitmap", white_board);
						i.putExtra("annot_no", m_annot.GetAnnotNo());
						i.putExtra("image_path", pth);
						startActivityForResult(i, 24);

					}
					if(annotation_flag == 5) onAddNote();
					if(annotation_flag == 6) onAddAudio();
				}
			}
		}
	}

	private void onAct() {
		// Sets m_set before asking the view to act on the clicked annotation; OnAnnotClicked
		// resets it right after.
		if( m_annot != null) {
			m_set = true;
			m_vPDF.PDFPerformAnnot();
		}
	}

	private void onRemove() {
		// Resets m_set and the annotation kind even when there is nothing to remove.
		m_set = false;
		annotation_flag = 0;
		if( m_annot != null) {
			m_vPDF.PDFRemoveAnnot();
		}
	}

}
