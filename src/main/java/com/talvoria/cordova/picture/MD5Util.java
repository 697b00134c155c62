/*
 * Hashes a file's whole content with MD5, reading it in 8 KB chunks, and returns the 16-byte
 * digest as 32 lower-case hex characters.
 */
package com.talvoria.cordova.picture;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {
	/** The file's md5 as lower-case hex. */
	public static String calcMD5(File file) throws NoSuchAlgorithmException, IOException {
		MessageDigest digest = MessageDigest.getInstance("MD5");
		InputStream in = new FileInputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				digest.update(buffer, 0, read);
			}
		} finally {
			in.close();
		}
		StringBuilder hex = new StringBuilder();
		for (byte b : digest.digest()) {
			// %02x pads each byte to two digits and prints negative bytes as unsigned, so (byte)
			// -1 becomes ff and 10 becomes 0a.
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}
}
