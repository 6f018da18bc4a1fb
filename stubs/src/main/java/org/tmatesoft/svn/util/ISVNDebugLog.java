// Stands in for the org.tmatesoft.svn library: the debug log that the library writes to.
package org.tmatesoft.svn.util;

import java.io.OutputStream;
import java.util.logging.Level;

public interface ISVNDebugLog {

    void log(SVNLogType logType, String message, Level logLevel);

    void log(SVNLogType logType, Throwable th, Level logLevel);

    void log(SVNLogType logType, String message, byte[] data);

    /** A stream that logs the bytes read from the network, or null for none. */
    OutputStream createInputLogStream();

    /** A stream that logs the bytes sent to the network, or null for none. */
    OutputStream createOutputLogStream();
}
