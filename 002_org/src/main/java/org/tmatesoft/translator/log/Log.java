/*
 * Gives each thread, and threads it later starts, a Log wrapping a java.util.logging Logger with a
 * unique name. Handlers are kept in a map under the keys memory, console and file. A new Log
 * starts with a memory handler that records everything. initConsole and initFile then attach real
 * handlers and replay the buffered records into them, so messages logged before configuration
 * still reach the console or file. The static block routes the logging of svngitkit, SVNKit and
 * the trilead SSH library through adapters to the current Log. Many public methods are aliases for
 * logFormatted, logAt or getInstance.
 */
package org.tmatesoft.translator.log;

import com.trilead.ssh2.log.Logger;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.Level;

import org.tmatesoft.svn.util.SVNDebugLog;
import org.tmatesoft.translator.logging.ConsoleLogHandler;
import org.tmatesoft.translator.logging.LogFormatter;
import org.tmatesoft.translator.util.Version;

/**
 * Aggregating facade for all logger needs.
 * 
 */
public class Log {

	private static final byte[] EMPTY_BYTES = new byte[0];
	private static final String DATE_PATTERN = "yyyyMMdd-HHmmss";
	private static final String DEFAULT_NAME = "subgit";

	/**
	 * Being inheritable, a child thread starts with the Log its parent held when the child was
	 * created, so both write through the same handlers.
	 */
	private static final InheritableThreadLocal CURRENT = new InheritableThreadLocal();

	static {
		// Runs once when the class loads. Setting Logger.enabled turns on trilead SSH logging,
		// which then flows into this facade.
		com.miratra.svngitkit.core.internal.Log.setLogger(org.tmatesoft.translator.logging.SvnLogAdapter.getInstance());
		SVNDebugLog.setDefaultLog(SvnLogAdapter.getInstance());
		
		Logger.logger = SvnLogAdapter.getInstance();
		Logger.enabled = true;
	}

	/**
	 * Only clears this thread's slot, without closing handlers as release does; the next
	 * getInstance builds a fresh Log.
	 */
	public synchronized static void reset() {
		CURRENT.set(null);
	}
	
	/**
	 * A null level becomes OFF. The logger is then set to OFF, so logAt drops everything,
	 * including the "Initialized console logger" record below.
	 */
	public static synchronized void initConsole(String prettyName, Level level) {
		if (level == null) {
			level = Level.OFF;
		}

		if (prettyName == null) {
			prettyName = DEFAULT_NAME;
		}

		Log instance = getInstance();

		instance.setLevel(level);

		LogFormatter formatter = new LogFormatter(prettyName);
		ConsoleLogHandler handler = new ConsoleLogHandler(level, formatter);
		instance.setConsoleHandler(handler);
		// Buffered records are replayed, but the memory handler stays active and keeps buffering
		// alongside the console.
		MemoryLogHandler memoryHandler = instance.getMemoryHandler();
		if (memoryHandler != null) {
			memoryHandler.replayTo(handler);
		}
		
		instance.logFormatted("Initialized console logger, level: %s", new Object[] { level });
		instance.info(Version.getInstance().describe());
	}

	/**
	 * bounded is passed as FileLogHandler's rotate flag: true gives 3 files of 20 MB each, false
	 * gives one file with no size limit.
	 */
	public static synchronized void initFile(String prettyName, File logDir, Level level, boolean closeMemoryHandler, boolean bounded) {
		if (level == null) {
			level = Level.OFF;
		}

		if (prettyName == null) {
			prettyName = DEFAULT_NAME;
		}

		Log instance = getInstance();

		instance.setLevel(level);

		LogFormatter formatter = new LogFormatter(prettyName);
		FileLogHandler handler = new FileLogHandler(prettyName, logDir, level, formatter, bounded);
		instance.setFileHandler(handler);

		MemoryLogHandler memoryHandler = instance.getMemoryHandler();
		if (memoryHandler != null) {
			memoryHandler.replayTo(handler);
			// Once the file handler holds the log, the memory handler stops capturing. It is
			// closed and dropped only when closeMemoryHandler is true, so a later createArchive
			// without a file handler could still export its buffer.
			memoryHandler.setLevel(Level.OFF);
			if (closeMemoryHandler) {
				memoryHandler.close();
				instance.removeMemoryHandler();
			}
		}

		// When logDir is null, this line prints 'null', while the handler itself writes to its
		// default directory.
		instance.logFormatted("Initialized file logger, level: %s, logs directory is: '%s'.", level, logDir);
		instance.info(Version.getInstance().describe());
	}

