// Stands in for the org.tmatesoft.svn library: URI escaping of paths as Subversion does it, and character tests.
package org.tmatesoft.svn.core.internal.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public final class SVNEncodingUtil {

    private SVNEncodingUtil() {
    }

    /**
     * Whether the ASCII character may stand unescaped in a URL path: letters, digits and
     * !$&'()*+,-./:=@_~ (the characters Subversion leaves as they are).
     */
    static boolean isUriSafe(int c) {
        if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9') {
            return true;
        }
        return c < 128 && "!$&'()*+,-./:=@_~".indexOf(c) >= 0;
    }

    /** The path with every byte (UTF-8) that may not stand in a URL path written as %XX. */
    public static String uriEncode(String src) {
        if (src == null) {
            return null;
        }
        StringBuilder sb = null;
        byte[] bytes = src.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xff;
            if (isUriSafe(b)) {
                if (sb != null) {
                    sb.append((char) b);
                }
                continue;
            }
            if (sb == null) {
                sb = new StringBuilder(bytes.length + 16);
                sb.append(new String(bytes, 0, i, StandardCharsets.UTF_8));
            }
            sb.append('%').append(Character.toUpperCase(Character.forDigit(b >> 4, 16)))
                    .append(Character.toUpperCase(Character.forDigit(b & 0xf, 16)));
        }
        return sb == null ? src : sb.toString();
    }

    /** Replaces each %XX by its byte and reads the bytes as UTF-8; '+' stays '+', a bad escape stays as it is. */
    public static String uriDecode(String src) {
        if (src == null || src.indexOf('%') < 0) {
            return src;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(src.length());
        byte[] in = src.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < in.length; i++) {
            if (in[i] == '%' && i + 2 < in.length) {
                int hi = Character.digit(in[i + 1], 16);
                int lo = Character.digit(in[i + 2], 16);
                if (hi >= 0 && lo >= 0) {
                    bytes.write((hi << 4) | lo);
                    i += 2;
                    continue;
                }
            }
            bytes.write(in[i]);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Whether the character is an ASCII control character (0-31 or 127). */
    public static boolean isASCIIControlChar(char ch) {
        return ch < 0x20 || ch == 0x7f;
    }
}
