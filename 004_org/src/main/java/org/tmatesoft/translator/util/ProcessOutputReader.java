/*
 * Copies every byte from an input stream to an output stream in 128-byte chunks until end of
 * stream, run as a Runnable, typically on its own thread to drain a child process's output. A read
 * or write failure is logged and ends the copy. The output is flushed but never closed; closeInput
 * may be called from another thread to close the source.
 */
package org.tmatesoft.translator.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ProcessOutputReader implements Runnable {

    private final OutputStream output;
    private final InputStream input;

    public ProcessOutputReader(InputStream input, OutputStream output) {
        this.output = output;
        this.input = input;
    }

    @Override
    public void run() {
        byte[] b = new byte[128];
        try {
            // Only end of stream or an IOException leaves this loop, so the thread stays busy for
            // as long as the source stays open.
            while(true) {
                int read = input.read(b);
                if (read < 0) {
                    return;
                }
                output.write(b, 0, read);
            }
        } catch (IOException e) {
            org.tmatesoft.translator.logging.Log2.getInstance().error(e, "%s", e.getMessage());
        } finally {
            // Flushing in finally keeps already-copied bytes from sitting in a buffered output
            // after an error.
            try {
                if (output != null) {
                    output.flush();
                }
            } catch (IOException ignored) {
                // Ignored
            }
        }
    }

    /**
     * Closing the stream from another thread may unblock a pending read in run, which then ends
     * through the logged IOException path.
     */
    public void closeInput() {
        try {
            input.close();
        } catch (IOException e) {
            // Ignore
        }
    }
}