	public static synchronized void closeFileLogger() {
		Log instance = getInstance();
		instance.removeFileHandler();
	}

	/**
	 * Closes the file handler, closes the memory handler and clears the thread's slot. A later
	 * getInstance then starts over with a new memory buffer.
	 */
	public static synchronized void release() {
		final Log instance = (Log) CURRENT.get();
		if (instance != null) {
			instance.closeHandlers();
			CURRENT.remove();
		}
	}

	/**
	 * Lazily creates the thread's instance with the "subgit" prefix. Only the current thread's
	 * slot is read or written.
	 */
	public static synchronized Log getInstance() {
		Log instance = (Log) CURRENT.get();
		if (instance == null) {
			instance = new Log(null);
			CURRENT.set(instance);
		}
		return instance;
	}

	/**
	 * Passing null has the same effect as reset.
	 */
	public synchronized static void setInstance(Log log) {
		CURRENT.set(log);
	}

	private java.util.logging.Logger logger;
	/**
	 * Keys are MemoryLogHandler.CACHE_KEY, "console" and FileLogHandler.FILE_KEY. replaceHandler
	 * removes a key instead of storing null, so get returns null for an absent handler.
	 */
	private final Map handlers;

	protected Log(String logPrefix) {
		if (logPrefix == null) {
			logPrefix = DEFAULT_NAME;
		}

		handlers = new HashMap();

		initialize(logPrefix);
	}

	protected void initialize(String logPrefix) {
		// The random UUID makes every Log obtain a distinct Logger from the LogManager, so two
		// instances never share handlers. Turning off parent handlers keeps records away from the
		// root logger's console. Level ALL lets the memory handler capture everything until a
		// level is configured.
		logger = java.util.logging.Logger.getLogger(logPrefix + ":" + UUID.randomUUID());
		logger.setUseParentHandlers(false);
		logger.setLevel(Level.ALL);

		LogFormatter formatter = new LogFormatter(logPrefix);
		setMemoryHandler(new MemoryLogHandler(Level.ALL, formatter));
		info("Initialized memory cache logger.");
		info(Version.getInstance().describe());
	}

	private java.util.logging.Logger getLogger() {
		return logger;
	}

	public Level getLevel() {
		java.util.logging.Logger logger = getLogger();
		return logger == null ? Level.OFF : logger.getLevel();
	}

	public void setLevel(Level level) {
		java.util.logging.Logger logger = getLogger();
		if (logger != null) {
			logger.setLevel(level);
		}
	}

	private MemoryLogHandler getMemoryHandler() {
		return (MemoryLogHandler) handlers.get(MemoryLogHandler.CACHE_KEY);
	}

	private void setMemoryHandler(MemoryLogHandler handler) {
		replaceHandler(MemoryLogHandler.CACHE_KEY, handler);
	}

	private void removeMemoryHandler() {
		setMemoryHandler((MemoryLogHandler) null);
	}

	private void setConsoleHandler(ConsoleLogHandler handler) {
		replaceHandler("console", handler);
	}

	private FileLogHandler getFileHandler() {
		return (FileLogHandler) handlers.get(FileLogHandler.FILE_KEY);
	}

	private void setFileHandler(FileLogHandler handler) {
		FileLogHandler oldHandler = getFileHandler();
		if (oldHandler != null) {
			oldHandler.close();
		}
		replaceHandler(FileLogHandler.FILE_KEY, handler);
	}

