/*
 * Shows a grid of Product books taken from the fragment arguments and routes each tap by the Which
 * value of the tapped BookView. The choices are an external PDF view, online reading, video, or
 * opening or downloading the book. For downloads, checkLoginBeforeDownload uses DRM status, the
 * in-app ownership map or a just-finished purchase to decide between downloading at once and
 * showing the login/purchase dialog. downloadBook then runs DownloadBookTask, then DecompressTask,
 * then asks whether to open the book, and viewBook picks the PDF or JPG reader. Purchases return
 * through onActivityResult, and a long-press deletes a book's local files.
 */
package com.lanteria.eduapp.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.Toast;

import com.blundell.tutorial.simpleinappbillingv3.ui.PurchasePassportActivity;
import com.radaee.reader.activities.PDFReaderActivity;
import com.radaee.reader.activities.PlayerViewDemoActivity;
import com.lanteria.eduapp.ConnectionDetector;
import com.lanteria.eduapp.LanteriaApp;
import com.lanteria.eduapp.activities.WebViewActivity;
import com.lanteria.eduapp.api.API;
import com.lanteria.eduapp.dialogs.CheckConnectionDialog;
import com.lanteria.eduapp.dialogs.DownloadProgressDialog;
import com.lanteria.eduapp.dialogs.PurchaseLoginDialog;
import com.lanteria.eduapp.tasks.DecompressTask;
import com.lanteria.eduapp.tasks.DownloadBookTask;
import com.lanteria.eduapp.views.BookView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import library.bookreader.R;
import library.bookreader.api.model.Product;
import library.bookreader.drm.DRMProvider;
import library.bookreader.jpegreader.JpgReaderActivity;
import library.bookreader.utils.BRLog;
import library.bookreader.utils.GeneralUtils;

public class BookShelfFragment extends BaseFragment {

	private static final String TAG = BookShelfFragment.class.getCanonicalName();
	public static final String EXTRA_PRICEMAP = "prices";
	public static final String EXTRA_OWNEDMAP = "ownedmap";
	public static final String EXTRA_BOOKS = "_books";
	public static final String EXTRA_CATEGORY = "category";
	public static final boolean ALLBOOKSFREE = false;
	protected Activity context;
	protected GridView gv;
	private DownloadProgressDialog download;
	protected String _strBookType = "";
	/**
	 * Both maps are keyed by product ID (the sku): one gives the display price, the other in-app
	 * ownership. Resume replaces them from the arguments each time.
	 */
	protected HashMap<String, String> iabPriceMap = new HashMap<String, String>();
	protected HashMap<String, Boolean> iabOwnedMap = new HashMap<String, Boolean>();
	public static int _nLastOriant = -1;
	protected ArrayList<Product> _books;
	public final static int REQUEST_PASSPORT_PURCHASE = 2012;
	/**
	 * Remembered when a purchase starts, so onActivityResult can still name the product if the
	 * result intent carries no data.
	 */
	protected String skubeingpurchased;

	/**
	 * A sku that is absent from the map counts as not owned.
	 */
	protected boolean isOwned(String sku) {
		boolean owned = false;
		if (iabOwnedMap.containsKey(sku)) {
			owned = iabOwnedMap.get(sku);
		}
		return owned;
	}

