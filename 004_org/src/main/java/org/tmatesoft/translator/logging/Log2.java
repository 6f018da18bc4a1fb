/*
 * Routes the program's log messages through one java.util.logging logger per Log2 instance, and
 * each thread (with any thread it later starts) shares the instance held in an inheritable
 * thread-local. A new instance buffers every record in an in-memory cache handler.
 * initConsoleLogger and initFileLogger later attach console and file handlers and replay the
 * cached records into them; the file setup also switches the cache off and may drop it. Every
 * logging helper ends in logAtLevel, which checks the logger's level before formatting.
 * createArchive packs the file log, or failing that the cache, into a zip, and shutdown or
 * closeAll release the handlers.
 */
package org.tmatesoft.translator.logging;

import com.trilead.ssh2.log.Logger;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.Level;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.svn.util.SVNDebugLog;
import org.tmatesoft.translator.util.Version;

public class Log2 {
    private static final byte[] EMPTY_BYTES = new byte[0];
    private static final String TIMESTAMP_FORMAT = "yyyyMMdd-HHmmss";
    private static final String DEFAULT_NAME = "subgit";

    /**
     * Holds the calling thread's instance; a thread started later inherits the reference its
     * parent held at that moment, so both write into the same object.
     */
    private static final InheritableThreadLocal<Log2> CURRENT = new InheritableThreadLocal<Log2>();

    static {
        // Runs once at class load and installs the shared adapter as the logger of the core, SVN
        // and SSH libraries, so their messages reach these logs from the start.
        com.miratra.svngitkit.core.internal.Log.setLogger(SvnLogAdapter.getInstance());
        SVNDebugLog.setDefaultLog(SvnLogAdapter.getInstance());
        Logger.logger = SvnLogAdapter.getInstance();
        Logger.enabled = true;
    }

    /**
     * Forgets the thread's instance without closing its handlers; the next getInstance call then
     * builds a fresh instance with a new, empty cache.
     */
    public static synchronized void resetCurrent() {
        CURRENT.set(null);
    }

    public static synchronized void initConsoleLogger(@Nullable String logName, @Nullable Level level) {
        // A null level becomes OFF, which makes logAtLevel drop INFO messages too, including the
        // two logged at the end of this method.
        if (level == null) level = Level.OFF;
        if (logName == null) logName = DEFAULT_NAME;
        final Log2 log = getInstance();
        log.setLevel(level);
        final LogFormatter formatter = new LogFormatter(logName);
        final ConsoleLogHandler consoleHandler = new ConsoleLogHandler(level, formatter);
        log.setConsoleHandler(consoleHandler);
        // Replays what the cache has collected into the console; the cache keeps its level and
        // goes on collecting, so a later file setup still receives these records.
        final MemoryLogHandler cacheHandler = log.getCacheHandler();
        if (cacheHandler != null) {
            cacheHandler.replayTo(consoleHandler);
        }
        log.logFormatted("Initialized console logger, level: %s", level);
        log.info(Version.getInstance().describe());
    }

    public static synchronized void initFileLogger(@NotNull String logName, @Nullable File logsDirectory, @Nullable Level level, boolean rebuildLogs, boolean clearedLog) {
        if (level == null) level = Level.OFF;
        if (logName == null) logName = DEFAULT_NAME;
        final Log2 log = getInstance();
        log.setLevel(level);
        final LogFormatter formatter = new LogFormatter(logName);
        // setFileHandler closes any file handler installed before this one.
        final LogFileHandler fileHandler = new LogFileHandler(logName, logsDirectory, level, formatter, clearedLog);
        log.setFileHandler(fileHandler);
        final MemoryLogHandler cacheHandler = log.getCacheHandler();
        if (cacheHandler != null) {
            cacheHandler.replayTo(fileHandler);
            // After the replay the cache is set to OFF so it stops taking records that the file
            // now holds; with rebuildLogs it is also emptied and detached from the logger.
            cacheHandler.setLevel(Level.OFF);
            if (rebuildLogs) {
                cacheHandler.close();
                log.removeCacheHandler();
            }
        }
        log.logFormatted("Initialized file logger, level: %s, logs directory is: '%s'.", level, logsDirectory);
        log.info(Version.getInstance().describe());
    }

    public static synchronized void clearFileLog() {
        final Log2 log = getInstance();
        log.closeFileLog();
    }

