// Stands in for the org.tmatesoft.svn library: base debug log whose data streams hand the bytes to log().
package org.tmatesoft.svn.util;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

public abstract class SVNDebugLogAdapter implements ISVNDebugLog {

    public OutputStream createInputLogStream() {
        return new DataLogStream("READ");
    }

    public OutputStream createOutputLogStream() {
        return new DataLogStream("SENT");
    }

    /** Collects bytes and logs them as one entry on flush and close. */
    private final class DataLogStream extends ByteArrayOutputStream {
        private final String label;

        DataLogStream(String label) {
            this.label = label;
        }

        @Override
        public synchronized void flush() {
            if (size() > 0) {
                log(SVNLogType.NETWORK, label, toByteArray());
                reset();
            }
        }

        @Override
        public void close() {
            flush();
        }
    }
}