	/**
	 * Does nothing if the book is already available locally. A free or owned book, a sku owned
	 * in-app, or justPurchased true all lead straight to a download when online. Any other book
	 * gets the login/purchase dialog with its price. Without a connection, both paths show
	 * CheckConnectionDialog.
	 */
	protected void checkLoginBeforeDownload(final Product book,
			boolean justPurchased) {
		/*
		 * See if the book is downloaded already or its free to download or its
		 * been purchased already
		 */
		if (!book.available()) {
			DRMProvider.BookStatus bookStatus = getExtendedApplication()
					.getDRMProvider().getBookStatus(book);
			if (bookStatus == DRMProvider.BookStatus.FREE
					|| bookStatus == DRMProvider.BookStatus.OWNED || justPurchased
					|| isOwned(book.ID)) {
				if (ConnectionDetector.isConnectedToInternet(getActivity())) {
					downloadBook(book);
				} else {
					new CheckConnectionDialog(getActivity()).show();
				}
			} else {
				if (ConnectionDetector.isConnectedToInternet(getActivity())) {
					getExtendedApplication()
							.getLoginDialog(getActivity(), book,
									iabPriceMap.get(book.ID),
									new PurchaseLoginDialog.Listener() {

										@Override
										public void login(
												final PurchaseLoginDialog dialog,
												String[] params) {
											// The login runs API.login off the UI thread behind a
											// non-cancelable spinner. On success the login dialog
											// closes, the grid redraws to reflect the new status,
											// and the download starts. On failure a toast appears
											// and the login dialog stays open for another try.
											new AsyncTask<String, Void, Boolean>() {

												private ProgressDialog pd = new ProgressDialog(
														getActivity());

												@Override
												protected void onPreExecute() {
													pd.setCancelable(false);
													pd.show();
												};

												@Override
												protected Boolean doInBackground(
														String... params) {
													return API.login(book,
															params);
												}

												@Override
												protected void onPostExecute(
														Boolean result) {
													if (!result) {
														Toast.makeText(
																getActivity(),
																getString(R.string.logindetailswrongbook),
																Toast.LENGTH_LONG)
																.show();
													} else {
														dialog.dismiss();
														gv.invalidateViews();

														downloadBook(book);
													}
													pd.dismiss();
												}
											}.execute(params);
										}

										@Override
										public void purchase(Product book) {
											// The purchase screen is started for a result with the
											// sku as an extra. The sku is also stored for the case
											// where no result data comes back.
											Intent intent = new Intent(
													getActivity(),
													PurchasePassportActivity.class);
											intent.putExtra("sku", book.ID);
											startActivityForResult(intent,
													REQUEST_PASSPORT_PURCHASE);
											skubeingpurchased = book.ID;

										}
									}).show();
				} else {
					new CheckConnectionDialog(getActivity()).show();
				}
			}
		}
	}

