/*
 * Starts the app from its splash screen and checks that the German shelf comes up first. The
 * covers come back from the cache on returning to that tab. A data folder kept in the old location
 * is moved into place on start, together with its downloaded book.
 */
package de.ixdalia.androidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.lanteria.eduapp.LanteriaApp;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void splashOpensTheShelfOfTheGermanBooksThenTheEnglishTabShowsTheEnglishOnes() {
		final AppHost host = AppHost.start();
		host.until(() -> host.current instanceof ASMCBookShelfActivity && !host.shelf().isEmpty());
		assertEquals(Arrays.asList("ASMC Demo-Katalog", "ASMC Werkzeugkatalog", "ASMC Premium-Handbuch"), host.shelf());
		Bitmap cover = cover(host);

		host.tap("btn_english");
		assertEquals(Arrays.asList("ASMC Tool Catalogue", "ASMC Product Video"), host.shelf());
		// back on the German tab the covers come from the cache, not decoded again
		host.tap("btn_german");
		// The same Bitmap instance, not just an equal image, shows the cover was not decoded
		// again.
		assertSame(cover, cover(host));
	}

	@Test
	public void anUpgradeMovesTheOldDataFolderInPlaceAndTheDownloadedBookStaysOnTheShelf() {
		AppHost.unzipBook("asmc_katalog_de");
		// the data as the app's old version kept it, then the first start of this version
		assertTrue(LanteriaApp.getDataDirectory().renameTo(LanteriaApp.getOldDataDirectory()));
		// Calls the application's onCreate again by hand, as the first start after an upgrade
		// would.
		RuntimeEnvironment.getApplication().onCreate();
		assertFalse(LanteriaApp.getOldDataDirectory().exists());
		final AppHost host = AppHost.start();
		host.until(() -> host.current instanceof ASMCBookShelfActivity && !host.shelf().isEmpty());
		host.tap("my_issues");
		assertEquals(Arrays.asList("ASMC Werkzeugkatalog"), host.shelf());
	}

	private static Bitmap cover(AppHost host) {
		// The first cover on the shelf; it assumes the view is an ImageView holding a
		// BitmapDrawable.
		return ((BitmapDrawable) ((ImageView) host.view("issue_img")).getDrawable()).getBitmap();
	}
}
