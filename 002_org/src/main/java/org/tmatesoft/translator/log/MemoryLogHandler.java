/*
 * Holds log records that pass the handler's level in memory so they can later be replayed to
 * another handler or written, formatted, into a single zip entry. publish stores each loggable
 * record, replayTo walks the stored records and hands each one to a target handler, and exportZip
 * builds a stream handler over the zip and reuses replayTo.
 */
package org.tmatesoft.translator.log;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class MemoryLogHandler extends Handler {

	public static final String CACHE_KEY = "cache";

	private static final String ENTRY_NAME = "cached.log";

	private static final int ONE = 1;
	private static final int KILOBYTE = 1 << 10;
	private static final int TWO = 2;
	private static final int FOUR = 4;
	private static final int EIGHT = 8;
	private static final int EIGHT_ALT = 8;

	private static final int BUFFER_SIZE = 512 * KILOBYTE; // 512 Kb
	private final LogBuffer buffer;

	MemoryLogHandler(Level level, Formatter formatter) {
		this.buffer = new LogBuffer(BUFFER_SIZE);
		setLevel(level);
		setFormatter(formatter);
		// A rejected encoding is swallowed, so the handler keeps whatever encoding it had before.
		try {
			setEncoding("UTF-8");
		} catch (UnsupportedEncodingException e) {
		} catch (SecurityException e) {
		}
	}

	@Override
	public synchronized void publish(LogRecord record) {
		if (isLoggable(record)) {
			buffer.add(record);
		}
	}

	/**
	 * Records are only held in memory, so there is nothing to flush.
	 */
	@Override
	public void flush() {
	}

	@Override
	public synchronized void close() {
		buffer.clear();
	}

	/**
	 * Synchronized with publish and close, so the buffer cannot change while it is being iterated.
	 */
	synchronized void replayTo(Handler handler) {
		for (Iterator it = buffer.records.iterator(); it.hasNext();) {
			LogRecord record = (LogRecord) it.next();
			handler.publish(record);
		}
	}

	synchronized void exportZip(File file) {
		OutputStream os = null;
		ZipOutputStream zos = null;
		StreamHandler exportHandler = null;
		try {
			os = FileUtil.openForWriting(file, false);
			zos = new ZipOutputStream(os);
			zos.putNextEntry(new ZipEntry(ENTRY_NAME));

			exportHandler = new StreamHandler(zos, getFormatter());
			exportHandler.setEncoding(getEncoding());
			// Filtering already happened in publish, so every stored record is written.
			exportHandler.setLevel(Level.ALL);

			replayTo(exportHandler);

			// Flushing before closeEntry moves text held by the stream handler into the entry
			// before the entry is closed.
			exportHandler.flush();

			zos.closeEntry();
		} catch (GitKitException2 ex) {
		} catch (IOException ex) {
		} finally {
			// I/O and kit errors are ignored, and the handler and both streams are closed on every
			// path.
			if (exportHandler != null) {
				exportHandler.close();
			}
			FileUtil.closeQuietly(zos);
			FileUtil.closeQuietly(os);
		}
	}

}
