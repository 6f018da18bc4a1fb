// Stands in for the org.tmatesoft.svn library: holds the debug log in use (java.util.logging until one is set).
package org.tmatesoft.svn.util;

import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class SVNDebugLog {

    private static volatile ISVNDebugLog defaultLog;

    private SVNDebugLog() {
    }

    public static void setDefaultLog(ISVNDebugLog log) {
        defaultLog = log;
    }

    public static ISVNDebugLog getDefaultLog() {
        ISVNDebugLog log = defaultLog;
        if (log == null) {
            log = new JavaLoggingLog();
            defaultLog = log;
        }
        return log;
    }

    /**
     * All log types share one logger here, while SVNKit's default log picks a logger per type.
     */
    private static final class JavaLoggingLog extends SVNDebugLogAdapter {
        private final Logger logger = Logger.getLogger("org.tmatesoft.svn");

        public void log(SVNLogType logType, String message, Level logLevel) {
            logger.log(logLevel, message);
        }

        public void log(SVNLogType logType, Throwable th, Level logLevel) {
            logger.log(logLevel, th == null ? null : th.getMessage(), th);
        }

        public void log(SVNLogType logType, String message, byte[] data) {
            if (logger.isLoggable(Level.FINEST)) {
                logger.log(Level.FINEST, message + "\n" + new String(data, StandardCharsets.UTF_8));
            }
        }
    }
}
