/*
 * Singleton adapter that implements the logger interfaces of svngitkit, the trilead SSH library
 * and SVNKit, and forwards each call to the current thread's Log. Most messages become INFO
 * records whatever level their source gave. SVNKit's fine-grained messages pass only when the Log
 * level is exactly FINER or FINEST, and raw data only at FINEST.
 */
package org.tmatesoft.translator.log;

import com.miratra.svngitkit.core.internal.Logger;
import com.trilead.ssh2.DebugLogger;

import java.io.UnsupportedEncodingException;
import java.util.logging.Level;

import org.tmatesoft.svn.util.ISVNDebugLog;
import org.tmatesoft.svn.util.SVNDebugLogAdapter;
import org.tmatesoft.svn.util.SVNLogType;

public class SvnLogAdapter extends SVNDebugLogAdapter implements Logger, DebugLogger, ISVNDebugLog {

	private static final SvnLogAdapter INSTANCE = new SvnLogAdapter();

	public static SvnLogAdapter getInstance() {
		return INSTANCE;
	}

	public void info(String message) {
		Log.getInstance().info(message);
	}

	@Override
	public void logMessage(String message) {
		Log.getInstance().info(message);
	}

	/**
	 * Debug text is logged at INFO, so it appears whenever INFO is enabled.
	 */
	public void debug(String message) {
		Log.getInstance().info(message);
	}

	public void warn(String message) {
		Log.getInstance().warn("%s", message);
	}

	public void logError(String message, Throwable error) {
		Log.getInstance().logException(error, message);
	}

	@Override
	public void info(String message, Throwable error) {
		Log.getInstance().logException(error, message);
	}

	/**
	 * Levels are compared by identity, so a Log at Level.ALL does not pass this check even though
	 * it is more verbose.
	 */
	public void trace(String message) {
		Log log = Log.getInstance();
		if (log.getLevel() == Level.FINEST || log.getLevel() == Level.FINER) {
			log.info(message);
		}
	}

	/**
	 * At Log level FINER or FINEST, every throwable is logged. Otherwise FINE, FINER and FINEST
	 * are dropped, so with Log level INFO a WARNING passes and a FINE does not.
	 */
	public void log(SVNLogType logType, Throwable t, Level level) {
		Log log = Log.getInstance();
		if (log.getLevel() == Level.FINEST || log.getLevel() == Level.FINER) {
			log.logException(t);
		} else if (level != Level.FINE && level != Level.FINER && level != Level.FINEST){
			log.logException(t);
		}
	}

	public void log(SVNLogType logType, String message, Level level) {
		Log log = Log.getInstance();
		if (log.getLevel() == Level.FINEST || log.getLevel() == Level.FINER) {
			Log.getInstance().info(message);
		} else if (level != Level.FINE && level != Level.FINER && level != Level.FINEST){
			log.info(message);
		}
	}

	/**
	 * Data is decoded as UTF-8 and logged only at FINEST; the catch falls back to the platform
	 * charset.
	 */
	public void log(SVNLogType logType, String message, byte[] data) {
		Log log = Log.getInstance();
		if (log.getLevel() == Level.FINEST) {
			try {
				log.info(message + "\n" + new String(data, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				log.info(message + "\n" + new String(data));
			}
		}
	}

	/**
	 * Calls with a level of 10 or lower are logged at INFO as "className : message", and higher
	 * values are dropped.
	 */
	public void log(int level, String className, String message) {
		if (level <= 10) {
			info(className + " : " + message);
		}
	}
}
