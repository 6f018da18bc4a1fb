/*
 * Static string helpers: UTF-8 URL form encoding and decoding, Base64 through JGit, and a
 * reversible escape that turns every character other than ASCII letters and digits into '_'
 * followed by four hex digits. The plain variants wrap UnsupportedEncodingException in
 * IgnoreException. The "Quietly" variants log it and return the input unchanged.
 */
package com.miratra.svngitkit.core.internal;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import lombok.SneakyThrows;

import org.eclipse.jgit.util.Base64;
import org.jetbrains.annotations.NotNull;

import com.miratra.svngitkit.core.internal.ignore.IgnoreException;

public class StringCodec {
  @NotNull
  public static String urlEncode(@NotNull String s) throws IgnoreException {
    try {
      return URLEncoder.encode(s, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new IgnoreException(e);
    }
  }

  @NotNull
  public static String urlEncodeQuietly(@NotNull String s) {
    try {
      return urlEncode(s);
    } catch (IgnoreException e) {
      Log.getLogger().logLine(e.getMessage(), e);
      return s;
    }
  }

  @NotNull
  public static String urlDecode(@NotNull String s) throws IgnoreException {
    try {
      return URLDecoder.decode(s, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new IgnoreException(e);
    }
  }

  @NotNull
  public static String urlDecodeQuietly(@NotNull String s) {
    try {
      return URLDecoder.decode(s, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      Log.getLogger().logLine(e.getMessage(), e);
      return s;
    }
  }

  @NotNull
  public static String base64Encode(@NotNull byte[] bytes) {
    return Base64.encodeBytes(bytes);
  }

  @NotNull
  @SneakyThrows
  public static byte[] base64Decode(@NotNull String encoded) {
    // Empty input returns an empty array without calling the decoder.
    if (encoded.length() == 0) {
      return new byte[0];
    }

    try {
      return Base64.decode(encoded);
    } catch (Exception e) {
      // Any decoder failure is wrapped, and SneakyThrows lets the checked IgnoreException escape
      // without a throws clause.
      throw new IgnoreException(e);
    }
  }

  @NotNull
  public static String escape(@NotNull String s) {
    final StringBuilder res = new StringBuilder();
    for (int i = 0; i < s.length(); ++i) {
      final char c = s.charAt(i);
      // For example, "a/b" becomes "a_002fb". '_' itself is escaped to "_005f", so every '_' in
      // the output starts an escape and unescape can read it back.
      if (!(c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9')) {
        res.append("_");

        String cc = Integer.toHexString(c);
        // Java chars are 16 bits, so the hex text never exceeds four digits, and padding brings it
        // to exactly four.
        while (cc.length() < 4) {
          cc = "0" + cc;
        }

        res.append(cc);
      } else {
        res.append(c);
      }
    }
    return res.toString();
  }

  @NotNull
  @SneakyThrows
  public static String unescape(@NotNull String s) {
    final StringBuilder res = new StringBuilder();
    for (int i = 0; i < s.length(); ++i) {
      final char c = s.charAt(i);
      if (c != '_') {
        res.append(c);
      } else {
        // An escape needs four characters after the '_', which requires i <= length-5. For
        // example, "_002" has length 4, and i=0 is at least 0, so it is rejected.
        if (i >= s.length() - 4) {
          throw new IgnoreException(s);
        }

        final String cc = "" + s.charAt(i + 1) + s.charAt(i + 2) + s.charAt(i + 3) + s.charAt(i + 4);
        // Characters that are not hex make parseInt throw NumberFormatException, which is not
        // wrapped.
        final char c2 = (char) Integer.parseInt(cc, 16);
        res.append(c2);
        // This skips the four digits, and the loop's ++i then moves past the last one.
        i += 4;
      }
    }
    return res.toString();
  }
}
