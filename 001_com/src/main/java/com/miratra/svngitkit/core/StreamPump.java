/*
 * Copies one input stream into one output stream as a Runnable, so the copy can run on a pool
 * thread. A copy failure is logged and stored for rethrowFailure. The optional semaphore gets one
 * permit when the copy ends, and closeInput lets the owner close the source afterwards.
 */
package com.miratra.svngitkit.core;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.FileUtil;
import com.miratra.svngitkit.core.internal.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Semaphore;

public final class StreamPump implements Runnable {
    private final String name;
    private final OutputStream output;
    private final Semaphore semaphore;
    private final InputStream input;

    /**
     * Written by the pump thread before the permit is released and read by the owner after
     * acquiring it; the semaphore orders the write before the read.
     */
    private IOException failure;

    public StreamPump(String name, InputStream input, OutputStream output, Semaphore semaphore) {
        this.name = name;
        this.output = output;
        this.semaphore = semaphore;
        this.input = input;
    }

    @Override
    public void run() {
        try {
            FileUtil.copyStream(input, output);
        } catch (GitKitException2 gitKitException) {
            Log.getLogger().error(gitKitException.getMessage(), gitKitException);
            failure = new IOException(gitKitException);
        } finally {
            if (semaphore != null) {
                // The permit is released before the flush, so a waiting caller can resume while
                // the final flush is still running.
                semaphore.release();
            }
            if (output != null) {
                try {
                    output.flush();
                } catch (IOException ignored) {
                }
            }
        }
    }

    @Override
    public String toString() {
        return name;
    }

    public void rethrowFailure() throws GitKitException2 {
        if (failure != null) {
            throw GitKitException2.wrap(failure);
        }
    }

    /**
     * Any exception from closing is ignored, because this is called from cleanup paths.
     */
    public void closeInput() {
        try {
            input.close();
        } catch (IOException ignored) {
        }
    }

}
