/*
 * Shows a downloaded book's page images through one of two display modes, a custom JpegReaderView
 * or a ViewPager slider, chosen by a string resource and hidden behind the inner JpgCommonView.
 * All page navigation goes through that shared view, whether it comes from the toolbar, nav bar,
 * table of contents, search, bookmarks or thumbnail popup. Links clicked on a page go to audio,
 * gallery, mp4, YouTube or PDF handlers, or else to a generic view intent. onCreate builds all of
 * this, onResume rebuilds the thumbnail popup from the adapter's thumbnails, and onDestroy
 * releases the audio player and disposes that popup.
 */
package library.bookreader.jpegreader;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.ProgressBar;

import com.radaee.reader.activities.PlayerViewDemoActivity;
import com.radaee.reader.dialogs.SearchQuickAction;
import com.lanteria.eduapp.ConnectionDetector;
import com.lanteria.eduapp.LanteriaApp;
import com.lanteria.eduapp.activities.AboutUs;
import com.lanteria.eduapp.activities.AppInfoActivity;
import com.lanteria.eduapp.activities.BaseActivity;
import com.lanteria.eduapp.dialogs.BookmarksDialog;
import com.lanteria.eduapp.dialogs.CheckConnectionDialog;
import com.lanteria.eduapp.dialogs.DownloadFileProgressDialog;
import com.lanteria.eduapp.tasks.DownloadFileTask;
import com.lanteria.eduapp.views.ReaderNavBarView;
import com.lanteria.eduapp.views.ReaderToolBarView;
import com.lanteria.eduapp.views.TOCPopupView;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import library.bookreader.R;
import library.bookreader.api.model.Product;
import library.bookreader.api.model.TOC;
import library.bookreader.utils.BRLog;
import library.bookreader.utils.GeneralUtils;

/**
 * The activity is its own MediaPlayerControl, so the media controller's buttons act on
 * _audioPlayer through the try/catch-wrapped methods at the end of the class. Those methods return
 * zero or false instead of throwing when the player cannot answer.
 */
@SuppressLint("NewApi")
public class JpgReaderActivity  extends BaseActivity implements MediaController.MediaPlayerControl {

	public static final String TAG = JpgReaderActivity.class.getCanonicalName();
	public static final String EXTRA_BOOK = "book";
	/**
	 * Read as a String "true" or "false" by parseIsNormalActivityStart, which also consumes it so
	 * it only affects the first read.
	 */
	public static final String EXTRA_IsNormalActivityStart = "IsNormalActivityStart";
	/**
	 * Instance variables
	 */
	EncryptedPageAdapter adapter;
	/**
	 * Links starting with this prefix are appended directly to book.getLocation() to find a
	 * bundled PDF.
	 */
	public static final String PATTERN_LOCAL_PDF = "local_document_";
	/**
	 * For a link such as "imagegallery(3)", the rest after this prefix, minus its parentheses, is
	 * the gallery id "3".
	 */
	public static final String PATTERN_IMAGE_GALLERY = "imagegallery"; 
	/**
	 * Removing this prefix leaves only the video id that startYoutubeVideo receives.
	 */
	public static final String PATTERN_YOUTUBE = "https://www.youtube.com/watch?v=";
	//Constants
	public static final String  EXTRA_CanShowIntroVideo  = "CanShowIntroVideo";	
	/**
	 * listIntroMp4Videos drops the last five characters ("#.mp4") to get the file prefix, so
	 * local_video_overlay_page_3.mp4 becomes the intro video for page 3.
	 */
	public static final String  INTRO_VIDEO_FILE_NAME  = "local_video_overlay_page_#.mp4";
	/**
	 * Set from the intent in onCreate and cleared by the first slider update, so later updates
	 * restore the last page instead of opening the start or search page.
	 */
	public boolean _IsNormalActivityStart = false;
	protected Product book;
	ReaderNavBarView navBar;
	JpegPageIntroVideo jpegPageIntroVideo;
	/**
	 * Maps a page number to the absolute path of its intro mp4, filled once by listIntroMp4Videos.
	 */
	protected HashMap<Integer,String> introVideoMap = new HashMap<Integer, String>();
	/**
	 * Toggled by a long press, which hides or shows the toolbar and nav bar together.
	 */
	private boolean barsHidden = false;
	
