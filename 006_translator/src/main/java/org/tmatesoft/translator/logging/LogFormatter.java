package org.tmatesoft.translator.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

import org.jetbrains.annotations.Nullable;

/**
 * Formats a record as one line, "[prefix] yyyy-MM-dd HH:mm:ss.SSS LEVEL [thread] message", followed
 * by the stack trace of its throwable, if any.
 */
public class LogFormatter extends Formatter {

    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
    /**
     * Falls back to "\n" when the property is missing.
     */
    private static final String LINE_SEPARATOR = System.getProperty("line.separator", "\n");

    @Nullable
    private final String prefix;

    public LogFormatter(@Nullable String prefix) {
        this.prefix = prefix;
    }

    @Override
    public String format(LogRecord record) {
        final StringBuilder line = new StringBuilder();
        // An empty prefix is treated like null, so no "[] " is written.
        if (prefix != null && prefix.length() > 0) {
            line.append('[').append(prefix).append("] ");
        }
        // A new SimpleDateFormat is created on each call, and it uses the default time zone.
        synchronized (this) {
            line.append(new SimpleDateFormat(DATE_FORMAT).format(new Date(record.getMillis())));
        }
        line.append(' ').append(record.getLevel().getName());
        // This is the name of the thread that calls format, which is normally the thread that
        // logged the record.
        line.append(" [").append(Thread.currentThread().getName()).append("] ");
        final String message = formatMessage(record);
        if (message != null) {
            line.append(message);
        }
        // The separator ends the message line before the stack trace. printStackTrace ends each
        // trace line with its own separator.
        line.append(LINE_SEPARATOR);
        final Throwable thrown = record.getThrown();
        if (thrown != null) {
            final StringWriter trace = new StringWriter();
            final PrintWriter writer = new PrintWriter(trace);
            thrown.printStackTrace(writer);
            writer.flush();
            line.append(trace);
        }
        return line.toString();
    }
}
