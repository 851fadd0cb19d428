/*
 * JPEG reader with a product catalogue. A link ending in /q/<number> opens a product-info dialog
 * backed by a product database in the book's directory. Other links open externally when the
 * device is online, and the product-list action opens the list dialog from the same database. On
 * devices that GeneralUtils.IsNexus501 flags, the database is not opened: product links go to the
 * browser and the list action shows a message.
 */
package de.ixdalia.androidapp;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.lanteria.eduapp.ConnectionDetector;
import com.lanteria.eduapp.activities.AboutUs;

import de.ixdalia.androidapp.DBLayer.CProductListDB;

import java.io.File;

import library.bookreader.jpegreader.JpgReaderActivity;
import library.bookreader.utils.GeneralUtils;

@SuppressLint("NewApi")
public class ASMCJpgReaderActivity  extends JpgReaderActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
	protected void DefaultShowProductList() {
		if (GeneralUtils.IsNexus501(this)) {
			// issue: can't open database properly
			GeneralUtils.ShowMessage(this, getString(R.string.appsetting_name),
					getString(R.string.appsetting_dbissue_msg));
		} else {
			File testDBFile = CProductListDB.GetProductListDBFile(
					book.getRootDirectory(),
					getString(R.string.appsetting_prodbfilefame));
			// An empty path stands for a missing file; checkDataBase then decides whether the
			// dialog opens.
			String absolutePath = "";
			if (null != testDBFile) {
				absolutePath = testDBFile.getAbsolutePath();
			}
			if (CProductListDB.checkDataBase(absolutePath, this)) {
				ASMCProductListDlg plDlg = new ASMCProductListDlg(this,
						absolutePath);
				plDlg.show();
			}
		}
	}
    
    @Override
    protected void DefaultLinkClicked(Uri link) {
		String[] ary = link.toString().split("/");
		boolean bProductLink = false;
		// The last two path segments decide the case. A link ending in "/q/1234" is product 1234,
		// and anything else goes on to the external-link handling.
		if (ary.length >= 2) {
			String strnum = ary[ary.length - 1];
			if (ary[ary.length - 2].equalsIgnoreCase("q")) {
				// this is product link,
				int proNum;
				bProductLink = true;
				if (GeneralUtils.IsNexus501(this)) {
					if (ConnectionDetector.isConnectedToInternet(this)) {
						Intent ii = new Intent(Intent.ACTION_VIEW);
						ii.setData(link);
						startActivity(ii);
					}
					// Returns whether or not a connection exists, so an offline tap on a product
					// link does nothing here.
					return;
				}
				try {
					proNum = Integer.parseInt(strnum);
				} catch (NumberFormatException e) {
					// A non-numeric last segment, such as "/q/abc", ends the handling silently.
					return;
				}
				File testDBFile = CProductListDB.GetProductListDBFile(
						book.getRootDirectory(),
						getString(R.string.appsetting_prodbfilefame));
				String absolutePath = "";
				if (null != testDBFile) {
					absolutePath = testDBFile.getAbsolutePath();
				}
				if (!CProductListDB.checkDataBase(absolutePath, this)) {
					return;
				}

				CProductListDB db = new CProductListDB(this, absolutePath);

				// An unknown product number opens no dialog, and because bProductLink is already
				// true, the link is not opened externally either.
				if (null != db.GetProductInfo(proNum)) {
					ASMCProductInfoDlg piDlg;
					piDlg = new ASMCProductInfoDlg(this, absolutePath, link);
					piDlg.show();
				}
			}
		}

		if (ConnectionDetector.isConnectedToInternet(this) && !bProductLink) {
			// PDF links open inside AboutUs through the Google Docs viewer, with the PDF address
			// passed as its url query parameter.
			if (link.toString().endsWith(".pdf")) {
				Uri uri = Uri.parse("http://docs.google.com/viewer")
						.buildUpon()
						.appendQueryParameter("url", link.toString()).build();
				Intent intent = new Intent(this, AboutUs.class);
				intent.putExtra("url", uri.toString());
				intent.putExtra("disablelinks", true);
				intent.putExtra("disablefilter", "drive.google.com");
				startActivity(intent);
			} else {
				Intent ii = new Intent(Intent.ACTION_VIEW);
				ii.setData(link);
				startActivity(ii);
			}
		}
	}
}
