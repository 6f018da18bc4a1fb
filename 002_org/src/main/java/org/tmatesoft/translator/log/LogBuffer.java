/*
 * Keeps recent java.util.logging records in memory under an approximate byte budget. Each add
 * first evicts the oldest records while the running total is too large, then appends the new
 * record and adds its estimate. Removing a record subtracts the same estimate, and clear resets
 * the list and the total together. A record's estimate is built from its message, its thrown
 * exception with up to 64 causes, and each stack frame's class, file and method names.
 */
package org.tmatesoft.translator.log;

import java.util.LinkedList;
import java.util.logging.LogRecord;

/**
 * Holds log records with a running size estimate and evicts from the list's head while the
 * estimate is over the limit.
 */
final class LogBuffer {

    /**
     * Oldest record at the head, newest at the tail.
     */
    final LinkedList records;

    private final int maxSize;

    /**
     * Sum of estimateRecordSize over the records currently held.
     */
    private int size;

    LogBuffer(int maxSize) {
        this.records = new LinkedList();
        this.maxSize = maxSize;
        this.size = 0;
    }

    private int getMaxSize() {
        return this.maxSize;
    }

    private int getSize() {
        return this.size;
    }

    void add(LogRecord record) {
        // Eviction runs before appending, so the total can end above maxSize. It also stops once
        // the total drops below 1024, so a maxSize under 1024 acts roughly like 1024.
        while (getSize() > getMaxSize() && getSize() >= 1024) {
            removeOldest();
        }

        records.add(record);
        size += estimateRecordSize(record);
    }

    /**
     * Drops all records and their estimated size with them.
     */
    void clear() {
        records.clear();
        size = 0;
    }

    private void removeOldest() {
        // New records go on the tail with add, and this takes from the head.
        LogRecord removed = (LogRecord) records.removeFirst();
        size -= estimateRecordSize(removed);
    }

    private int estimateRecordSize(LogRecord record) {
        int i = 8;
        i += 8;
        String message = record.getMessage();
        int j = estimateTextSize(message);

        Throwable thrown = record.getThrown();
        int l = estimateChainSize(thrown);

        // Example: message "hello" with no exception gives 16 + (16 + 2*5 + 12) + 0 = 54.
        int n = 16 + l + j;
        return n;
    }

    private int estimateChainSize(Throwable throwable) {
        if (throwable == null) {
            return 0;
        }

        int i = estimateThrowableSize(throwable);
        Throwable cause = throwable.getCause();
        int j = 0;

        // at most 64 causes are taken into account
        while (j < 64 && cause != null) {
            int k = estimateThrowableSize(cause);
            i += k;
            cause = cause.getCause();

            j += 1;
        }

        return i;
    }

    private int estimateThrowableSize(Throwable throwable) {
        String message = throwable.getMessage();
        int j = estimateTextSize(message);
        StackTraceElement[] stackTrace = throwable.getStackTrace();
        int i = estimateStackTraceSize(stackTrace);
        i += j;

        return i;
    }

    private int estimateStackTraceSize(StackTraceElement[] stackTrace) {
        if (stackTrace == null) {
            return 0;
        }

        // 8 for the array, plus each frame's three names; a frame with no file name adds 0 for
        // that name.
        int i = 8;

        for (StackTraceElement element : stackTrace) {
            i += estimateTextSize(element.getClassName());
            i += estimateTextSize(element.getFileName());
            i += estimateTextSize(element.getMethodName());
        }

        return i;
    }

    private int estimateTextSize(String text) {
        if (text == null) {
            return 0;
        }

        // Example: "run" gives 16 + 6 + 12 = 34; null gives 0.
        int i = 16 + 2 * text.length();
        int j = 12;

        return i + j;
    }

}
