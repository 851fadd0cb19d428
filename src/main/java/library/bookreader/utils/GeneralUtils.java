/*
 * Static helpers for activities: alert dialogs, a transparent spinner, starting a browser or the
 * newsletter activity, reading and deleting files through Commons IO, and reading device and
 * screen facts. Each call stands alone, and no state is shared beyond the log tag.
 */
package library.bookreader.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;

import com.lanteria.eduapp.LanteriaApp;
import com.lanteria.eduapp.activities.BaseActivity;
import com.lanteria.eduapp.activities.NEWSLETTER_CollectionActivity;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.commons.io.FileUtils;

public final class GeneralUtils {
	private static final String TAG = GeneralUtils.class.getCanonicalName();

	private GeneralUtils() {

	}

	/**
	 * True on a Nexus 5 running Android 5.0.1, where SQLite databases
	 * can't be opened properly (appsetting_dbissue_msg).
	 */
	public static boolean IsNexus501(Context context) {
		String model = Build.MODEL;
		String release = Build.VERSION.RELEASE;
		// Both parts must hold: the model only has to contain "Nexus 5", while the release must
		// equal "5.0.1" exactly, so 5.0.2 gives false.
		return model != null && model.contains("Nexus 5") && "5.0.1".equals(release);
	}

	public static void ShowURLIntent(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// An app must be able to view the URL, otherwise startActivity throws
		// ActivityNotFoundException.
		context.startActivity(intent);
	}

	public static void ShowMessage(Context context, String title, String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(msg).setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	public static void ShowMessageAndExit(final Activity activity, String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// Because the dialog is not cancelable, only OK closes it, and OK also finishes the
		// activity.
		builder.setMessage(msg).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				activity.finish();
			}
		});
		builder.create().show();
	}

	public static void ShowCollectNewsletterIntent(Context context) {
		Intent intent = new Intent(context, NEWSLETTER_CollectionActivity.class);
		context.startActivity(intent);
	}

	public static void DisableOrientationForMobile(BaseActivity activity) {
		LanteriaApp.DisableOrientationForMobile(activity);
	}

	public static void forceDeleteDirectory(File dir) {
		try {
			// deleteDirectory removes the folder with all its contents; a failure is only logged,
			// and nothing tells the caller.
			FileUtils.deleteDirectory(dir);
		} catch (IOException e) {
			BRLog.e(TAG, "failed to delete " + dir.getAbsolutePath(), e);
		}
	}

	public static String getTextFromTxtFile(String path) throws IOException {
		// Reads the whole file into memory as UTF-8; a missing file raises IOException to the
		// caller.
		return FileUtils.readFileToString(new File(path), Charset.forName("UTF-8"));
	}

	/**
	 * Shows an indeterminate spinner without a visible dialog background.
	 */
	public static ProgressDialog showIndeterminateTransparentDlg(Context context, boolean cancelable) {
		ProgressDialog dlg = new ProgressDialog(context);
		dlg.setIndeterminate(true);
		dlg.setCancelable(cancelable);
		// Clearing the window background before show leaves only the spinner visible; the caller
		// owns the returned dialog and must dismiss it.
		dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dlg.show();
		return dlg;
	}

	/**
	 * Returns 0 for landscape (width greater than height) and 1 for portrait.
	 */
	public static int GetScreenOrientation(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// A square screen counts as portrait and gives 1; for example, 1920x1080 gives 0.
		if (dm.widthPixels > dm.heightPixels) {
			return 0;
		}
		return 1;
	}
}