	/**
	 * Connectivity is checked again here because this method is also reached after a login or a
	 * purchase. The task is built before the dialog so the dialog's cancel listener can reference
	 * it.
	 */
	protected void downloadBook(final Product book) {
		if (ConnectionDetector.isConnectedToInternet(getActivity())) {
			final DownloadBookTask downloadTask = new DownloadBookTask(
					new DownloadBookTask.Callback() {

						@Override
						public void onDownloadComplete(Product book) {
							// When the archive is fully downloaded, the progress dialog closes and
							// DecompressTask unpacks it. Its callback then offers to open the
							// book.
							download.dismiss();
							new DecompressTask(context, decompressCallback,
									book).execute();
						}

						@Override
						public void onProgressChanged(final int length,
								final int nDown) {
							// Progress updates are posted to the UI thread, because the dialog's
							// views may only be changed there.
							context.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									download.setProgress(length, nDown);
								}
							});
						}
					}, book);
			download = new DownloadProgressDialog(getActivity(),
					new DownloadProgressDialog.Listener() {

						@Override
						public void onDownloadCancelled() {
							// delete the incomplete file if download is
							// cancelled
							File zip_file = new File(
									LanteriaApp.getDataDirectory(),
									book.getZipName());
							// The partial zip is removed before the task is cancelled, so a later
							// tap does not find a half-downloaded archive.
							if (zip_file.exists())
								zip_file.delete();
							downloadTask.cancel(true);
							download.dismiss();
						}
					}, book);
			download.show();

			// On non-mobile devices the dialog window is widened to 600 pixels once it is showing.
			// Mobile devices keep the default width.
			if (!LanteriaApp.isMobileDevice()) {
				download.getWindow().setLayout(600,
						ViewGroup.LayoutParams.WRAP_CONTENT);
			}

			downloadTask.execute();
		} else {
			new CheckConnectionDialog(getActivity()).show();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A retained instance keeps fields such as download and skubeingpurchased across
		// configuration changes.
		setRetainInstance(true);
		context = getActivity();
		_strBookType = getString(R.string.appsetting_bookformat);
		gv = (GridView) inflater.inflate(LanteriaApp.isMobileDevice() ? R.layout.fragment_bookshelf_mobile_default : R.layout.fragment_bookshelf,
				null);
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				OnGridItemClicked(parent, view, position, id);
			}
		});
		// A long-press offers deletion only for non-video books that have an unpacked folder or a
		// zip on storage. Returning true consumes the long-press even when nothing is offered.
		gv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				//deleting the book from sdcard
				final Product book = (Product) parent.getItemAtPosition(position); 
				if (!book.isVideoContent()) {
					final File f = new File(book.getUnzipLocation());
					final File zip_file = new File(
							LanteriaApp.getDataDirectory(), book.getZipName());
					if (f.exists() || zip_file.exists()) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								getActivity());
						builder.setMessage(
								getString(R.string.doyouwanttodeletethisissue))
								.setCancelable(false)
								.setPositiveButton(android.R.string.yes,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												dialog.dismiss();
												// The unpacked folder and then the zip are deleted,
												// and the adapter is notified so the row redraws as
												// not downloaded.
												GeneralUtils
														.forceDeleteDirectory(f);
												if (zip_file.exists())
													zip_file.delete();
												((ArrayAdapter<?>)gv.getAdapter()).notifyDataSetChanged();
											}
										})
								.setNegativeButton(android.R.string.no,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												dialog.dismiss();
											}
										});
						AlertDialog alert = builder.create();
						alert.show();
					}
				}
				return true;
			}
		});

		return gv;
	}

	protected void OnGridItemClicked(AdapterView<?> parent, final View view,
			int position, long id) {
		// The action is chosen by the Which value of the tapped BookView, not by the item's
		// position.
		BookView.Which which = ((BookView) view).getWhich();
		Product book = (Product) parent.getItemAtPosition(position);

		switch (which) {
		case DownloadPDF:
			try {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.addCategory(Intent.CATEGORY_BROWSABLE);
				// The PDF URL is handed to any app that can view PDFs. If no such app exists, the
				// exception is logged and the tap does nothing.
				i.setDataAndType(Uri.parse(book.pdfurl.trim()), "application/pdf");
				startActivity(i);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}

			break;
		case ReadOnline:
			Intent i = new Intent(getActivity(), WebViewActivity.class);
			// Every "//b1" in the description is removed before the text is used as the page
			// title.
			i.putExtra("title", book.desc.replaceAll("//b1", ""));
			i.putExtra("url", book.htmlurl);
			i.putExtra("displaywidget", true);
			startActivity(i);
			break;
		case Download:
			// A Download tap plays video content, opens a book that is already available, or
			// otherwise starts the download flow with justPurchased false.
			if (book.isVideoContent()) {
				startVideo(book.videourl, book.ID);
			} else if (book.available()) {
				// book has been downloaded already
				viewBook(book, book.getLocation());
			} else {
				checkLoginBeforeDownload(book, false);
			}
			break;
		case Video:
			startVideo(book.videourl, book.ID);
			break;
		default:
			break;
		}

	}

	protected void startVideo(final String videoID, String bookID) {
		try {
			if (!ConnectionDetector.isConnectedToInternet(getActivity())) {
				new CheckConnectionDialog(getActivity()).show();
			} else {
				// The video is tried first through the vnd.youtube URI scheme. If no activity
				// resolves it (an empty list), the video ID is put in PlayerViewDemoActivity's
				// static field and that built-in player is started instead.
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoID));
				List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(i,PackageManager.MATCH_DEFAULT_ONLY);
				if (list.size() == 0) {
					PlayerViewDemoActivity._videoID = videoID;
					i = new Intent(context, PlayerViewDemoActivity.class);
				}
				startActivity(i);
			}
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * After unpacking, openPDF asks the user, and on Yes hands off to viewBook, which chooses the
	 * reader for any format.
	 */
	private DecompressTask.Callback decompressCallback = new DecompressTask.Callback() {

		@Override
		public void onDecompressFinished(Product book) {
			openPDF(book, book.getLocation());
		}
	};

	private void openPDF(final Product book, final String location) {
		// The dialog is built inside runOnUiThread, so it is created on the UI thread whichever
		// thread calls openPDF.
		context.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				AlertDialog alertDialog = new AlertDialog.Builder(context).create();
				alertDialog.setMessage(context.getString(R.string.doyouwanttoopenthisissue));
				alertDialog.setTitle(context.getString(R.string.appsetting_name));
				alertDialog.setButton(DialogInterface.BUTTON1, context.getString(android.R.string.yes), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						book.findHtmlPages();
						viewBook(book, location);
					}
				});
				alertDialog.setButton(DialogInterface.BUTTON2, context.getString(android.R.string.no), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				alertDialog.show();
			}
		});
	}

	private void viewPDF(Product book, String location) {
		Intent intent = new Intent(context, PDFReaderActivity.class);
		intent.putExtra("pdf", location);
		// The TOC extra carries only the file name of the book's file, not its path.
		intent.putExtra("TOC", book.getFile().getName());
		intent.putExtra("book", book);
		context.startActivity(intent);
	}

	protected void viewJPGBook(Product book) {
		Intent intent = new Intent(context, JpgReaderActivity.class);
		intent.putExtra("book", book);
		// Both flags are passed as the string "true", not as booleans.
		intent.putExtra("CanShowIntroVideo", "true");
		intent.putExtra("IsNormalActivityStart", "true");
		context.startActivity(intent);
	}

	protected void viewBook(Product book, String location) {
		// Unlike startVideo, this opens video content through vnd.youtube directly, with no
		// connectivity check and no fallback player.
		if (book.isVideoContent()) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + book.videourl));
			startActivity(intent);
		} else if (_strBookType.equals("pdf")) {
			// if pdf file
			viewPDF(book, location);
		} else {
			// if jpg file
			viewJPGBook(book);
		}
	}

	protected void setupGrid(final List<Product> books) {
		// A null list leaves the grid's current adapter in place.
		if (books != null) {
			BRLog.d(TAG, "setting up list with " + books.size() + " _books");
			ArrayAdapter<Product> adapter = new ArrayAdapter<Product>(getActivity(), -1, books) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					BookView view;
					if (convertView != null) {
						view = (BookView) convertView;
					} else {
						view = new BookView(getContext());
					}
					Product book = getItem(position);
					// The price, DRM provider, ownership and video flag are applied on every bind,
					// so after a notify the rows show the current map contents.
					view.setBook(book, iabPriceMap.get(book.ID),getExtendedApplication().getDRMProvider(), 
							isOwned(book.ID),book.isVideoContent());
					return view;
				}

				
			};
			gv.setAdapter(adapter);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Resume();

	}

	@SuppressWarnings("unchecked")
	protected void Resume() {
		// Requires fragment arguments that carry EXTRA_BOOKS, EXTRA_PRICEMAP and EXTRA_OWNEDMAP.
		// They are read again on every resume, and a fresh adapter is set from them.
		_books = (ArrayList<Product>) getArguments().getSerializable(EXTRA_BOOKS);
		iabPriceMap = (HashMap<String, String>) getArguments().get(EXTRA_PRICEMAP);
		iabOwnedMap = (HashMap<String, Boolean>) getArguments().get(EXTRA_OWNEDMAP);

		setupGrid(_books);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both outcomes take the sku from the result intent. When no data comes back, they use
		// skubeingpurchased instead.
		if (REQUEST_PASSPORT_PURCHASE == requestCode) {
			if (Activity.RESULT_OK == resultCode) {
				dealWithSuccessfulPurchase(data == null ? skubeingpurchased
						: data.getStringExtra("sku"));
			} else {

				dealWithFailedPurchase(data == null ? skubeingpurchased : data
						.getStringExtra("sku"));
			}
		}
	}

	protected void dealWithSuccessfulPurchase(String sku) {

		// Every book whose ID equals the sku gets a toast and a download request with
		// justPurchased true, so no login dialog appears.
		for (Product book : _books) {
			if (book.ID.equals(sku)) {
				Toast.makeText(getActivity(), "Issue purchased",
						Toast.LENGTH_SHORT).show();
				checkLoginBeforeDownload(book, true);
			}
		}
	}

	protected void dealWithFailedPurchase(String sku) {
		Toast.makeText(getActivity(), "Failed to purchase issue",
				Toast.LENGTH_SHORT).show();
	}

	public void invalidateLibrary() {
		ArrayAdapter<?> adapter = (ArrayAdapter<?>)gv.getAdapter();
		if(adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Returns false before any download has been started, and after the progress dialog has been
	 * dismissed.
	 */
	public boolean isDownloading() {
		return download != null && download.isShowing();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		RefreshList(newConfig.orientation);
	}
	
	/**
	 * Mobile devices always get one column. Elsewhere the two portrait values give two columns,
	 * while the landscape values and any unmatched value give three.
	 */
	public void RefreshList(int orientation)
	{
		if(LanteriaApp.isMobileDevice()) {
			gv.setNumColumns(1);
		} else {
			if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
				gv.setNumColumns(3);
			} else if(orientation == Configuration.ORIENTATION_PORTRAIT || orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
				gv.setNumColumns(2);
			} else {
				gv.setNumColumns(3);
			}	
		}
	}
	
}