	JpgBookExtendedViewPager _slider;
	JpgCommonView _jpgCommonView;
	/**
	 * The three slider flags come from string resources and pick slider popups over the classic
	 * dialogs for search, bookmarks and table of contents.
	 */
	boolean bUseSearchSlider=false;
	boolean bUseBookmarksSlider=false;
	boolean bUseTocSlider=false;
	/**
	 * A new dialog is created for each PDF download; the download callback updates it through
	 * runOnUiThread because progress arrives off the UI thread.
	 */
	protected DownloadFileProgressDialog _downloadFileProgress;
	MediaPlayer _audioPlayer;
	JpegReaderMediaController _mediaController;
	/**
	 * Null or empty when the adapter has no table of contents, in which case the TOC button does
	 * nothing.
	 */
	TOC _tocData=null;
	JpgVideo.JpgVideoList _jpgVideoList=null;
	/**
	 * Created while the activity is constructed, on the main thread, so posted runnables run on
	 * the UI thread.
	 */
	Handler _audioHandler = new Handler();
	/**
	 * Created lazily on the first audio link and reused, then dismissed in onPrepared or onError.
	 */
	ProgressDialog transparentProgressDlg=null;
	/**
	 * True selects the ViewPager slider and false selects JpegReaderView; every JpgCommonView
	 * method branches on this value.
	 */
	boolean _bUseViewPager = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Orientation is requested before the content view is set, so the layout is inflated for
		// the locked orientation.
		DisableOrientation();
		// The launching intent must carry extras holding a Product under EXTRA_BOOK; almost
		// everything below reads book.
		book = (Product) getIntent().getExtras().getSerializable(EXTRA_BOOK);
		_IsNormalActivityStart = parseIsNormalActivityStart();
		setContentView(R.layout.activity_jpgreader);
		bUseSearchSlider = Boolean.parseBoolean(getString(R.string.appsetting_use_jpgreader_search_slider));
		bUseBookmarksSlider = Boolean.parseBoolean(getString(R.string.appsetting_use_jpgreader_bookmarks_slider));
		bUseTocSlider = Boolean.parseBoolean(getString(R.string.appsetting_use_jpgreader_toc_slider));
		final ReaderToolBarView toolBar = (ReaderToolBarView) findViewById(R.id.jpgreader_toolbar);
		
		JpegReaderView reader = (JpegReaderView) findViewById(R.id.main_jpegreader);
		navBar = (ReaderNavBarView) findViewById(R.id.jpgreader_navbar);
		final ProgressBar prsPageLoad = (ProgressBar) findViewById(R.id.pro_page_load);
		
		// One adapter over the book's root directory supplies pages, thumbnails, TOC, page text
		// and search results to both display modes.
		adapter = new EncryptedPageAdapter(this,book.getRootDirectory());
		_slider = (JpgBookExtendedViewPager) findViewById(R.id.pager_jpgreader);
		JpgBookSliderAdaptor jbsa = new JpgBookSliderAdaptor(this,book,adapter);
		
		_bUseViewPager = Boolean.parseBoolean(getString(R.string.appsetting_use_jpgreader_view_slider));
		// The same listener serves both modes: JpgCommonView gives it either to the slider adaptor
		// or to the reader view.
		_jpgCommonView = new JpgCommonView(this,reader,_slider,jbsa,adapter,_bUseViewPager,prsPageLoad,toolBar,new JpegReaderView.Listener() {
			
			@Override
			public void onPageChanged(int leftPage, int rightPage, int pageCount) {
				toolBar.onPageChanged(leftPage,_jpgCommonView.isTwoPage(), false,_jpgCommonView.isSinglePageInLandscape(),pageCount);
			}
			
			@Override
			public void onLinkClicked(Uri link) {
				DefaultLinkClicked(link);
			}
			
			@Override
			public void onLongPress() {
				 // A long press flips barsHidden, and both bars follow it, so they are always
				 // shown or hidden as a pair.
				 barsHidden = !barsHidden;
				 toolBar.setVisibility(barsHidden ? View.GONE : View.VISIBLE);
	             navBar.setVisibility(!barsHidden ? View.VISIBLE : View.GONE);				
			}

			@Override
			public void onPageStartLoading() {
				// The load spinner is only used in reader-view mode; slider mode hides it for good
				// in the JpgCommonView constructor.
				if(!_bUseViewPager)
					prsPageLoad.setVisibility(View.VISIBLE);				
			}
			@Override
			public void onPageEndLoading() {
				if(!_bUseViewPager)
					prsPageLoad.setVisibility(View.INVISIBLE);					
			}
			
		});
		

		final TOCPopupView toc = new TOCPopupView(this);
		_tocData = adapter.getTOC();
		// The popup TOC is only filled when the slider TOC is off and there is at least one TOC
		// page; otherwise toc stays empty and is never shown.
		if(!bUseTocSlider && _tocData != null && _tocData.pages.size() > 0){
			

			toc.setTOC(_tocData,new TOCPopupView.DataCallback() {

				@Override
				public String getThumbnailPath(int pageNo) {
					return adapter.getThumb(pageNo);
				}
			});
			
			toc.setListener(new TOCPopupView.Listener() {
				
				@Override
				public void goToPage(int pageNo) {
					// The popup's page number is shifted up by one before goToPage, while the
					// slider TOC path passes its pageNo unchanged.
					_jpgCommonView.goToPage(pageNo + 1);
				}
			});
		}
		_jpgVideoList = new JpgVideo.JpgVideoList(book);
		
