package de.ixdalia.androidapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.lanteria.eduapp.activities.SplashScreenActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.lanteria.eduapp.LanteriaApp;
import com.lanteria.eduapp.api.API;

import library.bookreader.api.model.Product;
import library.bookreader.utils.HttpUtils;
import library.bookreader.utils.ZipUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * Does the Android host's part for the launcher and the tests: starts the stand-in server and the
 * launcher activity, lets time pass as a device would, starts each activity the app asks for and
 * hands results back to the activity that asked.
 */
public class AppHost {
	public Activity current;
	/** The activities that were started, oldest first. */
	public final List<Activity> activities = new ArrayList<Activity>();
	/** Intents for other apps (browser, mail, viewers), oldest first. */
	public final List<Intent> outside = new ArrayList<Intent>();
	private final List<Intent> requests = new ArrayList<Intent>();

	public static AppHost start() {
		StubServer.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppHost host = new AppHost();
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		host.launch(SplashScreenActivity.class, intent);
		return host;
	}

	public <T extends Activity> T launch(Class<T> cls, Intent intent) {
		intent.setClass(RuntimeEnvironment.getApplication(), cls);
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		activities.add(activity);
		requests.add(intent);
		current = activity;
		return activity;
	}

	/** Lets the given time pass on the main looper while background work runs, following started activities. */
	public void pass(long millis) {
		for (long t = 0; t < millis; t += 100) {
			step(100);
		}
	}

	/** Lets time pass until the condition holds; fails after a minute of host time. */
	public void until(BooleanSupplier condition) {
		for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
			step(100);
		}
		if (!condition.getAsBoolean()) {
			throw new AssertionError("condition not reached on " + describe());
		}
	}

	private void step(long millis) {
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		follow();
	}

	/** Starts the activities the app asked for and hands finished activities' results back. */
	private void follow() {
		List<Intent> started = new ArrayList<Intent>();
		Intent next;
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			started.add(0, next);
		}
		for (Intent intent : started) {
			if (intent.getComponent() == null) {
				outside.add(intent);
				continue;
			}
			Activity parent = current;
			try {
				Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
				current = Robolectric.buildActivity(cls, intent).setup().get();
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			}
			activities.add(current);
			requests.add(intent);
			parentOf.add(new Activity[] { current, parent });
		}
		while (current != null && current.isFinishing()) {
			Activity finished = current;
			Activity parent = null;
			for (Activity[] pair : parentOf) {
				if (pair[0] == finished) {
					parent = pair[1];
				}
			}
			if (parent != null && !parent.isFinishing()) {
				shadowOf(parent).receiveResult(requests.get(activities.indexOf(finished)),
						shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
			}
			current = previous(finished);
		}
	}

	private final List<Activity[]> parentOf = new ArrayList<Activity[]>();

	private Activity previous(Activity finished) {
		for (int i = activities.indexOf(finished) - 1; i >= 0; i--) {
			if (!activities.get(i).isFinishing()) {
				return activities.get(i);
			}
		}
		return null;
	}

	/** The showing dialog on top, if any. */
	public Dialog dialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i).isShowing()) {
				return shown.get(i);
			}
		}
		return null;
	}

	/** The view of that id name on the top dialog, else on the current activity. */
	public View view(String idName) {
		int id = current.getResources().getIdentifier(idName, "id", current.getPackageName());
		if (id == 0) {
			throw new AssertionError("no view id " + idName);
		}
		Dialog dialog = dialog();
		View v = dialog == null ? null : dialog.getWindow().getDecorView().findViewById(id);
		return v != null ? v : current.findViewById(id);
	}

	public void tap(String idName) {
		View v = view(idName);
		if (v == null) {
			throw new AssertionError("no view " + idName + " on " + describe());
		}
		v.performClick();
		pass(500);
	}

	/** The catalogue's book of that ID, downloaded and unzipped as the shelf's download does it. */
	public static Product unzipBook(String id) {
		StubServer.start();
		for (Product book : API.getData(RuntimeEnvironment.getApplication().getString(R.string.appsetting_xmlurl)).Store) {
			if (book.ID.equals(id)) {
				HttpUtils.downloadFile(book.getLoc(), new File(LanteriaApp.getDataFilePath(book.getZipName())));
				book.createUnzipDirectory();
				ZipUtils.unzip(LanteriaApp.getDataFilePath(book.getZipName()), book.getUnzipLocation());
				return book;
			}
		}
		throw new AssertionError("no book " + id);
	}

	/** The titles of the books the shelf's grid holds. */
	public List<String> shelf() {
		GridView grid = find(view("fragmentcontainer"), GridView.class);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; grid != null && grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
			titles.add(((Product) grid.getAdapter().getItem(i)).ref);
		}
		return titles;
	}

	/** The first view of that class in a view tree. */
	public static <T extends View> T find(View v, Class<T> cls) {
		if (cls.isInstance(v)) {
			return cls.cast(v);
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = find(((ViewGroup) v).getChildAt(i), cls);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The visible texts of a view tree, one a line. */
	public static String texts(View root) {
		StringBuilder out = new StringBuilder();
		collect(root, out);
		return out.toString();
	}

	private static void collect(View v, StringBuilder out) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	/** The current activity's name and visible texts, then the top dialog's. */
	public String describe() {
		StringBuilder out = new StringBuilder("== " + (current == null ? "no activity" : current.getClass().getName()) + "\n");
		if (current != null) {
			out.append(texts(current.getWindow().getDecorView()));
		}
		if (ShadowToast.getTextOfLatestToast() != null) {
			out.append("-- toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
		}
		Dialog dialog = dialog();
		if (dialog != null) {
			out.append("-- dialog ").append(dialog.getClass().getName()).append('\n');
			out.append(texts(dialog.getWindow().getDecorView()));
		}
		return out.toString();
	}

	/** Draws the current activity's window, and the top dialog over it, to a PNG file. */
	public File screenshot(File file) throws Exception {
		View decor = current.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		decor.draw(canvas);
		Dialog dialog = dialog();
		if (dialog != null) {
			View top = dialog.getWindow().getDecorView();
			canvas.translate((decor.getWidth() - top.getWidth()) / 2f, (decor.getHeight() - top.getHeight()) / 2f);
			top.draw(canvas);
		}
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}
}
