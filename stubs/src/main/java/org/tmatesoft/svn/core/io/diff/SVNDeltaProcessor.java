// Stands in for the org.tmatesoft.svn library: applies the windows of a text delta, writing the new text to a stream.
package org.tmatesoft.svn.core.io.diff;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SVNDeltaProcessor {

    private static final OutputStream NO_DATA = OutputStream.nullOutputStream();

    private InputStream base;
    private OutputStream target;
    private MessageDigest digest;

    /** Starts a delta whose result goes to target; the base is closed at the end (the windows carry the whole new text). */
    public void applyTextDelta(InputStream base, OutputStream target, boolean computeChecksum) {
        this.base = base;
        this.target = target;
        try {
            this.digest = computeChecksum ? MessageDigest.getInstance("MD5") : null;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Writes the window's text to the target; the stream returned is not to be written to. */
    public OutputStream textDeltaChunk(SVNDiffWindow window) {
        byte[] data = window.getNewData();
        try {
            target.write(data);
        } catch (IOException e) {
            throw SVNDeltaProcessor.<RuntimeException>sneaky(e);
        }
        if (digest != null) {
            digest.update(data);
        }
        return NO_DATA;
    }

    /** Closes the streams; returns the MD5 of the new text as hex when it was asked for, else null. */
    public String textDeltaEnd() {
        SVNDeltaGenerator.close(base);
        base = null;
        try {
            if (target != null) {
                target.close();
            }
        } catch (IOException e) {
            // A failure to close escapes as the IOException itself, unchecked, where SVNKit
            // reports it as an SVNException.
            throw SVNDeltaProcessor.<RuntimeException>sneaky(e);
        } finally {
            target = null;
        }
        String result = digest == null ? null : hex(digest.digest());
        digest = null;
        return result;
    }

    static String hex(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        for (byte b : bytes) {
            result.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return result.toString();
    }

    @SuppressWarnings("unchecked")
    static <T extends Throwable> T sneaky(Throwable t) throws T {
        throw (T) t;
    }
}
