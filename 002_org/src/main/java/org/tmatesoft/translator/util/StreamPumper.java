package org.tmatesoft.translator.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a stream into another on its own thread until the input ends or stop() is called.
 */
public class StreamPumper implements Runnable {

    private final InputStream input;
    private final OutputStream output;
    /**
     * Volatile so a stop() from another thread is seen by the loop. The flag is checked only
     * between reads, so a read that is blocked still waits for input or end of stream.
     */
    private volatile boolean stopped;

    public StreamPumper(InputStream input, OutputStream output) {
        this.input = input;
        this.output = output;
    }

    public void run() {
        final byte[] buffer = new byte[1024];
        try {
            while (!stopped) {
                final int read = input.read(buffer);
                if (read < 0) {
                    break;
                }
                // Writes hold the output's monitor, so pumpers that share one output never
                // interleave inside a chunk.
                synchronized (output) {
                    output.write(buffer, 0, read);
                }
            }
        } catch (IOException e) {
            // the process went away; what was read so far stays in the output
        }
    }

    public void stop() {
        stopped = true;
    }
}
