package org.tmatesoft.translator.logging;

import com.miratra.svngitkit.core.internal.Logger;
import com.trilead.ssh2.DebugLogger;

import java.io.UnsupportedEncodingException;
import java.util.logging.Level;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.util.ISVNDebugLog;
import org.tmatesoft.svn.util.SVNDebugLogAdapter;
import org.tmatesoft.svn.util.SVNLogType;

/**
 * Stateless singleton that forwards every call at INFO: the SVN debug log to the calling thread's
 * Log2, the core library's messages (and the SSH library's) to the log the process opened (see
 * toProcessLog).
 */
public class SvnLogAdapter extends SVNDebugLogAdapter implements Logger, DebugLogger, ISVNDebugLog {
    private static final SvnLogAdapter INSTANCE = new SvnLogAdapter();

    @NotNull
    public static SvnLogAdapter getInstance() {
        return INSTANCE;
    }

    @Override
    public void debug(@Nullable String message) {
        toProcessLog(message, null, false);
    }

    @Override
    public void warn(@Nullable String message) {
        toProcessLog(message, null, false);
    }

    @Override
    public void info(@Nullable String message) {
        toProcessLog(message, null, false);
    }

    @Override
    public void logError(@Nullable String message, @Nullable Throwable thr) {
        toProcessLog(message, thr, false);
    }

    /**
     * Compares for equality, so only FINER or FINEST enables traces. ALL does not.
     */
    @Override
    public void trace(String msg) {
        toProcessLog(msg, null, true);
    }

    /**
     * The one place that decides where the core library's messages go (every facade sets this
     * adapter as the core logger): into the log file the process opened, through Log2 (the
     * daemons) or Logger2 (the command line and the hooks). Until either has its file, a message
     * waits in both caches, and the one that opens its file replays it there.
     */
    private static void toProcessLog(@Nullable String message, @Nullable Throwable thr, boolean trace) {
        final Log2 log2 = Log2.getInstance();
        final Logger2 logger2 = Logger2.getInstance();
        final boolean log2File = log2.getLogFile() != null;
        if ((log2File || logger2.getLogFile() == null) && (!trace || log2.getLevel() == Level.FINEST || log2.getLevel() == Level.FINER)) {
            log2.logThrowableMessage(thr, message);
        }
        if (!log2File && (!trace || logger2.getLevel() == Level.FINEST || logger2.getLevel() == Level.FINER)) {
            logger2.logExceptionWithMessage(thr, message);
        }
    }

    /**
     * At FINER or FINEST everything is logged. Otherwise FINE, FINER and FINEST entries are
     * dropped, and other levels are logged.
     */
    public void log(SVNLogType logType, Throwable th, Level logLevel) {
        Log2 log = Log2.getInstance();
        if (log.getLevel() == Level.FINEST || log.getLevel() == Level.FINER) {
            log.logThrowable(th);
        } else if (logLevel == Level.FINE || logLevel == Level.FINER || logLevel == Level.FINEST) {
        } else {
            //errors
            log.logThrowable(th);
        }
    }

    public void log(SVNLogType logType, String message, Level logLevel) {
        Log2 log = Log2.getInstance();
        if (log.getLevel() == Level.FINEST || log.getLevel() == Level.FINER) {
            Log2.getInstance().info(message);
        } else if (logLevel == Level.FINE || logLevel == Level.FINER || logLevel == Level.FINEST) {
        } else {
            log.info(message);
        }
    }

    /**
     * Raw data is logged only at FINEST and is decoded as UTF-8, falling back to the platform
     * charset.
     */
    public void log(SVNLogType logType, String message, byte[] data) {
        final Log2 log = Log2.getInstance();
        if (log.getLevel() == Level.FINEST) {
            try {
                log.info(message + "\n" + new String(data, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                log.info(message + "\n" + new String(data));
            }
        }
    }

    /**
     * Only levels of 10 or lower are forwarded, as "message : msg".
     */
    public void log(int level, String message, String msg) {
        if (level <= 10) {
            debug(message + " : " + msg);
        }
    }
}
