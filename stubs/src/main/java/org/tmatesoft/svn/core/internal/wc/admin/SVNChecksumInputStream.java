// Stands in for the org.tmatesoft.svn library: an input stream that computes a digest (MD5 by default) of what is read.
package org.tmatesoft.svn.core.internal.wc.admin;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SVNChecksumInputStream extends FilterInputStream {

    private static final String MD5_ALGORITHM = "MD5";

    private final MessageDigest digest;
    private String hexDigest;

    /** Digest by the algorithm (a java.security.MessageDigest name; null for MD5); no digest when it is unknown. */
    public SVNChecksumInputStream(InputStream source, String algorithm) {
        super(source);
        MessageDigest d;
        try {
            d = MessageDigest.getInstance(algorithm == null ? MD5_ALGORITHM : algorithm);
        } catch (NoSuchAlgorithmException e) {
            d = null;
        }
        this.digest = d;
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        if (b >= 0 && digest != null) {
            digest.update((byte) b);
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        if (n > 0 && digest != null) {
            digest.update(b, off, n);
        }
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        byte[] buffer = new byte[8192];
        long skipped = 0;
        while (skipped < n) {
            int r = read(buffer, 0, (int) Math.min(buffer.length, n - skipped));
            if (r < 0) {
                break;
            }
            skipped += r;
        }
        return skipped;
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    /**
     * The digest (lower case hexadecimal) of all bytes read so far, and from then on the same; null
     * when the algorithm is not available.
     */
    public String getDigest() {
        if (digest == null) {
            return null;
        }
        if (hexDigest == null) {
            byte[] hash = digest.digest();
            StringBuilder sb = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            hexDigest = sb.toString();
        }
        return hexDigest;
    }
}
