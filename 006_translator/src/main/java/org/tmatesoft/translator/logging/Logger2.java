/*
 * Logging front end held per thread, wrapping a java.util.logging.Logger whose handlers are also
 * kept in a map under the keys cache, console and file. Each new instance starts with an in-memory
 * cache handler at level ALL. initConsole and initFile add a console or file handler, replay the
 * cached records into it, and set the instance's level; initFile also mutes the cache and may drop
 * it. Instances live in an inheritable thread-local, so threads created after getInstance start
 * with their parent's instance until setInstance, reset or shutdown changes their own slot. Every
 * log method ends in logAtLevel, which formats with String.format and passes the text to the Java
 * logger.
 */
package org.tmatesoft.translator.logging;

import com.miratra.svngitkit.core.internal.Log;
import com.trilead.ssh2.log.Logger;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.Level;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.svn.util.SVNDebugLog;
import org.tmatesoft.translator.util.Version;

/**
 * Logger implementation for translator. Allows to use different loggers simultaneously.
 * 
 * Logger is initially configured as "cache" which collects all messages in memory until other logger is configured.
 * After other logger is configured, messages from cache are also logged to that new logger.  
 * 
 * @see org.tmatesoft.translator.logging.MemoryLogHandler 
 * @see org.tmatesoft.translator.logging.ConsoleLogHandler 
 * 
 */
public class Logger2 {



  static {
    // Runs once at class load, so library debug output is routed to SvnLogAdapter before any
    // instance exists.
    Log.setLogger(SvnLogAdapter.getInstance());

    SVNDebugLog.setDefaultLog(SvnLogAdapter.getInstance());

    // Also hands the SSH logger the same adapter and switches it on.
    Logger.logger = SvnLogAdapter.getInstance();
    Logger.enabled = true;
  }

  /**
   * Passed as the only argument when there is no message; logAtLevel then logs an empty string and
   * never formats it.
   */
  private static final byte[] EMPTY = {};
  /**
   * Year, month, day, a dash, then hours, minutes and seconds, so archive names sort by creation
   * time.
   */
  private static final String TIMESTAMP_FORMAT = "yyyyMMdd-HHmmss";
  
  private static final String DEFAULT_NAME = "subgit";

  /**
   * Unlike shutdown, this closes no handlers; the next getInstance on this thread builds a fresh
   * instance with an empty cache.
   */
  public static synchronized void reset() {
    Logger2.current.set(null);
  }

  public static synchronized void initConsole(@Nullable String prefix, @Nullable Level level) {
    if (level == null) {
      level = Level.OFF;
    }
    if (prefix == null) {
      prefix = DEFAULT_NAME;
    }

    Logger2 instance = getInstance();
    // The level goes on the whole Java logger, not just the console handler, so a null level means
    // OFF and silences the cache and file handlers too.
    instance.setLevel(level);

    LogFormatter formatter = new LogFormatter(prefix);
    ConsoleLogHandler handler = new ConsoleLogHandler(level, formatter);
    instance.setConsoleHandler(handler);

    MemoryLogHandler cacheHandler = instance.getCacheHandler();
    if (cacheHandler != null) {
      // Earlier messages are copied to the console; the cache itself stays active at its own
      // level.
      cacheHandler.replayTo(handler);
    }

    instance.logFormatted("Initialized console logger, level: %s", level);
    instance.logMessage(Version.getInstance().describe());
  }

  public static synchronized void initFile(@NotNull String prefix,
                                           @Nullable File directory,
                                           @Nullable Level level,
                                           boolean newLog,
                                           boolean append) {
    if (level == null) {
      level = Level.OFF;
    }
    if (prefix == null) {
      prefix = DEFAULT_NAME;
    }

    Logger2 instance = getInstance();
    instance.setLevel(level);

    LogFormatter formatter = new LogFormatter(prefix);
    // The append flag is passed as LogFileHandler's rolling argument, so it chooses size-limited
    // generations rather than file appending.
    LogFileHandler fileHandler = new LogFileHandler(prefix, directory, level, formatter, append);
    instance.setFileHandler(fileHandler);

    MemoryLogHandler cacheHandler = instance.getCacheHandler();
    if (cacheHandler != null) {
      cacheHandler.replayTo(fileHandler);
      // After replay, the cache stops collecting, so memory does not grow alongside the file; with
      // newLog it is also closed and removed, which leaves createArchive no cache to fall back on.
      cacheHandler.setLevel(Level.OFF);
      if (newLog) {
        cacheHandler.close();
        instance.clearCacheHandler();
      }
    }

    // directory can be null here, in which case the message shows null while LogFileHandler uses
    // its default directory.
    instance.logFormatted("Initialized file logger, level: %s, logs directory is: '%s'.", level, directory);
    instance.logMessage(Version.getInstance().describe());
  }

