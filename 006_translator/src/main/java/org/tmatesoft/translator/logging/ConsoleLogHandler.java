package org.tmatesoft.translator.logging;

import java.io.UnsupportedEncodingException;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;

import org.jetbrains.annotations.Nullable;

/**
 * Writes log records to the standard error stream, flushing after each record so that console
 * output keeps its order with the program's own messages.
 */
public class ConsoleLogHandler extends StreamHandler {

    public ConsoleLogHandler(@Nullable Level level, @Nullable Formatter formatter) {
        // Without a formatter, records are formatted with no prefix.
        super(System.err, formatter != null ? formatter : new LogFormatter(null));
        // Records below INFO are dropped unless a level is given.
        setLevel(level != null ? level : Level.INFO);
        try {
            // Messages are written to System.err as UTF-8 when the platform supports that
            // encoding.
            setEncoding("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // the platform encoding stays
        }
    }

    @Override
    public synchronized void publish(LogRecord record) {
        super.publish(record);
        // Flushing after every record keeps stderr output in step with other console output.
        flush();
    }

    /**
     * Flushes instead of closing, so System.err stays open for the rest of the program.
     */
    @Override
    public synchronized void close() {
        flush();
    }
}
