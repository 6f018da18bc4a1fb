/*
 * Collects published records in memory, within a 512 KB budget of estimated size, until another
 * handler can take them. replayTo feeds the kept records, oldest first, into any handler, which
 * applies its own level and formatting. writeArchive uses replayTo to write them as a single zip
 * entry named cached.log. Closing empties the buffer, and flushing does nothing.
 */
package org.tmatesoft.translator.logging;

import com.miratra.svngitkit.core.internal.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jetbrains.annotations.NotNull;

public class MemoryLogHandler extends Handler {
    public static final String CACHE_NAME = "cache";
    private static final String LOG_FILE_NAME = "cached.log";
    private static final int CONSTANT_ONE = 1;
    private static final int SIZE_KB = 1 * 1024; //B * KB
    private static final int CONSTANT_TWO = 2;
    private static final int CONSTANT_FOUR = 4;
    private static final int CONSTANT_EIGHT = 8;
    private static final int HEADER_SIZE = CONSTANT_TWO * CONSTANT_FOUR;
    /**
     * 512 × 1024 = 524288 estimated bytes.
     */
    private static final int BUFFER_LIMIT = 512 * SIZE_KB;

    private final LogRecordBuffer records = new LogRecordBuffer(BUFFER_LIMIT);

    MemoryLogHandler(@NotNull Level logLevel, @NotNull Formatter textFormatter) {
        super();
        setLevel(logLevel);
        setFormatter(textFormatter);
        try {
            // If UTF-8 cannot be set, the encoding stays at the handler default, which
            // writeArchive copies to its stream handler.
            setEncoding("UTF-8");
        } catch (UnsupportedEncodingException e) {
            //ignore
        } catch (SecurityException e) {
            //ignore
        }
    }

    @Override
    public synchronized void publish(@NotNull LogRecord record) {
        // isLoggable applies the level set here and any filter; records are kept as objects and
        // formatted only when they are replayed.
        if (isLoggable(record)) {
            records.addRecord(record);
        }
    }

    @Override
    public void flush() {
        //do nothing
    }

    @Override
    public synchronized void close() {
        records.clear();
    }

    synchronized void replayTo(@NotNull Handler handler) {
        // Iterates under this handler's lock, so a concurrent publish cannot change the list
        // during the replay.
        for (LogRecord record : records.records) {
            handler.publish(record);
        }
    }

    synchronized void writeArchive(@NotNull File archive) {
        OutputStream output = null;
        ZipOutputStream zip = null;
        StreamHandler logFileHandler = null;
        try {
            output = FileUtil.openForWriting(archive, false);
            zip = new ZipOutputStream(output);
            zip.putNextEntry(new ZipEntry(LOG_FILE_NAME)) ;
            // Formats with this handler's formatter and accepts every record at ALL, so replayed
            // records are not filtered a second time.
            logFileHandler = new StreamHandler(zip, getFormatter());
            logFileHandler.setEncoding(getEncoding());
            logFileHandler.setLevel(Level.ALL);
            replayTo(logFileHandler);
            logFileHandler.flush();
            zip.closeEntry();
        } catch (RuntimeException e) {
            //ignore logging exception
        } catch (Exception e) {
            // also the checked failures that FileUtil rethrows unchecked; ignore logging exception
        } finally {
            // Runs whether or not writing failed; errors never reach the caller, so a failure
            // leaves at most a partial archive behind.
            if (logFileHandler != null) {
                logFileHandler.close();
            }
            FileUtil.closeQuietly(zip);
            FileUtil.closeQuietly(output);
        }
    }
}