  public static synchronized void closeFileLogs() {
    Logger2 instance = getInstance();
    instance.removeFileHandler();
  }

  public static synchronized void shutdown() {
    Logger2 instance = current.get();
    if (instance != null) {
      instance.closeAllHandlers();
      // remove clears this thread's slot, so the next getInstance builds a new instance.
      current.remove();
    }
  }

  private static final InheritableThreadLocal<Logger2> current = new InheritableThreadLocal<Logger2>();

  @NotNull
  public static synchronized Logger2 getInstance() {
    Logger2 instance = current.get();
    if (instance == null) {
      instance = new Logger2(null);
      current.set(instance);
    }
    return instance;
  }

  public static synchronized void setInstance(@NotNull Logger2 logger2) {
    current.set(logger2);
  }

  private java.util.logging.Logger javaLogger;
  private final Map<String, Handler> handlers;

  protected Logger2(@Nullable String prefix) {
    if (prefix == null) {
      prefix = DEFAULT_NAME;
    }
    this.handlers = new HashMap<String, Handler>();
    init(prefix);
  }

  protected void init(String prefix) {
    // The random UUID gives each instance its own Java logger name, so two instances never share a
    // logger or its handlers.
    this.javaLogger = java.util.logging.Logger.getLogger(prefix + ":" + UUID.randomUUID());
    // Without this, records would also go to the root logger's handlers and could be printed
    // twice.
    this.javaLogger.setUseParentHandlers(false);
    // ALL at first so the cache keeps everything until initConsole or initFile sets a real level.
    this.javaLogger.setLevel(Level.ALL);

    LogFormatter formatter = new LogFormatter(prefix);

    MemoryLogHandler cacheHandler = new MemoryLogHandler(Level.ALL, formatter);
    setCacheHandler(cacheHandler);

    logMessage("Initialized memory cache logger.");
    logMessage(Version.getInstance().describe());
  }

  private java.util.logging.Logger getJavaLogger() {
    return javaLogger;
  }

  @NotNull
  public Level getLevel() {
    Level level = Level.OFF;

    java.util.logging.Logger javaLogger = getJavaLogger();

    if (javaLogger == null) {
      return level;
    }

    java.util.logging.Logger loggerToInspect = javaLogger;

    level = loggerToInspect.getLevel();
    // Climbs to the nearest ancestor with a level set, as java.util.logging does; with no level
    // anywhere, it reports OFF.
    while (level == null) {
      loggerToInspect = loggerToInspect.getParent();
      if (loggerToInspect == null) {
        return Level.OFF;
      }
      level = loggerToInspect.getLevel();
    }

    return level;
  }

  public void setLevel(@NotNull Level level) {
    java.util.logging.Logger javaLogger = getJavaLogger();
    if (javaLogger != null) {
      javaLogger.setLevel(level);
    }
  }

  @Nullable
  private MemoryLogHandler getCacheHandler() {
    return (MemoryLogHandler) handlers.get("cache");
  }

  private void setCacheHandler(@Nullable MemoryLogHandler handler) {
    setHandler("cache", handler);
  }

  private void clearCacheHandler() {
    setCacheHandler(null);
  }

  private void setConsoleHandler(@Nullable ConsoleLogHandler handler) {
    setHandler("console", handler);
  }

  @Nullable
  private LogFileHandler getFileHandler() {
    return (LogFileHandler) handlers.get(LogFileHandler.FILE_KEY);
  }

  private void setFileHandler(@Nullable LogFileHandler handler) {
    LogFileHandler fileHandler = getFileHandler();
    // The old file handler is closed before it is replaced, so its files are released.
    if (fileHandler != null) {
      fileHandler.close();
    }
    setHandler(LogFileHandler.FILE_KEY, handler);
  }

  /**
   * Map and Java logger are kept in step: the old handler is detached (removeHandler ignores
   * null), and a null handler deletes the key, so the map never holds null values.
   */
  private Handler setHandler(@NotNull String key, @Nullable Handler handler) {
    Handler removed = handlers.put(key, handler);

    getJavaLogger().removeHandler(removed);
    if (handler != null) {
      getJavaLogger().addHandler(handler);
    } else {
      handlers.remove(key);
    }

    return handler;
  }

  @Nullable
  public File getLogDirectory() {
    // Reads the calling thread's instance, not this one, so it can describe a different instance
    // than the one it is called on.
    Logger2 instance = getInstance();
    LogFileHandler fileHandler = instance.getFileHandler();

    if (fileHandler == null) {
      return null;
    }

    return fileHandler.getDirectory();
  }

  public void logException(@NotNull Throwable exception) {
    String messages = exception.getMessage();

    logExceptionWithMessage(exception, messages);
  }

