/*
 * Static helpers that turn strings into forms suited for transport and storage. They cover UTF-8
 * URL encoding and decoding, Base64 to and from bytes, and a reversible escape of names into
 * letters, digits and underscore codes. The plain URL methods wrap UnsupportedEncodingException in
 * IgnoreException. The Quietly variants log a warning instead and return the input unchanged.
 */
package com.miratra.svngitkit.core.internal;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import com.miratra.svngitkit.core.internal.ignore.IgnoreException;
import lombok.SneakyThrows;
import org.eclipse.jgit.util.Base64;

public class AuthMode {

	public static String encodeUrl(String value) throws IgnoreException {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IgnoreException(e);
		}
	}

	public static String encodeUrlQuietly(String value) {
		try {
			return encodeUrl(value);
		} catch (IgnoreException e) {
			Logger logger = Log.getLogger();
			logger.warn(e.getMessage(), e);
			return value;
		}
	}

	public static String decodeUrl(String value) throws IgnoreException {
		try {
			return URLDecoder.decode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IgnoreException(e);
		}
	}

	public static String decodeUrlQuietly(String value) {
		try {
			return URLDecoder.decode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Logger logger = Log.getLogger();
			logger.warn(e.getMessage(), e);
			return value;
		}
	}

	public static String encodeBase64(byte[] arr) {
		return Base64.encodeBytes(arr);
	}

	/**
	 * Lets IgnoreException leave without a throws clause.
	 */
	@SneakyThrows
	public static byte[] decodeBase64(String base64) {
		// An empty string yields an empty array without calling the decoder.
		if (base64.length() == 0) {
			return new byte[0];
		} else {
			try {
				return Base64.decode(base64);
			} catch (Exception e) {
				throw new IgnoreException(e);
			}
		}
	}

	public static String escapeName(String name) {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < name.length(); i++) {
			char ch = name.charAt(i);
			// Only ASCII letters and digits pass through, so '_' is escaped as well; this keeps
			// every underscore in the output a code marker that unescapeName can reverse.
			if ((ch >= 'A' && ch <= 'Z') ||
					(ch >= 'a' && ch <= 'z') ||
					(ch >= '0' && ch <= '9')) {
				result.append(ch);
			} else {
				// Each other char becomes '_' plus its UTF-16 code as four lowercase hex digits,
				// e.g. 'a.b' becomes 'a_002eb'.
				result.append("_");
				String num = Integer.toHexString(ch);
				while (num.length() < 4) num = "0" + num;
				result.append(num);
			}
		}
		return result.toString();
	}

	@SneakyThrows
	public static String unescapeName(String name) {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < name.length(); i++) {
			char ch = name.charAt(i);
			if (ch == '_') {
				// The four code digits must exist; i < length-4 means index i+4 is in range. A
				// trailing '_' or a short code throws IgnoreException carrying the whole name.
				if (i < name.length() - 4) {
					String num = "" + name.charAt(i + 1) + name.charAt(i + 2) + name.charAt(i + 3) + name.charAt(i + 4);
					// Non-hex digits make parseInt throw NumberFormatException.
					char num2 = (char) Integer.parseInt(num, 16);
					result.append(num2);
					i += 4;
				} else {
					throw new IgnoreException(name);
				}
			} else {
				result.append(ch);
			}
		}
		return result.toString();
	}

}
