/*
 * Keeps log records in arrival order under a budget of estimated bytes. Each size is a rough heap
 * estimate taken from the record's raw message and its throwable chain with stack frames, and a
 * running total follows every add and drop. When the total is already over the limit, addRecord
 * drops the newest stored records first, so the earliest records survive.
 */
package org.tmatesoft.translator.logging;

import java.util.LinkedList;
import java.util.logging.LogRecord;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class LogRecordBuffer {
    /**
     * Not synchronized; MemoryLogHandler reads and changes it only inside its synchronized
     * methods.
     */
    final LinkedList<LogRecord> records = new LinkedList<LogRecord>();
    private final int maxBytes;
    private int currentBytes;

    LogRecordBuffer(int maxBytes) {
        this.maxBytes = maxBytes;
        this.currentBytes = 0;
    }

    private int getMaxBytes() {
        return maxBytes;
    }

    private int getCurrentBytes() {
        return currentBytes;
    }

    void addRecord(LogRecord record) {
        // The check runs before adding, so the total can exceed the limit by one record. Dropping
        // stops below 1024 bytes whatever the limit, and the incoming record then takes the place
        // of the previous newest one.
        while (getCurrentBytes() > getMaxBytes()) {
            if (getCurrentBytes() >= 1024) {
                removeLatest();
            } else {
                break;
            }
        }
        records.add(record);
        currentBytes += estimateRecordSize(record);
    }

    /**
     * Drops all records and their estimated size with them.
     */
    void clear() {
        records.clear();
        currentBytes = 0;
    }

    private void removeLatest() {
        final LogRecord drop = records.removeLast();
        currentBytes -= estimateRecordSize(drop);
    }

    private int estimateRecordSize(@NotNull LogRecord record) {
        int result = 0;

        // fields
        result += 8; //header of record size
        result += 8; //sequence number
        result += estimateStringSize(record.getMessage());

        // throwable
        result += estimateThrowableChainSize(record.getThrown());
        return result;
    }

    private int estimateThrowableChainSize(@Nullable Throwable thr) {
        if (thr == null) return 0;
        int result = estimateThrowableSize(thr);
        Throwable cause = thr.getCause();
        // At most 64 causes after the first are counted, which also bounds a cyclic cause chain.
        for (int i = 0; i < 64 && cause != null; i++, cause = cause.getCause()) {
            result += estimateThrowableSize(cause);
        }
        return result;
    }

    private int estimateThrowableSize(@NotNull Throwable thr) {
        int result = 0;

        result += estimateStringSize(thr.getMessage());

        // stack
        result += estimateStackSize(thr.getStackTrace());

        return result;
    }

    private int estimateStackSize(@Nullable StackTraceElement[] stack) {
        if (stack == null) return 0;
        int result = 0;
        result += 8;
        for (StackTraceElement elem : stack) {
            result += estimateStringSize(elem.getClassName());
            result += estimateStringSize(elem.getFileName());
            result += estimateStringSize(elem.getMethodName());
        }
        return result;
    }

    private int estimateStringSize(@Nullable String s) {
        if (s == null) return 0;
        int result = 0;
        result += 16;
        // A string costs 28 bytes plus two per char: "hello" counts 38, so a record holding only
        // that message counts 54.
        result += 2 * s.length();
        result += 12;
        return result;
    }

}