    public static synchronized void shutdown() {
        // Reads CURRENT directly so that shutting down a thread with no instance does not create
        // one just to close it.
        final Log2 log = CURRENT.get();
        if (log != null) {
            log.closeAll();
            // Only this thread's binding is dropped; threads that inherited the reference still
            // hold the closed instance.
            CURRENT.remove();
        }
    }

    @NotNull
    public static synchronized Log2 getInstance() {
        // Lazily creates the thread's instance with the default name and an active memory cache.
        Log2 log = CURRENT.get();
        if (log == null) {
            log = new Log2(null);
            CURRENT.set(log);
        }
        return log;
    }

    public static synchronized void setInstance(@NotNull Log2 log2) {
        CURRENT.set(log2);
    }

    private java.util.logging.Logger logger;
    private final Map<String, Handler> handlers;

    protected Log2(@Nullable String logName) {
        if (logName == null) logName = DEFAULT_NAME;
        handlers = new HashMap<String, Handler>();
        initMemoryLogger(logName);
    }

    protected void initMemoryLogger(String logName) {
        // The random UUID gives each instance its own JUL logger instead of the one getLogger
        // shares for an equal name; with parent handlers off, records reach only the handlers
        // attached here.
        logger = java.util.logging.Logger.getLogger(logName + ":" + UUID.randomUUID());
        logger.setUseParentHandlers(false);
        // ALL lets the cache catch everything until a setup method narrows the level.
        logger.setLevel(Level.ALL);

        final LogFormatter formatter = new LogFormatter(logName);
        setCacheHandler(new MemoryLogHandler(Level.ALL, formatter));
        info("Initialized memory cache logger.");
        info(Version.getInstance().describe());
    }

    private java.util.logging.Logger julLogger() {
        return logger;
    }

    @NotNull
    public Level getLevel() {
        final java.util.logging.Logger current = julLogger();
        // Falls back along the parent chain when this logger has no level of its own and reports
        // OFF if none has one; because the constructor sets ALL, the logger's own level is
        // normally what is returned.
        if (current == null) return Level.OFF;
        java.util.logging.Logger logger = current;
        Level level = logger.getLevel();
        while (level == null) {
            final java.util.logging.Logger parent = logger.getParent();
            if (parent == null) return Level.OFF;
            logger = parent;
            level = logger.getLevel();
        }
        return level;
    }

    public void setLevel(@NotNull Level level) {
        final java.util.logging.Logger current = julLogger();
        if (current != null) {
            current.setLevel(level);
        }
    }

    @Nullable
    private MemoryLogHandler getCacheHandler() {
        return (MemoryLogHandler) handlers.get(MemoryLogHandler.CACHE_NAME);
    }

    private void setCacheHandler(@Nullable MemoryLogHandler cacheHandler) {
        replaceHandler(MemoryLogHandler.CACHE_NAME, cacheHandler);
    }

    private void removeCacheHandler() {
        setCacheHandler(null);
    }

    private void setConsoleHandler(@Nullable ConsoleLogHandler consoleHandler) {
        replaceHandler("console", consoleHandler);
    }

    @Nullable
    private LogFileHandler getFileHandler() {
        return (LogFileHandler) handlers.get("file");
    }

    private void setFileHandler(@Nullable LogFileHandler fileHandler) {
        final LogFileHandler currentFileHandler = getFileHandler();
        if (currentFileHandler != null) {
            currentFileHandler.close();
        }
        replaceHandler("file", fileHandler);
    }

    /**
     * Keeps the id map and the JUL handler list in step: the previous handler under the id is
     * detached (JUL ignores null), the new one is attached, and a null handler removes the id so
     * lookups return null. The old handler is not closed here; only setFileHandler does that.
     */
    private Handler replaceHandler(@NotNull String id, @Nullable Handler handler) {
        final Handler oldHandler = handlers.put(id, handler);
        julLogger().removeHandler(oldHandler);
        if (handler != null) {
            julLogger().addHandler(handler);
        } else {
            handlers.remove(id);
        }
        return handler;
    }

    @Nullable
    public File getLogFile() {
        // Reads the file handler of the calling thread's instance, not of this one; the two differ
        // when this instance is not the thread's current one.
        final Log2 log = getInstance();
        final LogFileHandler handler = log.getFileHandler();
        if (handler == null) return null;
        return handler.getLogFile();
    }

