// Stands in for the org.tmatesoft.svn library: Base64 text of bytes (java.util.Base64 does the work).
package org.tmatesoft.svn.core.internal.util;

import java.util.Base64;

public final class SVNBase64 {

    private SVNBase64() {
    }

    /** The bytes as Base64 (RFC 4648 alphabet, padded, no line breaks). */
    public static String byteArrayToBase64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }
}