	/**
	 * The old handler is detached from the logger; Logger.removeHandler ignores null, so a first
	 * registration is fine. A null new handler deletes the key from the map, and the method
	 * returns the new handler.
	 */
	private Handler replaceHandler(String handlerKey, Handler handler) {
		Handler oldHandler = (Handler) handlers.put(handlerKey, handler);
		getLogger().removeHandler(oldHandler);
		if (handler != null) {
			getLogger().addHandler(handler);
		} else {
			handlers.remove(handlerKey);
		}
		return handler;
	}

	/**
	 * Reads the current thread's instance rather than this object, so called on another thread's
	 * Log it reports the caller's directory.
	 */
	public File getLogDirectory() {
		Log instance = Log.getInstance();
		FileLogHandler fileHandler = instance.getFileHandler();
		if (fileHandler == null) {
			return null;
		}
		return fileHandler.getDirectory();
	}
	
	public void logException(Throwable t) {
		logException(t, t.getMessage());
	}

	/**
	 * With a null message, logAt receives a null format, which produces an empty message and
	 * ignores the args, while still attaching the throwable.
	 */
	public void logException(Throwable t, String message) {
		if (message == null) {
			logFormatted(t, null, new Object[] { EMPTY_BYTES });
		} else {
			logFormatted(t, "%s", message);
		}
	}
	
	/**
	 * Issue an info log record.
	 * 
	 * @param message message to be logged as is.
	 */
	public void info(String message) {
		logFormatted("%s", message);
	}

	public void logFormatted(String format, Object... args) {
		logFormatted(null, format, args);
	}

	public void logFormatted(Throwable t, String format, Object... args) {
		logAt(Level.INFO, t, format, args);
	}

	/**
	 * Returns early when the level is below the logger's level. If formatting fails, for example
	 * format "%d" with argument "x", the exception is logged as its own INFO record with an empty
	 * message. The message then falls back to "%d [x]". That inner call has a null format, so it
	 * cannot fail again.
	 */
	protected void logAt(Level level, Throwable t, String format, Object... args) {
		if (!getLogger().isLoggable(level)) {
			return;
		}

		String message;
		if (format == null) {
			message = "";
		} else {
			try {
				message = String.format(format, args);
			} catch (Throwable e) {
				logAt(Level.INFO, e, null);
				message = format + " " + Arrays.toString(args);
			}
		}
		getLogger().log(level, message, t);
	}

	/**
	 * Keys are padded to the longest key. With keys "a" and "abc", the lines read "a   : v" and
	 * "abc : v".
	 */
	public void logSystemProperties() {
		int maxKeyLen = 0;

		for (Iterator it = System.getProperties().keySet().iterator(); it.hasNext();) {
			String key = String.valueOf(it.next());
			maxKeyLen= Math.max(maxKeyLen, key.length());
		}

		StringBuilder logText = new StringBuilder();
		logText.append("System properties:\n");

		for (Iterator it = System.getProperties().entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			String key = String.valueOf(entry.getKey());
			Object val = entry.getValue();
			logText.append(key);
			for (int i = 0 ; i < maxKeyLen - key.length() ; i++) {
				logText.append(' ');
			}
			logText.append(" : ");
			logText.append(val);
			logText.append('\n');
		}

		info(logText.toString());
	}

	/**
	 * Produces "<app name>-<prefix>-<yyyyMMdd-HHmmss>.zip" inside logsDir, with prefix "bug" when
	 * none is given.
	 */
	private File buildArchiveFile(File logsDir, String prefix) {
		Date now = new Date();
		SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_PATTERN);
		String suffix = dateFormat.format(now);
		if (prefix == null) {
			prefix = "bug";
		}
		