    public void logThrowable(@NotNull Throwable thr) {
        logThrowableMessage(thr, thr.getMessage());
    }

    public void logThrowableMessage(@NotNull Throwable thr, @Nullable String message) {
        // A null message passes a null format (with an unused empty argument), which logAtLevel
        // turns into empty text; otherwise the message is the single argument of "%s", so percent
        // signs in it are printed, never parsed.
        if (message == null) {
            logWithCause(thr, null, EMPTY_BYTES);
        } else {
            logWithCause(thr, "%s", message);
        }
    }

    public void info(@Nullable String message) {
        logFormatted("%s", message);
    }

    public void logFormatted(@Nullable String format, Object... args) {
        logWithCause(null, format, args);
    }

    public void logWithCause(@Nullable Throwable thr, @Nullable String format, Object... args) {
        logAtLevel(Level.INFO, thr, format, args);
    }

    protected void logAtLevel(@NotNull Level level, @Nullable Throwable thr, @Nullable String format, Object... args) {
        // The level is checked first, so disabled messages cost no formatting.
        if (julLogger().isLoggable(level)) {
            String message;
            if (format == null) {
                message = "";
            } else {
                try {
                    message = String.format(format, args);
                } catch (Throwable e) {
                    // A bad format, e.g. "%d" with argument "x", is logged as a cause with empty
                    // text (a null format cannot fail again, so the recursion ends) and then
                    // printed raw as "%d [x]".
                    logAtLevel(Level.INFO, e, null);
                    message = format + " " + Arrays.toString(args);
                }
            }
            julLogger().log(level, message, thr);
        }
    }

    public void logSystemProperties() {
        // The first pass finds the longest key so the second can pad every key to that width; with
        // keys "a" and "java.home" (9 chars), "a" gets 8 spaces before " : ".
        int max = 0;
        for (Object key : System.getProperties().keySet()) {
            max = Math.max(max, String.valueOf(key).length());
        }
        final StringBuilder log = new StringBuilder();
        log.append("System properties:\n");
        for (Map.Entry entry : System.getProperties().entrySet()) {
            final String key = String.valueOf(entry.getKey());
            final Object value = entry.getValue();
            log.append(key);
            for (int i = 0; i < max - key.length(); i++) {
                log.append(' ');
            }
            log.append(" : ").append(value).append('\n');
        }
        info(log.toString());
    }

    public void logFile(File file) {
        logNamedFile(null, file);
    }

    public void logNamedFile(String name, File file) {
        // The label is made to end with a colon, e.g. "config" becomes "config:", and null becomes
        // empty.
        if (name == null) {
            name = "";
        } else if (!name.endsWith(":")) {
            name = name + ":";
        }
        try {
            // Reports through the thread's current instance rather than this one; any failure
            // while reading is logged with its cause instead of being thrown.
            if (!file.exists()) {
                getInstance().logFormatted("%s file '%s' does not exist", name, file);
            } else {
                final String text = SVNFileUtil.readFile(file);
                getInstance().info(name + "\n" + text);
            }
        } catch (Throwable e) {
            getInstance().logWithCause(e, "%s failed to load file '%s'", name, file);
        }
    }

    private File buildArchiveName(@NotNull File directory, @Nullable String name) {
        // Builds "<version name>-<name>-<timestamp>.zip" inside directory, using "bug" as the
        // default name and the local clock, to the second, for the timestamp.
        final SimpleDateFormat format = new SimpleDateFormat(TIMESTAMP_FORMAT);
        final String date = format.format(new Date());
        if (name == null) name = "bug";
        final String archiveName = String.format("%s-%s-%s.zip", Version.getInstance().getName(), name, date);
        return new File(directory, archiveName);
    }

    @Nullable
    public File createArchive(@NotNull File directory, @Nullable String name) {
        final File archive = buildArchiveName(directory, name);
        final File parent = archive.getParentFile();
        // Creates missing parent directories and returns null only when they still do not exist
        // afterwards.
        if (parent != null) {
            parent.mkdirs();
            if (!parent.exists()) return null;
        }
        // The file handler's zip is preferred, and the cache is used only when no file log is
        // installed; when neither handler exists nothing is written, but the path is still
        // returned.
        final LogFileHandler fileHandler = getFileHandler();
        if (fileHandler != null) {
            fileHandler.writeZip(archive);
        } else {
            final MemoryLogHandler cacheHandler = getCacheHandler();
            if (cacheHandler != null) {
                cacheHandler.writeArchive(archive);
            }
        }
        return archive;
    }

