// Stands in for the org.tmatesoft.svn library: sends a file's new text to a delta consumer, window by window.
package org.tmatesoft.svn.core.io.diff;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

import org.tmatesoft.svn.core.io.ISVNDeltaConsumer;

public class SVNDeltaGenerator {

    private static final int WINDOW_SIZE = 100 * 1024;

    /**
     * Reads the target to its end and hands it on in windows (the source is not needed: the
     * windows carry the new text), then ends the delta. Returns the MD5 of the target as hex when
     * asked for, else null.
     */
    public String sendDelta(String path, InputStream source, long sourceOffset, InputStream target, ISVNDeltaConsumer consumer,
                            boolean computeChecksum) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[WINDOW_SIZE];
            boolean sent = false;
            while (true) {
                int length = target.readNBytes(buffer, 0, buffer.length);
                if (length <= 0 && sent) {
                    break;
                }
                digest.update(buffer, 0, Math.max(length, 0));
                consumer.textDeltaChunk(path, SVNDiffWindow.create(buffer, 0, Math.max(length, 0)));
                sent = true;
                if (length < buffer.length) {
                    break;
                }
            }
            consumer.textDeltaEnd(path);
            return computeChecksum ? SVNDeltaProcessor.hex(digest.digest()) : null;
        } catch (Exception e) {
            // A read failure escapes as the IOException itself, unchecked, where SVNKit reports it
            // as an SVNException.
            throw SVNDeltaProcessor.<RuntimeException>sneaky(e);
        }
    }

    static void close(InputStream in) {
        try {
            if (in != null) {
                in.close();
            }
        } catch (IOException e) {
            // nothing more to read
        }
    }
}
