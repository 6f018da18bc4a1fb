package org.tmatesoft.translator.log;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

import org.junit.jupiter.api.Test;

/** The in-memory log cache that is replayed into the log file once the logs directory is known. */
class MemoryLogHandlerTest {

    @Test
    void keepsRecordsPublishedAfterCloseOfFullCache() {
        MemoryLogHandler cache = new MemoryLogHandler(Level.ALL, new SimpleFormatter());
        for (int i = 0; i < 3; i++) {
            cache.publish(new LogRecord(Level.INFO, "x".repeat(100000)));
        }
        cache.close();

        cache.publish(new LogRecord(Level.INFO, "after close"));

        List<String> replayed = new ArrayList<>();
        cache.replayTo(new Handler() {
            @Override public void publish(LogRecord record) { replayed.add(record.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        });
        assertEquals(List.of("after close"), replayed);
    }
}
