/*
 * Stand-in for com.radaee.pdf.Global of the closed, native Radaee PDF SDK (no registry serves it).
 * Plain Java: nothing is loaded or licensed; Init only sets the temporary folder, and the ink
 * defaults are static fields so that they can be read before Init.
 */
package com.radaee.pdf;

import android.content.Context;

import java.io.File;

public class Global {
	/** default width of freehand (ink) strokes */
	public static float inkWidth = 4;
	/** default ARGB colour of freehand (ink) strokes */
	public static int inkColor = 0xFFFF0000;
	/** writable folder for temporary files, set by Init */
	public static String tmp_path = null;

	public static boolean Init(Context context) {
		File tmp = new File(context.getCacheDir(), "pdf_tmp");
		tmp.mkdirs();
		tmp_path = tmp.getAbsolutePath();
		return true;
	}

	public static void RemoveTmp() {
		if (tmp_path == null) return;
		File[] files = new File(tmp_path).listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			files[i].delete();
		}
	}
}