  public void logExceptionWithMessage(@NotNull Throwable exception, @Nullable String messages) {
    if (messages == null) {
      // With no message, the empty array is the only argument and the null format makes logAtLevel
      // log an empty string.
      logExceptionFormatted(exception, null, new Object[]{EMPTY});
    } else {
      logExceptionFormatted(exception, "%s", messages);
    }
  }

  public void logMessage(@Nullable String message) {
    logFormatted("%s", message);
  }

  public void logFormatted(@Nullable String message, Object... arguments) {
    logExceptionFormatted(null, message, arguments);
  }

  public void logExceptionFormatted(@Nullable Throwable exception, @Nullable String message, Object... arguments) {
    logAtLevel(Level.INFO, exception, message, arguments);
  }

  protected void logAtLevel(@NotNull Level level, @Nullable Throwable exception, @Nullable String message, Object... arguments) {
    java.util.logging.Logger javaLogger = getJavaLogger();
    // Only the Java logger's level is checked here, before any formatting; each handler's own
    // level is applied later.
    if (!javaLogger.isLoggable(level)) {
      return;
    }

    String formatted;
    if (message == null) {
      formatted = "";
    } else {
      try {
        // For example, "%d" with "x" throws; the throwable is logged at INFO with no message,
        // which cannot fail again, and the text becomes "%d [x]".
        formatted = String.format(message, arguments);
      } catch (Throwable t) {
        logAtLevel(Level.INFO, t, null);
        formatted = message + " " + Arrays.toString(arguments);
      }
    }

    getJavaLogger().log(level, formatted, exception);
  }

  public void logSystemProperties() {
    // Width of the longest key: with keys "a" and "java.home", the width is 9, so "a" is followed
    // by 8 spaces before " : ".
    int keyMaxLength = 0;
    for (Object name : System.getProperties().keySet()) {
      keyMaxLength = Math.max(keyMaxLength, String.valueOf(name).length());
    }

    StringBuilder builder = new StringBuilder();
    builder.append("System properties:\n");

    Set<Map.Entry<Object, Object>> entries = System.getProperties().entrySet();
    for (Map.Entry<Object, Object> entry : entries) {
      String name = String.valueOf(entry.getKey());
      Object value = entry.getValue();

      builder.append(name);
      for (int i = 0; i < keyMaxLength - name.length(); i++) {
        builder.append(' ');
      }
      builder.append(" : ");
      builder.append(value);
      builder.append('\n');
    }

    logMessage(builder.toString());
  }

  public void logFile(File file) {
    logFileWithLabel(null, file);
  }

  public void logFileWithLabel(String label, File file) {
    // A null label becomes "", "cfg" becomes "cfg:", and "cfg:" is kept as is; an empty label
    // becomes ":".
    if (label == null) {
      label = "";
    } else if (!label.endsWith(":")) {
      label += ":";
    }

    try {
      if (!file.exists()) {
        getInstance().logFormatted("%s file '%s' does not exist", label, file);
      } else {
        // The whole file content goes into one INFO message after the label line.
        String content = SVNFileUtil.readFile(file);
        getInstance().logMessage(label + "\n" + content);
      }
    } catch (Throwable th) {
      // Any failure, including read errors, is logged with its throwable instead of being thrown
      // to the caller.
      getInstance().logExceptionFormatted(th, "%s failed to load file '%s'", label, file);
    }
  }

  private File createArchiveFile(@NotNull File dir, @Nullable String prefix) {
    SimpleDateFormat dateFormat = new SimpleDateFormat(TIMESTAMP_FORMAT);
    String timestamp = dateFormat.format(new Date());
    if (prefix == null) {
      prefix = "bug";
    }
    String versionName = Version.getInstance().getName();
    // With version name v and no prefix, the name is v-bug-<timestamp>.zip.
    String fileName = String.format("%s-%s-%s.zip", versionName, prefix, timestamp);
    return new File(dir, fileName);
  }

  @Nullable
  public File createArchive(@NotNull File dir, @Nullable String prefix) {
    File bugReportArchive = createArchiveFile(dir, prefix);
    
    File bugReportDirectory = bugReportArchive.getParentFile();
    if (bugReportDirectory != null) {
      bugReportDirectory.mkdirs();
      // Returns null only when the target directory cannot be created; otherwise the path is
      // returned even if nothing was written to it.
      if (!bugReportDirectory.exists()) {
        return null;
      }
    }
    
    LogFileHandler fileHandler = getFileHandler();
    if (fileHandler != null) {
      // The file handler's logs take priority; the cached records are archived only when no file
      // handler is set.
      fileHandler.writeZip(bugReportArchive);
    } else {
      MemoryLogHandler cacheHandler = getCacheHandler();
      if (cacheHandler != null) {
        cacheHandler.writeArchive(bugReportArchive);
      }
    }    

    return bugReportArchive;
  }
  
