package de.ixdalia.androidapp;

import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a device would and lets a person drive it: `mvn -B test -Dtest=Launcher -Dlauncher.taps=id1,id2`.
 * Prints each screen's activity and visible texts and writes its picture to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
	private int screen;
	private int outside;

	@Test
	public void run() throws Exception {
		AppHost host = AppHost.start();
		host.pass(5000);
		show(host, "start");
		for (String tap : System.getProperty("launcher.taps", "").split(",")) {
			if (!tap.trim().isEmpty()) {
				host.tap(tap.trim());
				host.pass(3000);
				show(host, tap.trim());
			}
		}
	}

	private void show(AppHost host, String step) throws Exception {
		System.out.println("\n#### " + step);
		System.out.print(host.describe());
		for (; outside < host.outside.size(); outside++) {
			Intent intent = host.outside.get(outside);
			System.out.println("-> intent for another app: " + intent.getAction() + " " + intent.getDataString());
		}
		File png = host.screenshot(new File("target/screens", String.format("%02d-%s.png", screen++, host.current.getClass().getSimpleName())));
		System.out.println("picture: " + png.getPath());
	}
}
