package de.ixdalia.androidapp;

import android.content.Intent;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a device would and lets a person drive it: `mvn -B test -Dtest=Launcher -Dlauncher.taps=step1,step2`.
 * A step is a target (a view id name of the app or of Android, or a visible text) to tap, `target@X,Y` to touch
 * that point of it in fractions of its size, `long:target` to hold the press, `id=text` to type into a field and
 * press the keyboard's action key, or `back`. Prints each screen's activity and visible texts, with its dialog and
 * popup window, and writes its picture to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
	/**
	 * The target part is greedy, so only the last '@' splits off the point. X and Y may be
	 * negative or larger than 1, which touches outside the view.
	 */
	private static final Pattern POINT = Pattern.compile("(.+)@(-?[\\d.]+),(-?[\\d.]+)");
	/**
	 * Numbers the pictures in the order they are taken, so their files sort by step.
	 */
	private int screen;
	/**
	 * Index of the first intent for another app that has not been printed yet.
	 */
	private int outside;

	@Test
	public void run() throws Exception {
		AppHost host = AppHost.start();
		host.pass(5000);
		show(host, "start");
		// the comma inside target@X,Y does not end the step
		for (String step : System.getProperty("launcher.taps", "").split("(?<!@-?[\\d.]{1,12}),")) {
			if (!step.trim().isEmpty()) {
				perform(host, step.trim());
				host.pass(3000);
				show(host, step.trim());
			}
		}
	}

	private void perform(AppHost host, String step) {
		long hold = step.startsWith("long:") ? 1000 : 100;
		// Strips "long:", which is 5 characters. A hold longer than 100 ms marks a long press.
		String target = hold > 100 ? step.substring(5) : step;
		Matcher point = POINT.matcher(target);
		int typed = step.indexOf('=');
		if (step.equals("back")) {
			host.back();
		} else if (typed > 0 && host.current.getResources().getIdentifier(step.substring(0, typed), "id", host.current.getPackageName()) != 0) {
			host.type(host.target(step.substring(0, typed)), step.substring(typed + 1));
		} else if (point.matches()) {
			host.touch(host.target(point.group(1)), Float.parseFloat(point.group(2)), Float.parseFloat(point.group(3)), hold);
		} else {
			// Without a point, the target is touched at its centre.
			host.touch(host.target(target), 0.5f, 0.5f, hold);
		}
	}

	private void show(AppHost host, String step) throws Exception {
		System.out.println("\n#### " + step);
		System.out.print(host.describe());
		// Prints only the intents recorded since the previous screen.
		for (; outside < host.outside.size(); outside++) {
			Intent intent = host.outside.get(outside);
			System.out.println("-> intent for another app: " + intent.getAction() + " " + intent.getDataString());
		}
		// For example, the fourth screen of the reader is written as "03-PDFReaderActivity.png".
		File png = host.screenshot(new File("target/screens", String.format("%02d-%s.png", screen++, host.current.getClass().getSimpleName())));
		System.out.println("picture: " + png.getPath());
	}
}