		toolBar.setListener(new ReaderToolBarView.Listener() {

			@Override
			public void back() {
				onBackPressed();

			}

			@Override
			public void showTableOfContents(View v) {
				// Both TOC paths need a non-null TOC with at least one page; otherwise the button
				// is ignored.
				if (_tocData != null && _tocData.pages.size() != 0){
					if(!bUseTocSlider)
						toc.show(v);
					else
						JpgToc.ShowTocSliderPopup(JpgReaderActivity.this, 0, 0, book,new JpgToc.JpgTocInterface() {						
							@Override
							public void onPageSelected(int pageNo) {
								_jpgCommonView.goToPage(pageNo);						
							}
						});					
				}
			}

			@Override
			public void switchToTextMode() {
							
				
			}

			

			@Override
			public void ShowProductList() {
				DefaultShowProductList();
				
			}

			@Override
			public void bookmark() {
				// When GeneralUtils.IsNexus501 reports true, a message is shown instead of any
				// bookmarks UI.
				if(GeneralUtils.IsNexus501(JpgReaderActivity.this))
					GeneralUtils.ShowMessage(JpgReaderActivity.this,getString(R.string.appsetting_name),getString(R.string.appsetting_dbissue_msg));
				else
					if(bUseBookmarksSlider)
						JpgBookMarks.ShowBookMarksSliderPopup(JpgReaderActivity.this,0,0, new JpgBookMarks.BookmarksProvider() {
							
							@Override
							public int getCurrentPage() {
								return _jpgCommonView.getCurrentPage();
							}
						},new File(book.getRootDirectory(), "bookmarks.db").getAbsolutePath(),new JpgBookMarks.CallBack() {
							
							@Override
							public void goToPage(int pageNo) {
								_jpgCommonView.goToPage(pageNo);					
								
							}
						});
					else
						new BookmarksDialog(JpgReaderActivity.this, new BookmarksDialog.BookmarksProvider() {

							@Override
							public int getCurrentPage() {
								return _jpgCommonView.getCurrentPage();
							}
						}, new File(book.getRootDirectory(), "bookmarks.db").getAbsolutePath(),new BookmarksDialog.CallBack() {
							
							@Override
							public void goToPage(int pageNo) {
								_jpgCommonView.goToPage(pageNo);						
							}
						}).show();
			}

			@Override
			public void addAnnotation() {

			}

			@Override
			public void help() {
				Intent intent = new Intent(JpgReaderActivity.this,AppInfoActivity.class);
				startActivity(intent);

			}
			
			@Override
			public void showSearch(View v) {
				// The quick-action search gets its page list from adapter.search and its
				// thumbnails and snippets from the same adapter; the slider search is only given
				// the book.
				if(!bUseSearchSlider)
					new SearchQuickAction(JpgReaderActivity.this, new SearchQuickAction.SearchInterface() {						
						@Override
						public List<Integer> searchForTermInText(String term) {
							BRLog.d("search for termn...", "searchfortermsearchforterm");
							return adapter.search(term);
						}

						@Override
						public void onPageSelected(int page) {				
							_jpgCommonView.goToPage(page);
						}

						@Override
						public String getThumbnailPath(int page) {
							return adapter.getThumb(page);
						}

						@Override
						public String getPageText(int page) {
							return adapter.getPageText(page);
						}
						
					}).show(v);
				else
					JpgSearch.ShowSearchSliderPopup(JpgReaderActivity.this, 0, 0, book, new JpgSearch.JpgSearchInterface() {
						
						@Override
						public void onPageSelected(int pageNo) {
							_jpgCommonView.goToPage(pageNo);							
						}
					});
			}

			@Override
			public void ShowVideoList() {
				// The video list popup opens only when the book's video list exists; otherwise the
				// button does nothing.
				if(_jpgVideoList.isVideoListExists()){
					JpgVideo.ShowVideoListSliderPopup(JpgReaderActivity.this, 0, 0, _jpgVideoList);
				}
				
			}
		});

		navBar.setListener(new ReaderNavBarView.Listener() {

			@Override
			public void onThumbnailsChange(boolean bIsOpen) {
				// Opening places the thumbnail popup at the current page and layout mode, sized
				// against the nav bar height; closing dismisses it.
				if(bIsOpen)
					popReaderThumbPagingView.ShowPopupThumb(_jpgCommonView.getCurrentPage(),_jpgCommonView.isTwoPage(),_jpgCommonView.isSinglePageInLandscape(),navBar.getHeight());
				else
					popReaderThumbPagingView.getThumbPopup().dismiss();
			}

			@Override
			public void goToPreviousPage() {
				// Each nav button stops and hides any intro video and shows the page view again
				// before moving, so a video never stays over a page the reader has left.
				hideIntroVideo();
				_jpgCommonView.flipPrev();
			}

			@Override
			public void goToNextPage() {
				hideIntroVideo();
				_jpgCommonView.flipNext();
			}

			@Override
			public void goToLastPage() {
				hideIntroVideo();
				_jpgCommonView.flipLast();
			}

			@Override
			public void goToFirstPage() {
				hideIntroVideo();
				_jpgCommonView.flipFirst();

			}
		});
		
		// The video map must be filled before the slider's first update, which calls
		// playIntroVideo(1).
		listIntroMp4Videos();
		// If the layout id field is missing at run time, the NoSuchFieldError is swallowed and
		// jpegPageIntroVideo stays null.
		try{
			jpegPageIntroVideo = (JpegPageIntroVideo) findViewById(R.id.jpeg_pageintrovideo);	
			jpegPageIntroVideo.setListener(new JpegPageIntroVideo.Listener() {				
				@Override
				public void finishPlaying() {
					jpegPageIntroVideo.setVisibility(View.GONE);
				}				
			});
		}catch(NoSuchFieldError e){
			
		  }
		