  public void clearFileLogs() {
    LogFileHandler fileHandler = getFileHandler();
    if (fileHandler != null) {
      fileHandler.clearLogs();
    }
  }

  private void removeFileHandler() {
    LogFileHandler fileHandler = getFileHandler();
    if (fileHandler != null) {
      fileHandler.close();
    }
    setFileHandler(null);
  }

  private void closeCacheHandler() {
    MemoryLogHandler cacheHandler = getCacheHandler();
    if (cacheHandler != null) {
      cacheHandler.close();
    }
  }

  public void closeAllHandlers() {
    // The console handler is left attached.
    removeFileHandler();
    closeCacheHandler();
  }

  @NotNull
  public static Logger2 getLogger() {
    return getInstance();
  }

  @NotNull
  public static Logger2 get() {
    return getInstance();
  }

  @NotNull
  public static Logger2 getDefault() {
    return getInstance();
  }

  /**
   * Same as initFile.
   */
  public static synchronized void configure(@NotNull String prefix, @Nullable File directory, @Nullable Level level,
                                            boolean newLog, boolean append) {
    initFile(prefix, directory, level, newLog, append);
  }

  /**
   * Restarts the file log under the given prefix in the given directory, keeping the current
   * level; the log that was written before is named in the new one.
   */
  public static synchronized void startInstallLog(@NotNull String prefix, @Nullable File previousLogFile,
                                                  @Nullable File directory, boolean newLog, boolean append) {
    Level level = getInstance().getLevel();
    initFile(prefix, directory, level, newLog, append);
    if (previousLogFile != null) {
      // Logged after initFile, so this note lands in the new log.
      getInstance().logFormatted("Previous log file: '%s'.", previousLogFile);
    }
  }

  /**
   * Flushes every handler of the calling thread's instance.
   */
  public static synchronized void flush() {
    for (Handler handler : getInstance().handlers.values()) {
      handler.flush();
    }
  }

  @Nullable
  public File getLogFile() {
    LogFileHandler fileHandler = getInstance().getFileHandler();
    return fileHandler == null ? null : fileHandler.getLogFile();
  }

  /**
   * Stops logging to the console; file and cache logging go on.
   */
  public void disableConsoleOutput() {
    Handler consoleHandler = handlers.get("console");
    if (consoleHandler != null) {
      // Flushed before removal so buffered console output is written out first.
      consoleHandler.flush();
    }
    setConsoleHandler(null);
  }

  public void close() {
    closeAllHandlers();
  }

  public void debug(@Nullable String message, Object... arguments) {
    // FINE records pass only when the level is FINE or lower, for example ALL as set at
    // construction.
    logAtLevel(Level.FINE, null, message, arguments);
  }

  public void info(@Nullable String message, Object... arguments) {
    logAtLevel(Level.INFO, null, message, arguments);
  }

  public void info(@Nullable Throwable exception, @Nullable String message, Object... arguments) {
    logAtLevel(Level.INFO, exception, message, arguments);
  }

  public void infoFormat(@Nullable String message, Object... arguments) {
    info(message, arguments);
  }

  public void warn(@Nullable String message, Object... arguments) {
    logAtLevel(Level.WARNING, null, message, arguments);
  }

  public void warn(@Nullable Throwable exception) {
    // With a null exception, both the message and the argument are null, so an empty WARNING
    // record is logged.
    warn(exception, exception == null ? null : "%s", exception == null ? null : exception.getMessage());
  }

  public void warn(@Nullable Throwable exception, @Nullable String message, Object... arguments) {
    logAtLevel(Level.WARNING, exception, message, arguments);
  }

  public void error(@Nullable Throwable exception) {
    error(exception, exception == null ? null : "%s", exception == null ? null : exception.getMessage());
  }

  public void error(@Nullable Throwable exception, @Nullable String message, Object... arguments) {
    logAtLevel(Level.SEVERE, exception, message, arguments);
  }

  public void logError(@Nullable Throwable exception) {
    error(exception);
  }

  public void logError(@Nullable Throwable exception, @Nullable String message, Object... arguments) {
    error(exception, message, arguments);
  }

  public void log(@Nullable Throwable exception) {
    if (exception != null) {
      logException(exception);
    }
  }

  /**
   * The message is used as a format, so "100%" fails to format and falls back to the message
   * followed by the bracketed arguments.
   */
  public void log(@Nullable String message, Object... arguments) {
    logFormatted(message, arguments);
  }

  public void log(@Nullable String message, @Nullable Throwable exception) {
    // The message goes through "%s", so "100%" is logged exactly as written; a null message logs
    // empty text.
    logExceptionWithMessage(exception, message);
  }


  public void warning(@Nullable String message) {
    // Passing the text as an argument to "%s" keeps any % signs in it from being read as format
    // codes.
    warn("%s", message);
  }
}
