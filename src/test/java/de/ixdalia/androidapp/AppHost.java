package de.ixdalia.androidapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.AbsListView;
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
	/**
	 * The activity on top; follow moves it up on each start and down on each finish.
	 */
	public Activity current;
	/** The activities that were started, oldest first. */
	public final List<Activity> activities = new ArrayList<Activity>();
	/** Intents for other apps (browser, mail, viewers), oldest first. */
	public final List<Intent> outside = new ArrayList<Intent>();
	/**
	 * Kept in step with activities: the intent at index i started the activity at index i.
	 */
	private final List<Intent> requests = new ArrayList<Intent>();

	public static AppHost start() {
		StubServer.start();
		// Set before the launch, so the splash screen already sees mounted storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppHost host = new AppHost();
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		host.launch(SplashScreenActivity.class, intent);
		return host;
	}

	public <T extends Activity> T launch(Class<T> cls, Intent intent) {
		// The passed intent is changed in place and kept as the request of this activity.
		intent.setClass(RuntimeEnvironment.getApplication(), cls);
		// setup runs the activity through create, start and resume, so it is showing on return.
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		activities.add(activity);
		requests.add(intent);
		current = activity;
		return activity;
	}

	/** Lets the given time pass on the main looper while background work runs, following started activities. */
	public void pass(long millis) {
		// Time passes in 100 ms steps, rounded up: 250 runs three steps, 300 ms; 0 runs none.
		for (long t = 0; t < millis; t += 100) {
			step(100);
		}
	}

	/** Lets time pass until the condition holds; fails after a minute of host time. */
	public void until(BooleanSupplier condition) {
		// 600 steps of 100 ms make the minute of looper time.
		for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
			step(100);
		}
		// Checked once more, so a condition met on the last step still passes.
		if (!condition.getAsBoolean()) {
			throw new AssertionError("condition not reached on " + describe());
		}
	}

	private void step(long millis) {
		try {
			// The real sleep gives background threads time to run; idleFor only moves the looper's
			// clock.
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
		// Intents come newest first; inserting at 0 starts them oldest first.
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			started.add(0, next);
		}
		for (Intent intent : started) {
			// An intent without a component is for another app: it is only recorded.
			if (intent.getComponent() == null) {
				outside.add(intent);
				continue;
			}
			// Each start in one step nests under the one before it, since current moves on every
			// start.
			Activity parent = current;
			try {
				Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
				current = Robolectric.buildActivity(cls, intent).setup().get();
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			}
			activities.add(current);
			requests.add(intent);
			// Pairs of child and the activity that was on top when it was started.
			parentOf.add(new Activity[] { current, parent });
		}
		// A finished activity can uncover one that is finishing too, so this walks down to a live
		// one or to null.
		while (current != null && current.isFinishing()) {
			Activity finished = current;
			Activity parent = null;
			for (Activity[] pair : parentOf) {
				if (pair[0] == finished) {
					parent = pair[1];
				}
			}
			// A parent that is itself finishing gets no result.
			if (parent != null && !parent.isFinishing()) {
				// The request is found at the finished activity's own index, which holds because
				// both lists grow together.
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
		// The id is resolved in the app's package; an unknown name fails here rather than yielding
		// null.
		int id = current.getResources().getIdentifier(idName, "id", current.getPackageName());
		if (id == 0) {
			throw new AssertionError("no view id " + idName);
		}
		Dialog dialog = dialog();
		// The dialog is searched first, so its view wins over an activity view of the same id.
		View v = dialog == null ? null : dialog.getWindow().getDecorView().findViewById(id);
		return v != null ? v : current.findViewById(id);
	}

	public void tap(String idName) {
		View v = view(idName);
		if (v == null) {
			throw new AssertionError("no view " + idName + " on " + describe());
		}
		v.performClick();
		// Half a second lets the click's work and any started activity run.
		pass(500);
	}

	/** The root view of the showing popup window on top of the current screen, if any. */
	public View popup() {
		List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
		// Searched from the last window, the one added most recently.
		for (int i = windows.size() - 1; i >= 0; i--) {
			View root = windows.get(i);
			WindowManager.LayoutParams params = (WindowManager.LayoutParams) root.getLayoutParams();
			// Sub-window types are windows attached to a parent, as popup windows are; owned keeps
			// those of the current screen.
			if (params.type >= WindowManager.LayoutParams.FIRST_SUB_WINDOW && params.type <= WindowManager.LayoutParams.LAST_SUB_WINDOW
					&& root.isShown() && owned(params.token)) {
				return root;
			}
		}
		return null;
	}

	/** Whether the window of that token belongs to the current activity or its top dialog. */
	private boolean owned(Object token) {
		Dialog dialog = dialog();
		return token == current.getWindow().getDecorView().getWindowToken()
				|| dialog != null && token == dialog.getWindow().getDecorView().getWindowToken();
	}

	/** The root views of the windows a person sees, top first: the popup, the top dialog, the activity. */
	private List<View> windows() {
		List<View> windows = new ArrayList<View>();
		View popup = popup();
		if (popup != null) {
			windows.add(popup);
		}
		Dialog dialog = dialog();
		if (dialog != null) {
			windows.add(dialog.getWindow().getDecorView());
		}
		windows.add(current.getWindow().getDecorView());
		return windows;
	}

	/**
	 * The view a person means: a view id name of the app or of Android, or a visible text; looked for in the
	 * popup, then the top dialog, then the activity. A match in a list's row that is not shown is scrolled to.
	 */
	public View target(String name) {
		// Each entry is 0 when the name is no id in that package.
		int[] ids = { current.getResources().getIdentifier(name, "id", current.getPackageName()),
				current.getResources().getIdentifier(name, "id", "android") };
		for (View window : windows()) {
			View v = match(window, name, ids);
			if (v == null) {
				// Lists are scrolled only when the tree has no match as it stands.
				v = scrollTo(window, name, ids);
			}
			if (v != null) {
				return v;
			}
		}
		throw new AssertionError("no " + name + " on " + describe());
	}

	/** The first shown view of a tree that matches, preferring one on the screen. */
	private static View match(View root, String name, int[] ids) {
		List<View> found = new ArrayList<View>();
		collect(root, name, ids, found);
		for (View v : found) {
			// A match on the screen is preferred; otherwise the first in tree order.
			if (v.getGlobalVisibleRect(new Rect())) {
				return v;
			}
		}
		return found.isEmpty() ? null : found.get(0);
	}

	private static void collect(View v, String name, int[] ids, List<View> found) {
		// A view that is not visible hides its whole subtree.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		int id = v.getId();
		// A text matches only when equal, after trimming, to the whole name.
		if (id != View.NO_ID && (id == ids[0] || id == ids[1]) || v instanceof TextView && name.equals(((TextView) v).getText().toString().trim())) {
			found.add(v);
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			collect(((ViewGroup) v).getChildAt(i), name, ids, found);
		}
	}

	/** Scrolls a list or grid of the window to its first item that holds the target, and finds it there. */
	private View scrollTo(View window, String name, int[] ids) {
		List<View> lists = new ArrayList<View>();
		collectLists(window, lists);
		for (View view : lists) {
			AbsListView list = (AbsListView) view;
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
				// A fresh row is built for each item only to test what it holds.
				if (match(list.getAdapter().getView(i, null, list), name, ids) != null) {
					// After selecting, time passes so the list lays out the row, which is then
					// searched in the window itself.
					list.setSelection(i);
					pass(300);
					return match(window, name, ids);
				}
			}
		}
		return null;
	}

	private static void collectLists(View v, List<View> lists) {
		if (v instanceof AbsListView && v.isShown()) {
			lists.add(v);
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			collectLists(((ViewGroup) v).getChildAt(i), lists);
		}
	}

	/**
	 * Touches the view as a finger does, at that point in fractions of its width and height, holding the press
	 * for that time: down and up dispatched through the window that shows it. A point scrolled out of its list,
	 * grid or scroll view is brought into view first.
	 */
	public void touch(View v, float fx, float fy, long hold) {
		int[] screen = new int[2];
		v.getLocationOnScreen(screen);
		Rect shown = new Rect();
		// Scrolls only when the touch point is not inside the visible part of the view.
		if (!v.getGlobalVisibleRect(shown) || !shown.contains(screen[0] + (int) (v.getWidth() * fx), screen[1] + (int) (v.getHeight() * fy))) {
			bringIntoView(v);
		}
		int[] window = new int[2];
		v.getLocationInWindow(window);
		// Read again, as bringing into view may have moved the view.
		v.getLocationOnScreen(screen);
		float x = screen[0] + v.getWidth() * fx, y = screen[1] + v.getHeight() * fy;
		long down = SystemClock.uptimeMillis();
		View root = v.getRootView();
		// The offset moves screen coordinates into the window's: a view at screen y 300 and window
		// y 200 puts screen y 350 at window y 250.
		root.dispatchTouchEvent(event(down, down, MotionEvent.ACTION_DOWN, x, y, window[0] - screen[0], window[1] - screen[1]));
		pass(hold);
		// The same down time makes both events one gesture; a long hold makes it a long press.
		root.dispatchTouchEvent(event(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, window[0] - screen[0], window[1] - screen[1]));
		pass(500);
	}

	/** A touch event at that point of the screen, placed in its window by that offset. */
	private static MotionEvent event(long down, long time, int action, float x, float y, float dx, float dy) {
		MotionEvent event = MotionEvent.obtain(down, time, action, x, y, 0);
		event.offsetLocation(dx, dy);
		return event;
	}

	/** Scrolls the view's list or grid, and its scroll views, until the whole view is on the screen. */
	private void bringIntoView(View v) {
		// Every list among the ancestors is scrolled, nested ones included.
		for (View child = v; child.getParent() instanceof View; child = (View) child.getParent()) {
			if (child.getParent() instanceof AbsListView) {
				AbsListView list = (AbsListView) child.getParent();
				int[] at = new int[2], listAt = new int[2];
				v.getLocationInWindow(at);
				list.getLocationInWindow(listAt);
				int top = at[1] - listAt[1], bottom = top + v.getHeight();
				// Scrolls just enough to show the bottom without pushing the top off: with height
				// 500, top 450 and height 100 it scrolls 50; a top of -30 scrolls -30.
				list.scrollListBy(bottom > list.getHeight() ? Math.min(bottom - list.getHeight(), top) : Math.min(top, 0));
				pass(300);
			}
		}
		v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
		pass(300);
	}

	/** Types the text into the field in place of what it held, as a keyboard does, then presses the keyboard's action key. */
	public void type(View field, String text) {
		// The touch gives the field focus, as a finger would.
		touch(field, 0.5f, 0.5f, 100);
		EditorInfo info = new EditorInfo();
		InputConnection input = field.onCreateInputConnection(info);
		// Selecting everything makes the commit replace the old text.
		input.setSelection(0, ((TextView) field).length());
		input.commitText(text, 1);
		// Sends the field's own action, such as search or done, with the flag bits masked off.
		input.performEditorAction(info.imeOptions & EditorInfo.IME_MASK_ACTION);
		pass(500);
	}

	/** Presses the device's back key on the window on top: a showing popup closes first. */
	public void back() {
		// windows() lists the top window first, so a showing popup gets the key before the dialog
		// or activity.
		View top = windows().get(0);
		long down = SystemClock.uptimeMillis();
		top.dispatchKeyEvent(new KeyEvent(down, down, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
		top.dispatchKeyEvent(new KeyEvent(down, down + 50, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
		pass(500);
	}

	/** The catalogue's book of that ID, downloaded and unzipped as the shelf's download does it. */
	public static Product unzipBook(String id) {
		// Started here as well, since this method can run without start.
		StubServer.start();
		// Fails when the catalogue holds no book of that ID.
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
		// An absent grid or adapter yields an empty list.
		for (int i = 0; grid != null && grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
			titles.add(((Product) grid.getAdapter().getItem(i)).ref);
		}
		return titles;
	}

	/** The first view of that class in a view tree. */
	public static <T extends View> T find(View v, Class<T> cls) {
		// The root itself counts; children are searched depth first, in order.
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
		// Empty texts are left out, so no blank lines appear.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	/** The current activity's name and visible texts, then the top dialog's, then the showing popup window's. */
	public String describe() {
		StringBuilder out = new StringBuilder("== " + (current == null ? "no activity" : current.getClass().getName()) + "\n");
		if (current != null) {
			out.append(texts(current.getWindow().getDecorView()));
		}
		// The latest toast shown, which may be gone already.
		if (ShadowToast.getTextOfLatestToast() != null) {
			out.append("-- toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
		}
		Dialog dialog = dialog();
		if (dialog != null) {
			out.append("-- dialog ").append(dialog.getClass().getName()).append('\n');
			out.append(texts(dialog.getWindow().getDecorView()));
		}
		// popup reads current, so it is only asked when there is an activity.
		View popup = current == null ? null : popup();
		if (popup != null) {
			out.append("-- popup\n").append(texts(popup));
		}
		return out.toString();
	}

	/** Draws the current activity's window, the top dialog and the showing popup window over it, to a PNG file. */
	public File screenshot(File file) throws Exception {
		View decor = current.getWindow().getDecorView();
		// At least 1 x 1, since a bitmap cannot be created with a zero side.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		decor.draw(canvas);
		Dialog dialog = dialog();
		if (dialog != null) {
			View top = dialog.getWindow().getDecorView();
			// The dialog is drawn centred over the activity.
			canvas.translate((decor.getWidth() - top.getWidth()) / 2f, (decor.getHeight() - top.getHeight()) / 2f);
			top.draw(canvas);
			// Resets the translation so the popup is placed by its own screen position.
			canvas.setMatrix(null);
		}
		View popup = popup();
		if (popup != null) {
			int[] at = new int[2];
			popup.getLocationOnScreen(at);
			canvas.translate(at[0], at[1]);
			popup.draw(canvas);
		}
		// Creates the folders the file needs.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}
}
