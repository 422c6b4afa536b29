/*
 * Static MD5 helper; its one method turns a string into the hex form of its digest and keeps no
 * state between calls.
 */
package cn.dorrario.hangSms.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {
	/**
	 * The MD5 digest of the UTF-8 bytes of source, as 32 lower-case hex digits.
	 */
	public static String md5(String source) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(
					source.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// b & 0xff widens the signed byte to 0–255, so a byte of -1 prints as "ff" rather
				// than "ffffffff".
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so this is not expected to run; wrapping it
			// unchecked spares callers a try.
			throw new IllegalStateException(e);
		}
	}
}
