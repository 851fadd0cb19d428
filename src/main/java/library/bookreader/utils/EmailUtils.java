package library.bookreader.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

public final class EmailUtils {

	private EmailUtils() {

	}

	/**
	 * Offers to write a mail to
	 * recipient when a mail app whose package or activity name contains type is installed.
	 */
	public static void initShareIntent(Context ctx, String recipient, String type) {
		boolean found = false;
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("message/rfc822");

		// gets the list of intents that can be loaded.
		List<ResolveInfo> resInfo = ctx.getPackageManager().queryIntentActivities(share, 0);
		// Nothing opens when no app handles mail, or none matches type.
		if (!resInfo.isEmpty()) {
			for (ResolveInfo info : resInfo) {
				// Names are lowercased before the check, so a type holding capitals never matches.
				if (info.activityInfo.packageName.toLowerCase().contains(type)
						|| info.activityInfo.name.toLowerCase().contains(type)) {
					share.putExtra(Intent.EXTRA_EMAIL, new String[] { recipient });
					share.putExtra(Intent.EXTRA_SUBJECT, "");
					found = true;
					break;
				}
			}
			if (!found) return;
			// The chooser is not limited to the matched app; the match only decides whether it
			// opens at all.
			ctx.startActivity(Intent.createChooser(share, "Mail Via"));
		}
	}
}
