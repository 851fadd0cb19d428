/*
 * Shows a book's page images in a swipeable ViewPager and connects the toolbar, nav bar, thumbnail
 * strip, table of contents, search and bookmarks so that each moves that one pager. Links tapped
 * on a page go through DefaultLinkClicked, which tries the isLink* handlers in a fixed order; each
 * handler acts on the link and returns true if it claimed it, and a link no handler claims is
 * opened with a generic view intent. Audio links share one MediaPlayer, and the activity itself is
 * the MediaPlayerControl that the on-screen controller queries. A per-page intro video can cover
 * the pager once per launch; onCreate must fill introVideoMap before playIntroVideo reads it.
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
import com.lanteria.eduapp.views.ReaderThumbnailsView;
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

@SuppressLint("NewApi")
public class JpgBookSliderActivity extends BaseActivity implements MediaController.MediaPlayerControl
{
	public static final String TAG = JpgBookSliderActivity.class.getCanonicalName();
	public final static String EXTRA_BOOK = "book";
	public static final String EXTRA_CanShowIntroVideo = "CanShowIntroVideo";
	public final static String PATTERN_YOUTUBE = "https://www.youtube.com/watch?v=";
	public final static String PATTERN_LOCAL_PDF = "local_document_";

	public final static String PATTERN_IMAGE_GALLERY = "imagegallery";

	protected Product book;
	protected DownloadFileProgressDialog _downloadFileProgress;
	/**
	 * Maps a page number to the absolute path of that page's intro video; filled by
	 * listIntroMp4Videos from the file names.
	 */
	protected HashMap<Integer, String> introVideoMap = new HashMap<Integer, String>();
	JpegPageIntroVideo jpegPageIntroVideo;

	/**
	 * Flipped by each long press on a page; when true, the toolbar and nav bar are hidden.
	 */
	private boolean barsHidden = false;

	/**
	 * These three flags come from string resources through Boolean.parseBoolean, so only "true" in
	 * any letter case turns a slider popup on; anything else keeps the dialog or popup form.
	 */
	boolean bUseSearchSlider = false;
	boolean bUseBookmarksSlider = false;
	boolean bUseTocSlider = false;

	TOC _tocData = null;
	ViewPager _slider;
	
	JpgVideo.JpgVideoList _jpgVideoList = null;
	
	MediaPlayer _audioPlayer;
	Handler _audioHandler = new Handler();
	JpegReaderMediaController _mediaController;	
	/**
	 * Created on the first audio link and reused after that; onPrepared and onError both dismiss
	 * it.
	 */
	ProgressDialog transparentProgressDlg = null; 

	/**
	 * The "#" marks where the page number goes; listIntroMp4Videos drops the last five characters
	 * ("#.mp4") to get the prefix it matches on.
	 */
	public static final String INTRO_VIDEO_FILE_NAME = "local_video_overlay_page_#.mp4";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Runs before the layout is set, so the portrait request applies before any view is built.
		DisableOrientation();
		
		// The launching intent must carry extras with a Product under EXTRA_BOOK; every page,
		// thumbnail, bookmark file and link path below is resolved from it.
		book = (Product) getIntent().getExtras().getSerializable(EXTRA_BOOK);
		setContentView(R.layout.activity_jpgreader);

		bUseSearchSlider = Boolean.parseBoolean(getString(R.string.appsetting_use_jpgreader_search_slider));// .appsetting_use_jpgreader_search_slider
		bUseBookmarksSlider = Boolean.parseBoolean(getString(R.string.appsetting_use_jpgreader_bookmarks_slider));// appsetting_use_jpgreader_bookmarks_slider
		bUseTocSlider = Boolean.parseBoolean(getString(R.string.appsetting_use_jpgreader_toc_slider));// appsetting_use_jpgreader_toc_slider

		final ReaderToolBarView toolBar = (ReaderToolBarView) findViewById(R.id.jpgreader_toolbar);
		
		JpegReaderView reader = (JpegReaderView) findViewById(R.id.main_jpegreader);
		// The single-view reader is hidden; all paging in this activity goes through the
		// ViewPager.
		reader.setVisibility(View.GONE);
		
		final ReaderNavBarView navBar = (ReaderNavBarView) findViewById(R.id.jpgreader_navbar);		
		final ReaderThumbnailsView thumbnails = (ReaderThumbnailsView) findViewById(R.id.jpgreader_thumbnails);
		ProgressBar b = (ProgressBar) findViewById(R.id.pro_page_load);
		b.setVisibility(View.GONE);
		// Reads the book's root directory and is the one source for the TOC, thumbnails, search
		// hits and page text used by the popups below.
		final EncryptedPageAdapter adapter = new EncryptedPageAdapter(this, book.getRootDirectory());

		// create page slider
		_slider = (ViewPager) findViewById(R.id.pager_jpgreader);
		_slider.setVisibility(View.VISIBLE);

		JpgBookSliderAdaptor jbsa = new JpgBookSliderAdaptor(this, book, adapter);
		jbsa.set_listener(new JpegReaderView.Listener()
		{
			@Override
			public void onPageChanged(int leftPage, int rightPage, int pageCount)
			{
			}

			@Override
			public void onLinkClicked(Uri link)
			{
				DefaultLinkClicked(link);
			}

			@Override
			public void onLongPress()
			{
				barsHidden = !barsHidden;
				toolBar.setVisibility(barsHidden ? View.GONE : View.VISIBLE);
				navBar.setVisibility(barsHidden ? View.GONE : View.VISIBLE);
			}

			@Override
			public void onPageStartLoading()
			{
			}

			@Override
			public void onPageEndLoading()
			{
			}
		}, new JpgBookSliderAdaptor.JpgBookSliderAdaptorFinishUpdate()
		{
			@Override
			public void onFinishUpdate()
			{
			}

			@Override
			public void onSetPrimaryItem(int currentPage, boolean isTwoPage, boolean isSinglePageInLandscape)
			{
				// Passes the pager's page count along, so the toolbar can show a position such as
				// 5 of 40.
				toolBar.onPageChanged(currentPage, isTwoPage, false, isSinglePageInLandscape, _slider.getAdapter().getCount());
			}
		});
		_slider.setAdapter(jbsa);
		_slider.setOffscreenPageLimit(2); //preload extra 2 pages (will give smooth page swipe)

		final TOCPopupView toc = new TOCPopupView(this);

		// load toc
		_tocData = adapter.getTOC();
		// The older popup is prepared only when the slider TOC is off and the TOC has at least one
		// entry; otherwise toc stays empty and is never shown.
		if (!bUseTocSlider && _tocData != null && _tocData.pages.size() > 0)
		{
			toc.setTOC(_tocData, new TOCPopupView.DataCallback()
			{
				@Override
				public String getThumbnailPath(int page)
				{
					return adapter.getThumb(page);
				}
			});

			toc.setListener(new TOCPopupView.Listener()
			{
				@Override
				public void goToPage(int page)
				{
					// The popup's page index is raised by one before it is used as a pager item,
					// so entry 4 opens item 5; the slider TOC callback below uses its index
					// unchanged.
					_slider.setCurrentItem(page + 1);
				}
			});
		}

		_jpgVideoList = new JpgVideo.JpgVideoList(book); 
		
		// configure toolbar
		toolBar.setListener(new ReaderToolBarView.Listener()
		{
			@Override
			public void back()
			{
				onBackPressed();
			}
			@Override
			public void help()
			{
				Intent intent = new Intent(JpgBookSliderActivity.this, AppInfoActivity.class);
				startActivity(intent);
			}


			@Override
			public void switchToTextMode()
			{
				// do nothing - not relevant for this mode
			}




			@Override
			public void showTableOfContents(View v)
			{
				
				// With no TOC data, or an empty one, the button does nothing.
				if (_tocData != null && _tocData.pages.size() != 0)
				{
					if (!bUseTocSlider)
					{
						toc.show(v);
					}
					else
					{
						JpgToc.ShowTocSliderPopup(JpgBookSliderActivity.this
								, 0, 0
								, book
								, new JpgToc.JpgTocInterface()
								{
									@Override
									public void onPageSelected(int page)
									{
										_slider.setCurrentItem(page);
										
									}
								});										
					}
				}
			}

			@Override
			public void showSearch(View v)
			{
				if (!bUseSearchSlider)
				{
					new SearchQuickAction(JpgBookSliderActivity.this, new SearchQuickAction.SearchInterface()
					{
						@Override
						public List<Integer> searchForTermInText(String term)
						{
							BRLog.d("search for termn...", "searchfortermsearchforterm");
							
							return adapter.search(term);
						}

						@Override
						public void onPageSelected(int page)
						{
							_slider.setCurrentItem(page);
						}

						@Override
						public String getThumbnailPath(int page)
						{

							return adapter.getThumb(page);
						}

						@Override
						public String getPageText(int page)
						{
							return adapter.getPageText(page);
						}

					}).show(v);
				}
				else
				{
					JpgSearch.ShowSearchSliderPopup(JpgBookSliderActivity.this
							, 0, 0
							, book
							, new JpgSearch.JpgSearchInterface()
							{
								@Override
								public void onPageSelected(int page)
								{
									_slider.setCurrentItem(page);
									
								}
							});
				}
			}

			@Override
			public void bookmark()
			{
				// When this check returns true, a message is shown and no bookmarks are opened.
				if(GeneralUtils.IsNexus501(JpgBookSliderActivity.this))
				{
					GeneralUtils.ShowMessage(JpgBookSliderActivity.this,getString(R.string.appsetting_name),getString(R.string.appsetting_dbissue_msg));
				}
				else
				{
					if (bUseBookmarksSlider)
					{
						JpgBookMarks.ShowBookMarksSliderPopup(JpgBookSliderActivity.this
								, 0, 0

								, new JpgBookMarks.BookmarksProvider()
								{
									@Override
									public int getCurrentPage()
									{
										// A bookmark stores the pager item index, which is the
										// same index goToPage later passes back to setCurrentItem.
										return _slider.getCurrentItem();
									}
								}							
								, new File(book.getRootDirectory(), "bookmarks.db").getAbsolutePath()						
								, new JpgBookMarks.CallBack()
								{
									@Override
									public void goToPage(int page)
									{
										_slider.setCurrentItem(page);
										
									}
								});
					}
					else
					{
						BookmarksDialog dialog = new BookmarksDialog(JpgBookSliderActivity.this, new BookmarksDialog.BookmarksProvider()
						{
							@Override
							public int getCurrentPage()
							{
								return _slider.getCurrentItem();
							}
						}, 
						new File(book.getRootDirectory(), "bookmarks.db").getAbsolutePath(), 
						new BookmarksDialog.CallBack()
						{
							@Override
							public void goToPage(int page)
							{
								_slider.setCurrentItem(page);
							}
						});
			dialog.show();
					}
				}
			}

			@Override
			public void addAnnotation()
			{
				// do nothing - not relevant for this mode
			}

			@Override
			public void ShowProductList()
			{
				DefaultShowProductList();
				
			}

			@Override
			public void ShowVideoList()
			{
				
				// The button does nothing when the book has no video list.
				if (_jpgVideoList.isVideoListExists())
				{
					JpgVideo.ShowVideoListSliderPopup(JpgBookSliderActivity.this
							, 0, 0
							, _jpgVideoList);
				}
				
			}
		});

		navBar.setListener(new ReaderNavBarView.Listener()
		{
			@Override
			public void onThumbnailsChange(boolean open)
			{
				thumbnails.setVisibility(open ? View.VISIBLE : View.GONE);
			}
			
			@Override
			public void goToPreviousPage()
			{
				// Each nav-bar move first stops and hides the intro video so that the pager it
				// moves is visible; ViewPager clamps the index, so "previous" on item 0 stays on
				// item 0.
				hideIntroVideo();
				_slider.setCurrentItem(_slider.getCurrentItem() - 1);
			}

			@Override
			public void goToNextPage()
			{
				hideIntroVideo();
				_slider.setCurrentItem(_slider.getCurrentItem() + 1);
			}

			@Override
			public void goToLastPage()
			{
				hideIntroVideo();
				_slider.setCurrentItem(_slider.getAdapter().getCount() - 1);
			}

			@Override
			public void goToFirstPage()
			{
				hideIntroVideo();
				_slider.setCurrentItem(0);
			}
		});

		thumbnails.setListener(new ReaderThumbnailsView.Listener()
		{
			@Override
			public void onPageChanged(int page)
			{
				_slider.setCurrentItem(page, true);
			}
		});

		thumbnails.setFiles(adapter.getThumbs());
		
		// Play Intro video
		listIntroMp4Videos();
		// If the intro-video view id is absent from the generated resources at run time,
		// NoSuchFieldError skips the whole intro setup and the reader opens straight onto the
		// pager.
		try
		{
			jpegPageIntroVideo = (JpegPageIntroVideo) findViewById(R.id.jpeg_pageintrovideo);
			jpegPageIntroVideo.setListener(new JpegPageIntroVideo.Listener()
			{
				@Override
				public void finishPlaying()
				{
					jpegPageIntroVideo.setVisibility(View.GONE);
					_slider.setVisibility(View.VISIBLE);
				}
			});
			// Only the video for page 1 is offered at start-up.
			playIntroVideo(1);
		}
		catch (NoSuchFieldError e)
		{

		}
		//audio start here
		_audioPlayer = new MediaPlayer();
		_mediaController = new JpegReaderMediaController(this);
		_mediaController.setMediaPlayer(_audioPlayer);
		_mediaController.setAnchorView(_slider);
		// The controller is also given this activity as its MediaPlayerControl, so its buttons
		// reach _audioPlayer through the wrapper methods at the end of this class.
		_mediaController.setMediaPlayer(this);
		
		_audioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() 
		{
			// start playback and show the controls once the audio is ready
			@Override
			public void onPrepared(MediaPlayer mp)
			{
				// The handler was made on the main thread when the field was set, so start, show
				// and dismiss run there; show(0) keeps the controls up until they are hidden.
				_audioHandler.post(new Runnable()
				{
					public void run()
					{
						_audioPlayer.start();
						_mediaController.show(0);
						if (transparentProgressDlg != null)
						{
							transparentProgressDlg.dismiss();
						}
					}
				});
			}
		});
		_audioPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener()
		{
			// the audio could not be opened or played: take the progress away
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra)
			{
				if (transparentProgressDlg != null)
				{
					transparentProgressDlg.dismiss();
				}
				// Returning true marks the error as handled, so MediaPlayer does not go on to
				// report completion.
				return true;
			}
		});
	}
	
	/***
	 * Play Intro Video Page wise
	 * 
	 * @param pageNo
	 */
	void playIntroVideo(int pageNo)
	{
		// A missing extra counts as permission to play. After the first call the extra is set to
		// "false", so later calls return at once: the first call plays page 1's video if the map
		// has one, and any later call shows nothing, even when the first call found no video.
		String canShowIntroVideo = getIntent().getExtras().getString(EXTRA_CanShowIntroVideo);

		if (canShowIntroVideo != null)
		{
			boolean b = Boolean.parseBoolean(canShowIntroVideo);
			if (b == false)
			{
				return;
			}
		}
		getIntent().putExtra(EXTRA_CanShowIntroVideo, "false");

		String strFilePath = introVideoMap.get(pageNo);
		// The views are swapped only when the page has a file; otherwise the pager stays as it is.
		if (strFilePath != null)
		{
			_slider.setVisibility(View.GONE);
			jpegPageIntroVideo.setVisibility(View.VISIBLE);
			jpegPageIntroVideo.setVideoPath(strFilePath);
		}
	}
	
	/**
	 * Stops the intro video and brings the pager back; the nav bar calls this before every page
	 * move.
	 */
	void hideIntroVideo()
	{
		jpegPageIntroVideo.stop();
		jpegPageIntroVideo.setVisibility(View.GONE);
		_slider.setVisibility(View.VISIBLE);		
	}

	protected String IsPageHaveIntroVideo(int pageNo)
	{
		return "";
	}

	/***
	 * List Intro Page wise (local_video_overlay_page_#.mp4)
	 */
	void listIntroMp4Videos()
	{
		// Only subdirectories of the book root are listed, and only the first entry of that
		// listing is searched.
		File[] dirs = book.getRootDirectory().listFiles(File::isDirectory);
		// With the constant above, the prefix is "local_video_overlay_page_".
		final String strFillPattern = INTRO_VIDEO_FILE_NAME.substring(0, INTRO_VIDEO_FILE_NAME.length() - 5);

		if (dirs != null && dirs.length > 0)
		{
			File dir = dirs[0];

			File[] files = dir.listFiles(new FileFilter()
			{
				@Override
				public boolean accept(File pathname)
				{
					return pathname.isFile() && pathname.getName().endsWith(".mp4") && pathname.getName().startsWith(strFillPattern);
				}
			});

			if (files != null)
			{
				for (File f : files)
				{
					// Strips the extension and prefix to leave the page number:
					// "local_video_overlay_page_3.mp4" gives "3" and the key 3. A suffix that is
					// not a number throws NumberFormatException and that file is skipped; "_03"
					// and "_3" both parse to 3, and whichever comes later in the listing wins.
					String s = f.getName().replace(".mp4", "");
					s = s.replace(strFillPattern, "");
					try
					{
						int n = Integer.parseInt(s);
						introVideoMap.put(n, f.getAbsolutePath());
					}
					catch (NumberFormatException e)
					{

					}

				}
			}
		}
	}

	/**
	 * Does nothing here; the toolbar's product-list button calls it, and a subclass can override
	 * it.
	 */
	protected void DefaultShowProductList()
	{
		
	}

	/*
      Forces portrait orientation on mobile devices when the app setting asks for it
     */
	public void DisableOrientation()
	{
		// Applies only when LanteriaApp reports a mobile device and the force-portrait setting is
		// on.
		if(LanteriaApp.isMobileDevice())
		{
			boolean bDisableOrientation = getAppSettingBool(R.string.appsetting_force_portrait_orientation_for_mobile);
			if (bDisableOrientation)
			{

				Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
				int rotation = display.getRotation();
				Configuration config = getResources().getConfiguration();

				// All three branches request portrait, so when the setting is on the result is
				// portrait whatever the rotation and orientation are.
				if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && config.orientation == Configuration.ORIENTATION_LANDSCAPE))
				{

					// is landscape
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
				else if (((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && config.orientation == Configuration.ORIENTATION_PORTRAIT))
				{

					// is portriate
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

				}
				else
				{
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
			}
		}
	}

	protected void DefaultLinkClicked(Uri link)
	{
		// The && chain stops at the first handler that returns true, so the order decides which
		// handler acts: "clip.mp4" fails the audio and gallery checks, is claimed by
		// isLinkMp4Video, and the PDF and YouTube checks never run.
		if (!isLinkAudio(link) && !isLinkGallery(link) && !isLinkMp4Video(link) && !isLinkPdf(link) && !isLinkYoutubeVideo(link) && !isLinkAudio(link))
		{
			// fallback to opening a browser
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(link);
			startActivity(i);
		}
	}

	boolean isLinkPdf(final Uri link)
	{
		boolean b = false;
		String strLink = link.toString();

		// A "local_document_" link is joined directly onto book.getLocation(); showLocalPdf does
		// nothing if that file is missing.
		if (strLink.startsWith(PATTERN_LOCAL_PDF) && strLink.endsWith(".pdf"))
		{
			b = true;
			String strPath = book.getLocation() + strLink;
			
			final File f = new File(strPath);
			showLocalPdf(f);			
		}
		else if (strLink.endsWith(".pdf"))
		{
			// Uses the last path segment as the local file name, so ".../docs/a.pdf" looks for
			// location + "a.pdf"; a link with no "/" leaves b false and falls through to the other
			// handlers.
			final String[] split = strLink.split("/");
			if (split.length > 1 && split[split.length - 1].contains(".pdf"))
			{
				b = true;
				
				final String strPdfName = split[split.length - 1];
				String strPath = book.getLocation() + strPdfName;
				
				final File f = new File(strPath);
				if (f.exists())
				{
					showLocalPdf(f);
				}
				else
				{
					if (!ConnectionDetector.isConnectedToInternet(this))
					{
						new CheckConnectionDialog(this).show();
					}
					else
					{
						final DownloadFileTask dft = new DownloadFileTask(new DownloadFileTask.Callback()
						{
							@Override
							public void onProgressChanged(final int total, final int downloaded)
							{
								// Progress is passed to the UI thread through runOnUiThread before
								// the dialog is updated.
								runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										_downloadFileProgress.setProgress(total, downloaded);
									}
								});
							}

							@Override
							public void onDownloadComplete(File file)
							{
								
								_downloadFileProgress.dismiss();
								// Runs the same check again; the file now exists, so this second
								// pass opens it.
								isLinkPdf(link);
							}
						}, f, strLink);
						
						// The callbacks above read this field, so it has to be assigned before
						// dft.execute() starts the download.
						_downloadFileProgress = new DownloadFileProgressDialog(this, new DownloadFileProgressDialog.Listener()
						{
							@Override
							public void onDownloadCancelled()
							{
								dft.cancel(true);
								_downloadFileProgress.dismiss();
								
								// A cancelled download deletes the partial file so that a later
								// tap does not find an incomplete PDF and try to open it.
								if (f.exists())
								{
									f.delete();
								}
							}
						}, strPdfName);

						_downloadFileProgress.show();
						dft.execute();
					}
				}
			}
		}
		else if (strLink.contains(".pdf"))
		{
			b = true;
			if (!ConnectionDetector.isConnectedToInternet(this))
			{
				new CheckConnectionDialog(this).show();
			}
			else
			{
				// A link with ".pdf" somewhere other than its end is sent as the url query
				// parameter of an online document viewer and opened inside the app's own web page
				// activity.
				Uri glink = Uri.parse("http://docs.google.com/viewer").buildUpon().appendQueryParameter("url", link.toString()).build();

				Intent i = new Intent(this, AboutUs.class);
				i.putExtra("url", glink.toString());
				i.putExtra("disablelinks", true);
				i.putExtra("disablefilter", "drive.google.com");
				startActivity(i);
			}
		}

		return b;
	}

	boolean isLinkMp4Video(Uri link)
	{
		boolean b = false;
		String strLink = link.toString();

		if (strLink.endsWith(".mp4"))
		{
			b = true;
			String strPath = book.getLocation() + strLink;
			File f = new File(strPath);

			// The offline dialog appears only when there is no local copy; otherwise the local
			// path is played, or the link itself when no local file exists. Either way b is true,
			// so the link is claimed.
			if (!f.exists() && !ConnectionDetector.isConnectedToInternet(this))
			{
				new CheckConnectionDialog(this).show();
			}
			else
			{
				Intent intent = new Intent();
				intent.putExtra("videoPath", f.exists() ? strPath : strLink);

				// default activity open
				intent.setClass(JpgBookSliderActivity.this, JpgVideoPlayerActivity.class);
				startActivity(intent);
			}
		}
		return b;
	}

	boolean isLinkYoutubeVideo(Uri link)
	{
		boolean b = false;

		String strLink = link.toString();
		if (strLink.startsWith(PATTERN_YOUTUBE))
		{
			b = true;
			if (!ConnectionDetector.isConnectedToInternet(this))
			{

				new CheckConnectionDialog(this).show();
			}
			else
			{
				// Leaves only what follows the watch prefix as the video id, e.g. prefix +
				// "abc123" becomes "abc123".
				strLink = strLink.replace(PATTERN_YOUTUBE, "");
				startYoutubeVideo(strLink);
			}
		}
		return b;
	}

	/**
	 * Check Pattern Of Image Gallery In PDF
	 * @param link
	 */
	boolean isLinkGallery(Uri link)
	{
		boolean b = false;
		String strLink = link.toString();

		if (strLink.startsWith(PATTERN_IMAGE_GALLERY))
		{
			b = true;
			// Strips the pattern and brackets to get the gallery id, so "imagegallery(7)" becomes
			// "7"; the gallery XML is read from the book's location.
			strLink = strLink.replace(PATTERN_IMAGE_GALLERY, "");
			strLink = strLink.replace("(", "");
			strLink = strLink.replace(")", "");
			
			String strDirPath = book.getLocation();
			String strXmlPath = strDirPath + "gallery_source.xml";
			
			Intent intent = new Intent();
			intent.putExtra("EXTRA_GALLERY_ID", strLink);
			intent.putExtra("XML_FILE_PATH", strXmlPath);
			intent.putExtra("EXTRA_IMAGE_FILES_PATH", strDirPath);
			
			// default activity open
			intent.setClass(JpgBookSliderActivity.this, JpegGalleryActivity.class);
			startActivity(intent);
		}
		return b;
	}
	
	boolean isLinkAudio(Uri link)
	{
		boolean b = false;
		String strLink = link.toString();

		if (strLink.endsWith(".mp3"))
		{
			String strPath = book.getLocation() + strLink;
			File f = new File(strPath);

			// With no local file and no connection, the dialog is shown and true is returned, so
			// no other handler tries the link.
			if (!f.exists() && !ConnectionDetector.isConnectedToInternet(this))
			{
				new CheckConnectionDialog(this).show();
				return true;
			}
			try
			{
				if(transparentProgressDlg != null)
					transparentProgressDlg.show();
				else
					transparentProgressDlg = GeneralUtils.showIndeterminateTransparentDlg(this, false);
		    	// reset returns the shared player to its idle state, which setDataSource needs
		    	// when an earlier track was loaded; playback starts later in onPrepared, not here.
		    	_audioPlayer.reset();
				_audioPlayer.setDataSource(f.exists() ? strPath : strLink);
				_audioPlayer.prepareAsync();
				b = true;
	        } 
	   		catch (IOException e) 
	   		{
	   			// b stays false, so DefaultLinkClicked moves on to its other checks.
	   			BRLog.e("PlayAudioDemo", "Could not open file " + " for playback.", e);
	   			if (transparentProgressDlg != null)
	   				transparentProgressDlg.dismiss();
	        }
		}
		return b;
	}
	protected void startYoutubeVideo(String videoID)
	{
		try
		{
			//Open youtube video
			if(!ConnectionDetector.isConnectedToInternet(this))
			{
				new CheckConnectionDialog(this).show();
			}
			else 
			{
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoID));
				// If no installed app accepts the video-scheme intent, the in-app player is used;
				// its static video id must be set before that activity starts.
				List<ResolveInfo> list = getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
		        if (list.size() == 0) 
		        {
		        	PlayerViewDemoActivity._videoID = videoID;
					i = new Intent(this, PlayerViewDemoActivity.class);
		        }
		        startActivity(i);
			}
		}
	    catch (ActivityNotFoundException e) 
	    {
	    	e.printStackTrace();
 		}
	}

	protected void showImageGallery(String strGalleryID)
	{
	}

	protected void showLocalPdf(File f)
	{
		if (f.exists())
		{
			Intent target = new Intent(Intent.ACTION_VIEW);
			target.setDataAndType(Uri.fromFile(f),"application/pdf");
			// NO_HISTORY keeps the viewer off the back stack once the user leaves it.
			target.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

			Intent intent = Intent.createChooser(target, "Open File");
			try
			{
			    startActivity(intent);
			}
			catch (ActivityNotFoundException e)
			{
			    // no app available to open the PDF
			}
		}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// stop audio playback when the activity is destroyed
		if (_audioPlayer.isPlaying())
			_audioPlayer.stop();
		// After release the field is null; the wrapper methods below catch the resulting exception
		// and return 0 or false.
		_audioPlayer.release();
		_audioPlayer = null;
	}
	//mediacontrol methods
	public boolean canPause()
	{
		return true;
	}
	/**
	 * With seeking reported as unsupported, the controller does not offer rewind or fast-forward.
	 */
	public boolean canSeekBackward()
	{
		return false;
	}
	public boolean canSeekForward()
	{
		return false;
	}
	public int getBufferPercentage()
	{
		int percentage = 0;
		// Reports playback progress, not buffering: 30000 ms of 120000 ms gives 25. A duration of
		// 0 throws ArithmeticException, which is caught, and 0 is returned.
		try { percentage = (_audioPlayer.getCurrentPosition()*100)/_audioPlayer.getDuration(); } 
		catch (Exception e) {};
		return percentage;
	}
	public int getCurrentPosition()
	{
		int curPosition = 0;
		try { curPosition = _audioPlayer.getCurrentPosition(); } 
		catch (Exception e) {};
		return curPosition;
	}
	public int getDuration()
	{
		int duration = 0;
		try { duration = _audioPlayer.getDuration(); } 
		catch (Exception e) {};
		return duration;
	}
	public boolean isPlaying()
	{
		boolean isPlay = false;
		try { isPlay = _audioPlayer.isPlaying(); } 
		catch (Exception e) {};
		return isPlay;
	}
	public void seekTo(int pos)
	{
		try { _audioPlayer.seekTo(pos); } 
		catch (Exception e) {};
	}
	public void start()
	{
		try { _audioPlayer.start(); } 
		catch (Exception e) {};
	}
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Touches that no view consumed are left unhandled by the activity.
		return false;
	}
	@Override
	public int getAudioSessionId()
	{
		return 0;
	}
	public void pause()
	{
		// Pauses only while playing, so a tap on pause when the player is stopped or idle does
		// nothing.
		try { if (_audioPlayer.isPlaying()) _audioPlayer.pause(); } 
		catch (Exception e) {};
	}
}