    public void flushFileLog() {
        final LogFileHandler handler = getFileHandler();
        if (handler != null) handler.flush();
    }

    /**
     * Closes the handler, then detaches it and drops its id, so a later getLogFile returns null.
     */
    private void closeFileLog() {
        final LogFileHandler handler = getFileHandler();
        if (handler != null) handler.close();
        setFileHandler(null);
    }

    private void closeCacheLog() {
        final MemoryLogHandler handler = getCacheHandler();
        // Only empties the buffered records; the cache handler stays attached to the logger.
        if (handler != null) handler.close();
    }

    public void closeAll() {
        closeFileLog();
        closeCacheLog();
    }

    /**
     * get, getLogger and logger all return the calling thread's instance and create it on first
     * use.
     */
    @NotNull
    public static Log2 get() {
        return getInstance();
    }

    @NotNull
    public static Log2 getLogger() {
        return getInstance();
    }

    @NotNull
    public static Log2 logger() {
        return getInstance();
    }

    public static void setupConsole(@Nullable String logName, @Nullable Level level) {
        initConsoleLogger(logName, level);
    }

    public static void setupFile(@NotNull String logName, @Nullable File logsDirectory, @Nullable Level level, boolean rebuildLogs, boolean clearedLog) {
        initFileLogger(logName, logsDirectory, level, rebuildLogs, clearedLog);
    }

    /**
     * Sets up the console exactly as setupConsole does.
     */
    public static void configure(@Nullable String logName, @Nullable Level level) {
        initConsoleLogger(logName, level);
    }

    /**
     * Called with arguments, this overload treats the text as a format; info with a lone string
     * binds to info(String) instead and prints the text literally.
     */
    public void info(@Nullable String format, Object... args) {
        logAtLevel(Level.INFO, null, format, args);
    }

    public void log(@Nullable String format, Object... args) {
        logAtLevel(Level.INFO, null, format, args);
    }

    public void info(@NotNull Throwable thr) {
        // String.valueOf turns a null message into the text "null", whereas logThrowable logs
        // empty text in that case.
        logAtLevel(Level.INFO, thr, "%s", String.valueOf(thr.getMessage()));
    }

    public void log(@NotNull Throwable thr) {
        logAtLevel(Level.INFO, thr, "%s", String.valueOf(thr.getMessage()));
    }

    public void log(@Nullable Throwable thr, @Nullable String format, Object... args) {
        logAtLevel(Level.INFO, thr, format, args);
    }

    public void logf(@Nullable String format, Object... args) {
        logAtLevel(Level.INFO, null, format, args);
    }

    public void debug(@Nullable String format, Object... args) {
        // FINE is below INFO, so these messages pass only once the level has been set to FINE or
        // finer.
        logAtLevel(Level.FINE, null, format, args);
    }

    public void warn(@NotNull Throwable thr) {
        logAtLevel(Level.WARNING, thr, "%s", String.valueOf(thr.getMessage()));
    }

    public void warn(@Nullable String format, Object... args) {
        logAtLevel(Level.WARNING, null, format, args);
    }

    public void warn(@Nullable Throwable thr, @Nullable String format, Object... args) {
        logAtLevel(Level.WARNING, thr, format, args);
    }

    public void error(@NotNull Throwable thr) {
        logAtLevel(Level.SEVERE, thr, "%s", String.valueOf(thr.getMessage()));
    }

    public void error(@Nullable String format, Object... args) {
        logAtLevel(Level.SEVERE, null, format, args);
    }

    public void error(@Nullable Throwable thr, @Nullable String format, Object... args) {
        logAtLevel(Level.SEVERE, thr, format, args);
    }

    public void logError(@NotNull Throwable thr) {
        error(thr);
    }

    /**
     * Logs the program description and the system properties, once a daemon or hook has set up its
     * handlers.
     */
    public void logStartup() {
        info(Version.getInstance().describe());
        logSystemProperties();
    }

    public void dumpFile(@NotNull File file) {
        logFile(file);
    }

    public void flush() {
        flushFileLog();
    }

    /**
     * Releases the file and cache handlers but leaves this instance bound to the thread, unlike
     * shutdown.
     */
    public void close() {
        closeAll();
    }
}
