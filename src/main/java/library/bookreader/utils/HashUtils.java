package library.bookreader.utils;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class HashUtils {

	private HashUtils() {

	}

	/**
	 * Returns the MD5 hash of the UTF-8 bytes of s as 32 lowercase hex digits.
	 */
	public static String convertStringtoMD5(String s) {
		MessageDigest md;
		try {
			// Every Java platform must provide MD5, so this catch is not expected to run.
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
		byte[] digest = md.digest(s.getBytes(Charset.forName("UTF-8")));
		StringBuilder sb = new StringBuilder(32);
		for (byte b : digest) {
			// Zero padding keeps every byte two digits wide, e.g. 10 as "0a", giving 32 digits in
			// all.
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
