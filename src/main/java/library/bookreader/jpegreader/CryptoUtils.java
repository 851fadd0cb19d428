/*
 * Encrypts and decrypts byte arrays, files and streams with AES in CBC mode and PKCS5 padding,
 * keyed by the ASCII bytes of a string. Every public method builds a fresh Cipher through
 * createCipher, so no cipher state is shared between calls. The string helpers convert to and from
 * US-ASCII around the byte methods.
 */
package library.bookreader.jpegreader;

import android.annotation.SuppressLint;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC helpers for encrypting and decrypting with an ASCII string key.
 */
@SuppressLint("NewApi")
public class CryptoUtils {
	@SuppressLint("NewApi")
	private static Cipher createCipher(boolean decrypt, String key) throws InvalidKeyException,
			InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchPaddingException {
		// Each character becomes one byte, so AES accepts the key only if the string is 16, 24 or
		// 32 characters long; any other length fails in init with an InvalidKeyException.
		byte[] raw = key.getBytes(Charset.forName("US-ASCII"));
		SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// Encrypt and decrypt both use this same constant IV, which is why the ciphertext carries
		// no IV of its own.
		cipher.init(decrypt ? Cipher.DECRYPT_MODE : Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(
				"0123456789abcdef".getBytes()));
		return cipher;
	}

	public static byte[] decrypt(String key, byte[] encrypted) throws GeneralSecurityException {
		Cipher cipher = createCipher(true, key);
		return cipher.doFinal(encrypted);
	}

	public static byte[] decrypt(String key, File file) throws FileNotFoundException, GeneralSecurityException,
			IOException {
		FileInputStream in = new FileInputStream(file);
		try {
			// The finally block closes the file even when decryption throws, for example on bad
			// padding.
			return decrypt(key, in);
		} finally {
			in.close();
		}
	}

	public static byte[] decrypt(String key, InputStream inputStream) throws GeneralSecurityException, IOException {

		Cipher cipher = createCipher(true, key);

		int read;
		byte[] buffer = new byte[1024];
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		// The stream is read in 1 KB chunks, and update returns only whole decrypted blocks, so it
		// may hold back the last block for doFinal.
		while ((read = inputStream.read(buffer)) != -1) {
			bos.write(cipher.update(buffer, 0, read));
		}
		// doFinal emits the held-back block and strips the padding; a wrong key or truncated input
		// typically throws here.
		bos.write(cipher.doFinal());
		return bos.toByteArray();
	}
	
	public static String decryptString(String key, byte[] encrypted) throws GeneralSecurityException{
		return new String(decrypt(key,encrypted),Charset.forName("US-ASCII"));
	}

	public static byte[] encrypt(String key, byte[] clear) throws GeneralSecurityException {
		Cipher cipher = createCipher(false, key);
		return cipher.doFinal(clear);
	}
	
	public static byte[] encryptString(String key, String value) throws GeneralSecurityException{
		return encrypt(key,value.getBytes(Charset.forName("US-ASCII")));
	}
}