		// One player is reused for every audio link; isLinkAudio resets it before each new source.
		_audioPlayer = new MediaPlayer();
		_mediaController = new JpegReaderMediaController(this);
		_mediaController.setMediaPlayer(_audioPlayer);
		// The controller is anchored to whichever page view the current mode shows.
		_mediaController.setAnchorView(_jpgCommonView.getView());
		// Passing this activity makes the controller work through the MediaPlayerControl methods
		// at the end of the class.
		_mediaController.setMediaPlayer(this);
		
		_audioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			// handler is required to execute on UI thread
			_audioHandler.post(new Runnable() {
				@Override
				public void run() {
					// Playback starts, then the controller is shown with no timeout, then the busy
					// dialog from isLinkAudio is dismissed.
					_audioPlayer.start();
					_mediaController.show(0); // 0 keeps it visible
					if(transparentProgressDlg != null) transparentProgressDlg.dismiss();

				}
			});
		}
		});
		_audioPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
		// the audio could not be opened or played: take the progress away
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			if(transparentProgressDlg != null) transparentProgressDlg.dismiss();
			// Returning true marks the error as handled, so MediaPlayer does not go on to call a
			// completion listener.
			return true;
		}
		});
	}

	

	/**
	 * Plays at most once per intent: when the extra is missing or "true" it is first set to
	 * "false". The intro video for pageNo is then shown only if the map has one. A call for a page
	 * with no video still uses up the chance.
	 */
	void playIntroVideo(int pageNo){
		String canShowIntroVideo = getIntent().getExtras().getString(EXTRA_CanShowIntroVideo);
		if(canShowIntroVideo == null || Boolean.parseBoolean(canShowIntroVideo)){
			getIntent().putExtra(EXTRA_CanShowIntroVideo, "false");
			String strFilePath = introVideoMap.get(pageNo);
			if(strFilePath != null){
				jpegPageIntroVideo.setVisibility(View.VISIBLE);
				jpegPageIntroVideo.setVideoPath(strFilePath);
			}
		}
	}
	/**
	 * After the first read, the extra is replaced by a boolean false, so a later getString gets
	 * null and this returns false.
	 */
	boolean parseIsNormalActivityStart(){
		String isNormalActivityStart = getIntent().getExtras().getString(EXTRA_IsNormalActivityStart);
		getIntent().putExtra(EXTRA_IsNormalActivityStart, false);
		return isNormalActivityStart != null && Boolean.parseBoolean(isNormalActivityStart);
		
	}
	/**
	 * Stops the video and shows the page view again before hiding the video view, so the reader is
	 * not left with a blank screen.
	 */
	void hideIntroVideo(){
		jpegPageIntroVideo.stop();
		_jpgCommonView.showHide(true);
		jpegPageIntroVideo.setVisibility(View.GONE);
	}
	protected String IsPageHaveIntroVideo(int pageNo){
		return "";
	}
	void listIntroMp4Videos(){
		// Only the first directory that listFiles returns is searched, and listFiles gives no
		// ordering guarantee.
		File[] dirs = book.getRootDirectory().listFiles(File::isDirectory);
		// For example, "local_video_overlay_page_#.mp4" minus its last five characters gives the
		// prefix "local_video_overlay_page_".
		final String strFillPattern = INTRO_VIDEO_FILE_NAME.substring(0,INTRO_VIDEO_FILE_NAME.length()-5);
		
		if(dirs != null && dirs.length > 0){
			File directory = dirs[0];
			File[] files = directory.listFiles(new FileFilter() {
				
				@Override
				public boolean accept(File pathname) {
					return pathname.isFile() && pathname.getName().endsWith(".mp4") && pathname.getName().startsWith(strFillPattern);
				}
			});
			
			if(files != null){
				for(File f: files){
					// For example, local_video_overlay_page_12.mp4 leaves "12" and becomes key 12;
					// names whose remainder is not an integer are skipped.
					String s = f.getName().replace(".mp4", "").replace(strFillPattern, "");
					try{
						int n = Integer.parseInt(s);
						introVideoMap.put(n,f.getAbsolutePath());
					}catch(NumberFormatException e){
						
					}
				}
			}
		}
			
		
	}
	protected void DefaultShowProductList() {
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The thumbnail popup is set up again on every resume with the adapter's thumbnails. A
		// picked page goes through goToPage, and closing the popup tells the nav bar it is shut.
		popReaderThumbPagingView.InitThumbPop(this,new popReaderThumbPagingView.ThumbListener(){

			@Override
			public void onPageChanged(int pageNo) {
				_jpgCommonView.goToPage(pageNo);
			}

			@Override
			public void onPopClosed() {
				navBar.setOpen(false);

			}
		},adapter.getThumbs());
	}
	/**
	 * Acts only on mobile devices with the force-portrait setting on; each of the three branches
	 * requests portrait.
	 */
	public  void DisableOrientation(){

		if(LanteriaApp.isMobileDevice()){
			boolean bDisableOrientation =  getAppSettingBool(R.string.appsetting_force_portrait_orientation_for_mobile);
			if(bDisableOrientation){

				Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
				int rotation = display.getRotation();
				Configuration config = getResources().getConfiguration();

				if ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				} else if ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && config.orientation == Configuration.ORIENTATION_PORTRAIT) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}else{
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
			}

		}
	}
	protected void DefaultLinkClicked(Uri link) {

		// The handlers are tried in this order and the || stops at the first that returns true;
		// only when none claims the link is it sent to a generic ACTION_VIEW. For example,
		// "song.mp3" is taken by isLinkAudio, and a YouTube watch URL passes through the audio,
		// gallery and mp4 checks before isLinkYoutubeVideo takes it.
		if(isLinkAudio(link) || isLinkGallery(link) || isLinkMp4Video(link) || isLinkYoutubeVideo(link) || isLinkPdf(link)){
			
		}else{
			final Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(link);
			startActivity(i);
		}
	}

	//pdf
	boolean isLinkPdf(final Uri link){
		// Returns true when the link was handled, which includes only showing the connection
		// dialog.
		boolean bProcess = false;
		final String strLink = link.toString();

		if(strLink.endsWith(".pdf")){
			// A link like "local_document_x.pdf" is opened from book.getLocation() with no
			// separator added, so the location must end with one.
			if (strLink.startsWith(PATTERN_LOCAL_PDF) && strLink.endsWith(".pdf")) {
				String strPath = book.getLocation() + strLink;
				File f = new File(strPath);
				this.showLocalPdf(f);
				bProcess = true;
			}else{
				if(strLink.endsWith(".pdf")){
					// For other PDF links only the last path segment is used as the local file
					// name. An existing file is opened, being offline shows the connection dialog,
					// and otherwise the file is downloaded to that name.
					String[] split = strLink.split("/");
					if (split.length > 1 && split[split.length - 1].contains(".pdf")) {
						final String strPdfName = split[split.length - 1];
						String strPath = book.getLocation() + strPdfName;
						final File pdfFile = new File(strPath);
						if (pdfFile.exists()) {
							
							showLocalPdf(pdfFile);
							bProcess = true;
						}else if (!ConnectionDetector.isConnectedToInternet(JpgReaderActivity.this)) {

							new CheckConnectionDialog(JpgReaderActivity.this).show();
							bProcess = true;
						}else{
							final DownloadFileTask dft = new DownloadFileTask(new DownloadFileTask.Callback() {

								@Override
								public void onProgressChanged(final int total, final int downloaded) {													
									runOnUiThread(new Runnable() {

										@Override
										public void run() {
											_downloadFileProgress.setProgress(total, downloaded);										
										}
									});
								}

								@Override
								public void onDownloadComplete(File file) {
									_downloadFileProgress.dismiss();
									// Calling again with the same link finds the now-existing file
									// and opens it through showLocalPdf.
									isLinkPdf(link);
								}
							}, pdfFile, strLink);
							_downloadFileProgress = new DownloadFileProgressDialog(JpgReaderActivity.this,new DownloadFileProgressDialog.Listener() {								
								@Override
								public void onDownloadCancelled() {
									dft.cancel(true);
									_downloadFileProgress.dismiss();	
									// The partial file is deleted on cancel so a later click does
									// not find it and open an incomplete PDF.
									if(pdfFile.exists())
										pdfFile.delete();
								}
							},strPdfName);
							
							_downloadFileProgress.show();
							dft.execute();
							bProcess = true;
						}

					}
				}else {
					if (!ConnectionDetector.isConnectedToInternet(JpgReaderActivity.this)) {
						new CheckConnectionDialog(JpgReaderActivity.this).show();
						bProcess = true;
					} else {
						Uri glink = Uri.parse("http://docs.google.com/viewer").buildUpon()
								.appendQueryParameter("url", link.toString()).build();
						final Intent i = new Intent(JpgReaderActivity.this,
								AboutUs.class);
						i.putExtra("url", glink.toString());
						i.putExtra("disablelinks", true);
						i.putExtra("disablefilter",
								"drive.google.com");
						startActivity(i);
						bProcess = true;
					}
				}

			}
		}
		return bProcess;
	}

	//video
	boolean isLinkMp4Video(Uri link){
		// Returns true for every link ending in .mp4, even when only the connection dialog is
		// shown. A bundled file under the book location is played in preference to streaming the
		// raw link.
		boolean bProcess = true;
		String strLink = link.toString();
		if (strLink.endsWith(".mp4")) {
			String strPath = book.getLocation() + strLink;
			File f = new File(strPath);
			if(!f.exists() && !ConnectionDetector.isConnectedToInternet(JpgReaderActivity.this)){
				new CheckConnectionDialog(JpgReaderActivity.this).show();
			}else{
				Intent intent = new Intent();  
				intent.putExtra("videoPath", f.exists() ? strPath : strLink);  
				intent.setClass(this, JpgVideoPlayerActivity.class);  
				startActivity(intent);
			}
		}else
			bProcess=false;
		return bProcess;
	}

	//video
	boolean isLinkYoutubeVideo(Uri link){
		boolean bProcess = true;
		String strLink = link.toString();
		if (strLink.startsWith(PATTERN_YOUTUBE)) {
			if(!ConnectionDetector.isConnectedToInternet(JpgReaderActivity.this)){
				new CheckConnectionDialog(JpgReaderActivity.this).show();
			}else{
				strLink = strLink.replace(PATTERN_YOUTUBE, "");
				startYoutubeVideo(strLink);
			}
		}else
			bProcess=false;
		return bProcess;
	}

	// Gallery
	boolean isLinkGallery(Uri link){
		boolean bProcess = false;
		String strLink = link.toString();
		
		if (strLink.startsWith(PATTERN_IMAGE_GALLERY)) {
			strLink = strLink.replace(PATTERN_IMAGE_GALLERY,"").replace("(","").replace(")","");
			String strDirPath = book.getLocation();
			// The gallery XML and its images are read from the book location; gallery_source.xml
			// is appended with no separator.
			String strXmlPath = strDirPath + "gallery_source.xml";

			Intent intent = new Intent();
			intent.putExtra("EXTRA_GALLERY_ID", strLink);
			intent.putExtra("XML_FILE_PATH", strXmlPath);
			intent.putExtra("EXTRA_IMAGE_FILES_PATH", strDirPath);
			intent.setClass(this, JpegGalleryActivity.class);
			startActivity(intent);
			bProcess = true;
		}

		return bProcess;
	}

	/**
	 * Claims links ending in .mp3 and prefers a bundled file over the raw link. The busy dialog
	 * stays up until onPrepared or onError dismisses it. If setDataSource throws, the result stays
	 * false, so the later handlers and then ACTION_VIEW still get the link.
	 */
	boolean isLinkAudio(Uri link){
		boolean bProcess = false;
		String strLink = link.toString();
		if (strLink.endsWith(".mp3") ) {
			String strPath = book.getLocation() + strLink;		
			File f = new File(strPath);
			if(!f.exists() && !ConnectionDetector.isConnectedToInternet(JpgReaderActivity.this)){
				new CheckConnectionDialog(JpgReaderActivity.this).show();
				bProcess = true;
			}else{
				try{
					if(transparentProgressDlg != null)transparentProgressDlg.show();
					else
						transparentProgressDlg = GeneralUtils.showIndeterminateTransparentDlg(this, false);
					// reset returns the single player to its idle state whatever it was doing,
					// which setDataSource needs before it accepts a new source.
					_audioPlayer.reset();
					_audioPlayer.setDataSource(f.exists() ? strPath : strLink);
					_audioPlayer.prepareAsync();
					bProcess = true;
				}catch (IOException e) {
					BRLog.e("PlayAudioDemo", "Could not open file  for playback.", e);
					if(transparentProgressDlg != null)transparentProgressDlg.dismiss();
					
				}
			}
		}
		return bProcess;
	}


	protected void startYoutubeVideo(String videoID) {
		try {
			if (!ConnectionDetector.isConnectedToInternet(JpgReaderActivity.this)) {
				new CheckConnectionDialog(JpgReaderActivity.this).show();
			} else {
				// Tries the vnd.youtube scheme first. If no activity resolves it,
				// PlayerViewDemoActivity is launched instead and gets the id through its static
				// field, which is set before the start.
				Intent i = new Intent(Intent.ACTION_VIEW, 
						Uri.parse("vnd.youtube:" + videoID));
				List<ResolveInfo> list = getPackageManager().queryIntentActivities(i,PackageManager.MATCH_DEFAULT_ONLY);
				if(list.size() == 0){
					PlayerViewDemoActivity._videoID = videoID;
					i = new Intent(JpgReaderActivity.this, PlayerViewDemoActivity.class);	
				}
				startActivity(i);
			}

		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}  	

	}
	protected void showLocalPdf(File pdfFile) {
		// Does nothing if the file is missing. The chooser lets the user pick a PDF viewer, and
		// NO_HISTORY keeps that viewer out of the back stack.
		if (pdfFile.exists()) { // PDF file is downloaded
			Intent target = new Intent(Intent.ACTION_VIEW);
			target.setDataAndType(Uri.fromFile(pdfFile), "application/pdf");
			target.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

			Intent intent = Intent.createChooser(target, "Open File");
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				// no activity can open the PDF
			}
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The player is stopped if playing, then released and nulled, so the MediaPlayerControl
		// methods fall into their catch blocks and return defaults afterwards.
		if(_audioPlayer.isPlaying())
			_audioPlayer.stop();
		_audioPlayer.release();
		_audioPlayer = null;
		popReaderThumbPagingView.Dispose();
	}

	/**
	 * Gives the activity one navigation and state interface over both display modes; every method
	 * checks _bUseSliderView and forwards to either the ViewPager or the JpegReaderView.
	 */
	class JpgCommonView implements JpegReaderViewInterface{
		JpegReaderView _rv;
		ViewPager _sv;
		JpgBookSliderAdaptor _sliderAdaptor;
		EncryptedPageAdapter _epa;
		boolean _bUseSliderView = false;
		Context _context;
		ReaderToolBarView _tbar;
		JpegReaderView.Listener _listener;
		JpgCommonView(Context context,JpegReaderView rv,ViewPager sv,JpgBookSliderAdaptor sliderAdaptor,EncryptedPageAdapter epa,boolean bUseSliderView,final ProgressBar pb,ReaderToolBarView tbar,JpegReaderView.Listener listener){
			_rv = rv;
			_sv = sv;  				
			_sliderAdaptor = sliderAdaptor;
			_epa = epa;
			_bUseSliderView = bUseSliderView;
			_context = context;
			_tbar = tbar;
			
			if(_bUseSliderView){
				pb.setVisibility(View.GONE);
				_listener = listener;
				_sliderAdaptor.set_listener(listener,new JpgBookSliderAdaptor.JpgBookSliderAdaptorFinishUpdate() {
					
					@Override
					public void onFinishUpdate() {
						
						// Every slider update considers the page 1 intro video, but playIntroVideo
						// shows it only once per intent.
						playIntroVideo(1);
						
						
							// _NewCall limits the first positioning to once per new adaptor call.
							// A normal start opens the pending search page or page 0, and other
							// starts restore Last_MAIN_PAGE_NO.
							if (_sliderAdaptor._NewCall) {
								_sliderAdaptor._NewCall = false;						
								if (_IsNormalActivityStart) {
									_IsNormalActivityStart = false;
									if(JpegReaderView.nSearchPageToOpen != -1){
										// The search page is one-based and is turned into a
										// zero-based page: 5 becomes 4, and 0 stays 0; -1 means no
										// search page is pending.
										int nNewPage = JpegReaderView.nSearchPageToOpen > 0 ? JpegReaderView.nSearchPageToOpen - 1: 0;
										JpegReaderView.nSearchPageToOpen = -1;
										goToPage(nNewPage);
									}else{ 
										goToPage(0);
									}
								}else{
									goToPage(JpgBookSliderAdaptor.Last_MAIN_PAGE_NO);

								}						
							}
							
						
						
					}
					
					@Override
					public void onSetPrimaryItem(int currentPage, boolean isTwoPages, boolean isSinglePageInland) {
						_tbar.onPageChanged(currentPage,_jpgCommonView.isTwoPage(), false, _jpgCommonView.isSinglePageInLandscape(),_sv.getAdapter().getCount());						
						
					}
				});
				_sv.setAdapter(_sliderAdaptor);
				// Keeping two pages on each side alive lets the tag lookups below find
				// neighbouring pages without rebuilding them.
				_sv.setOffscreenPageLimit(2);
				_sv.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

					@Override
					public void onPageSelected(int position) {
						// Slider pages are found by the tag "aa" plus their position, so the
						// adaptor has to tag each page view that way.
						JpgBookSliderPageView p = (JpgBookSliderPageView) _sv.findViewWithTag("aa" + position);
						if(p != null){
							p.fireOnPageChanged(p.getCurrentPage(), 0, 0);
							popReaderThumbPagingView.changeThumbFocus(p.getCurrentPage(),p.isTwoPage(),p.isSinglePageInLandscape());

						}
					}

					@Override
					public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
						
					}

					@Override
					public void onPageScrollStateChanged(int state) {						
						
					}
				});
				

			}else{
				_sv.setVisibility(View.GONE);
				_rv.setVisibility(View.VISIBLE);
				_rv.setListener(listener);
				_rv.setAdapter(_epa);

			}
		}
		@Override
		public void goToPage(int page){

			if(_bUseSliderView){
				// goToPage takes a thumbnail page number, so it is converted to a slider position
				// and jumped to without animation.
				_sv.setCurrentItem(translateThumbPageNoToSliderPageNO(page),false);
			}
			else
				_rv.goToPage(page);
		}
		@Override
		public void flipFirst(){
			if(_bUseSliderView)
					_sv.setCurrentItem(0,false);				
			
			else
				_rv.flipFirst();
		}
		@Override
		public void flipLast(){
			if(_bUseSliderView)
				_sv.setCurrentItem(_sliderAdaptor.getCount() - 1,false);
			else
				_rv.flipLast();
		}
		@Override
		public void flipNext(){
			if(_bUseSliderView){
				int nPos  = _sv.getCurrentItem();							
				// Stays in range: on the last position nothing happens. The one-argument
				// setCurrentItem scrolls smoothly, unlike the jumps above.
				if((nPos + 1) <= (_sliderAdaptor.getCount() - 1))
					_sv.setCurrentItem(nPos + 1);
			}
			else
				_rv.flipNext();
		}
		@Override
		public void flipPrev(){
			if(_bUseSliderView){
				int nPos  = _sv.getCurrentItem();							
				if((nPos - 1) >= 0)
					_sv.setCurrentItem(nPos - 1);
			}
			else
				_rv.flipPrev();
		}
		@Override
		public int getCurrentPage(){
			// In slider mode the page view at the current item must exist; if findViewWithTag
			// returns null this throws a NullPointerException.
			return (_bUseSliderView)?((JpgBookSliderPageView) _sv.findViewWithTag("aa"+ _sv.getCurrentItem())).getCurrentPage() : _rv.getCurrentPage();
		}
		@Override
		public boolean isTwoPage(){
			return (_bUseSliderView)?((JpgBookSliderPageView) _sv.findViewWithTag("aa"+ _sv.getCurrentItem())).isTwoPage() : _rv.isTwoPage();
		}
		@Override
		public boolean isSinglePageInLandscape(){
			return (_bUseSliderView)?((JpgBookSliderPageView) _sv.findViewWithTag("aa"+ _sv.getCurrentItem())).isSinglePageInLandscape() : _rv.isSinglePageInLandscape();
		}
		@Override
		public void showHide(boolean bShow){
			if(_bUseSliderView)
				_sv.setVisibility(bShow ? View.VISIBLE : View.GONE);
			else
				_rv.setVisibility(bShow ? View.VISIBLE : View.GONE);
		}
		public View getView(){
			return (_bUseSliderView) ? _sv:_rv;
		}
		
		public int getSliderCurrentPageNo(){
			// Reader-view mode has no slider page, so it reports 0.
			if(!_bUseSliderView)
				return 0;
			else{
				return ((JpgBookSliderPageView) _sv.findViewWithTag("aa"+ _sv.getCurrentItem())).getCurrentPage();
			}
		}
		// in orientation 0 two thumb pages share one slider page
		public int translateThumbPageNoToSliderPageNO(int nThumbPageNo){

				// In mode 0, thumb 0 maps to slider 0, thumbs 1 and 2 to slider 1, and thumbs 3
				// and 4 to slider 2. So thumb 4 becomes 3, and (3 + 1) / 2 = 2.
				int nScreenMode = GeneralUtils.GetScreenOrientation(LanteriaApp.getContext());
				if (nScreenMode != 0)
					return nThumbPageNo;
				if(nThumbPageNo == 0) return 0;
				nThumbPageNo = nThumbPageNo % 2 == 0 ? nThumbPageNo - 1 : nThumbPageNo;
				int nSliderPage = (nThumbPageNo + 1) / 2;
				return nSliderPage;

		}
		public int translateThumbPageNoToSliderPageNO(int nThumbPageNo,boolean bConvertOrientation){
			int nScreenMode = GeneralUtils.GetScreenOrientation(LanteriaApp.getContext());
			// With bConvertOrientation, mode 0 becomes 1 and any other mode becomes 0, giving the
			// position in the other orientation. For example, thumb 4 in mode 1 becomes slider 2.
			if(bConvertOrientation)
				nScreenMode = nScreenMode ==  0 ? 1: 0;

			if (nScreenMode != 0)
				return nThumbPageNo;
			
			if(nThumbPageNo == 0) return 0;
			nThumbPageNo = nThumbPageNo % 2 == 0 ? nThumbPageNo - 1 : nThumbPageNo;
			int nSliderPage = (nThumbPageNo + 1) / 2;
			return nSliderPage;
		}
	}
	//////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////
	// MediaPlayerControl
	//////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public boolean canPause() {
		// The controller may pause, but both seek directions are reported as unavailable.
		return true;
	}
	@Override
	public boolean canSeekBackward() {
		return false;
	}
	@Override
	public boolean canSeekForward() {
		return false;
	}
	@Override
	public int getBufferPercentage() {
		int nRet = 0;
		try{
			// This is playback progress, not buffering: position times 100 over duration, so 30000
			// of 120000 ms gives 25. A zero duration throws ArithmeticException, which is caught,
			// and 0 is returned.
			nRet = (_audioPlayer.getCurrentPosition() * 100)/ _audioPlayer.getDuration();
		}catch(Exception e)
		{
			
		}
		return nRet;
	}
	@Override
	public int getCurrentPosition() {
		int nRet = 0;
		try{
			// Any failure, such as a null player after onDestroy or a call in an invalid state,
			// gives 0.
			nRet = _audioPlayer.getCurrentPosition();
		}catch(Exception e){
			
		}
		return nRet;
	}
	@Override
	public int getDuration() {
		int nRet = 0;
		try{
			nRet = _audioPlayer.getDuration();
		}catch(Exception e)
		{
			
		}
		return nRet;
	}
	@Override
	public boolean isPlaying() {
		boolean bRet = false;
		try{
			bRet = _audioPlayer.isPlaying();
		}catch(Exception e){
			
		}
		return bRet;
	}
	@Override
	public void seekTo(int pos) {
		try{
			_audioPlayer.seekTo(pos);
		}catch(Exception e){
			
		}
		
	}
	@Override
	public void start() {
		try{
			_audioPlayer.start();
		}catch(Exception e){
			
		}
		
	}


	@Override
	public int getAudioSessionId() {	
		// Always 0, meaning no audio session id is exposed.
		return 0;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false leaves every touch the views did not consume unhandled at activity
		// level.
		return false;
	}

	
	@Override
	public void pause() {
		try{
			// Pauses only while playing; any exception from the player is swallowed.
			if(_audioPlayer.isPlaying())
				_audioPlayer.pause();
		}catch(Exception e){
			
		}
		
	}
	
}