		final Version appInfo = Version.getInstance();
		final String name = appInfo.getName();
		final String zipName = String.format("%s-%s-%s.zip", name, prefix, suffix);
		File zipFile = new File(logsDir, zipName);
		return zipFile;
	}

	/**
	 * Returns null only when the parent directory cannot be created. With neither a file nor a
	 * memory handler, it still returns the path although nothing was written. Write errors inside
	 * writeZip are swallowed, so the file may be missing or partial.
	 */
	public File createArchive(File logsDir, String prefix) {
		File zipFile = buildArchiveFile(logsDir, prefix);

		File zipParent = zipFile.getParentFile();
		if (zipParent != null) {
			zipParent.mkdirs();
			if (!zipParent.exists()) {
				return null;
			}
		}
		
		FileLogHandler handler = getFileHandler();
		if (handler != null) {
			handler.writeZip(zipFile);
		} else {
			MemoryLogHandler memoryHandler = getMemoryHandler();
			if (memoryHandler != null) {
				memoryHandler.exportZip(zipFile);
			}
		}
		return zipFile;
	}

	/**
	 * FileLogHandler.deleteLogs closes its writer, but the handler stays registered here, so later
	 * records reach a closed handler until initFile replaces it.
	 */
	public void deleteLogs() {
		FileLogHandler handler = getFileHandler();
		if (handler != null) {
			handler.deleteLogs();
		}
	}

	private void removeFileHandler() {
		FileLogHandler handler = getFileHandler();
		if (handler != null) {
			handler.close();
		}
		setFileHandler((FileLogHandler) null);
	}

	private void closeMemoryHandler() {
		MemoryLogHandler handler = getMemoryHandler();
		if (handler != null) {
			handler.close();
		}
	}

	/**
	 * The file handler is closed and unregistered, while the memory handler is only closed and
	 * stays in the map.
	 */
	public void closeHandlers() {
		removeFileHandler();
		closeMemoryHandler();
	}

	public static Log get() {
		return getInstance();
	}

	public static Log instance() {
		return getInstance();
	}

	public static Log getLog() {
		return getInstance();
	}

	public static Log getDefault() {
		return getInstance();
	}

	public static void configure(String prettyName, File logDir, Level level, boolean closeMemoryHandler, boolean bounded) {
		initFile(prettyName, logDir, level, closeMemoryHandler, bounded);
	}

	public void log(String format, Object... args) {
		logFormatted(format, args);
	}

	public void log(Throwable t) {
		logException(t);
	}

	public void log(Throwable t, String format, Object... args) {
		logFormatted(t, format, args);
	}

	public void debug(String format, Object... args) {
		logAt(Level.FINE, null, format, args);
	}

	public void debug(Throwable t) {
		// A null throwable yields the message "null", because "%s" formats a null argument that
		// way.
		logAt(Level.FINE, t, "%s", t == null ? null : t.getMessage());
	}

	public void debug(Throwable t, String format, Object... args) {
		logAt(Level.FINE, t, format, args);
	}

	public void error(String format, Object... args) {
		logAt(Level.SEVERE, null, format, args);
	}

	public void error(Throwable t) {
		logAt(Level.SEVERE, t, "%s", t == null ? null : t.getMessage());
	}

	public void error(Throwable t, String format, Object... args) {
		logAt(Level.SEVERE, t, format, args);
	}

	/**
	 * Flushes every registered handler, including the memory buffer.
	 */
	public void flush() {
		for (Iterator it = handlers.values().iterator(); it.hasNext();) {
			((Handler) it.next()).flush();
		}
	}

	public void write(String message) {
		info(message);
	}

	public void logf(String format, Object... args) {
		logFormatted(format, args);
	}

	public void logError(Throwable t) {
		error(t);
	}

	public void exception(Throwable t) {
		logException(t);
	}

	public void warning(Throwable t, String format, Object... args) {
		logAt(Level.WARNING, t, format, args);
	}

	public void warn(String format, Object... args) {
		logAt(Level.WARNING, null, format, args);
	}

	public void warn(Throwable t, String format, Object... args) {
		logAt(Level.WARNING, t, format, args);
	}

	public File getLogsDir() {
		return getLogDirectory();
	}

	public File writeDump(File logsDir, String prefix) {
		return createArchive(logsDir, prefix);
	}

	/**
	 * The first file FileLogHandler writes for the given name in the given directory.
	 */
	public File getLogFile(File logDir, String name) {
		// For example, name "subgit" gives "<logDir>/subgit.0.log". The file's existence is not
		// checked.
		return new File(logDir, name + ".0.log");
	}

	public void logInfo(String format, Object... args) {
		logFormatted(format, args);
	}

	public void info(String format, Object... args) {
		logFormatted(format, args);
	}
}
