package library.bookreader.jpegreader;

import com.lanteria.eduapp.LanteriaApp;

import java.io.InputStream;
import java.io.OutputStream;

import library.bookreader.R;

/**
 * Decrypts encrypted book pages (*.ejp): AES as in CryptoUtils, under the
 * app's page key (appsetting_pagekey).
 */
public class MCrypt {
	private final String key;

	public MCrypt() {
		key = LanteriaApp.getContext().getString(R.string.appsetting_pagekey);
	}

	public void decrypt(InputStream in, OutputStream out) throws Exception {
		try {
			out.write(CryptoUtils.decrypt(key, in));
		} finally {
			in.close();
		}
	}
}
