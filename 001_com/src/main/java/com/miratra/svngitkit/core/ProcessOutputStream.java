/*
 * Exposes a child process's stdout as an InputStream that turns the exit status into an
 * IOException. Each read variant delegates to the stdout pipe. Once the pipe reports end of
 * stream, the read waits for the process and throws if the exit code is non-zero. close shuts the
 * pipe and gives the process five seconds to exit before destroying it. skip, available and the
 * mark methods pass straight through without exit checks.
 */
package com.miratra.svngitkit.core;

import com.miratra.svngitkit.core.error.GitCommandException;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

public class ProcessOutputStream extends InputStream {

    private final InputStream stdout;
    private final Process process;

    private int exitCode;

    public ProcessOutputStream(InputStream stdout, Process process) {
        this.stdout = stdout;
        this.process = process;
        // Stays -1 until end of stream is reached and waitFor supplies the real code.
        this.exitCode = -1;
    }

    @Override
    public int read() throws IOException {
        int result = stdout.read();
        checkExitCode(result);
        return result;
    }

    @Override
    public int read(byte[] b) throws IOException {
        int result = stdout.read(b);
        checkExitCode(result);
        return result;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int result = stdout.read(b, off, len);
        checkExitCode(result);
        return result;
    }

    @Override
    public long skip(long n) throws IOException {
        return stdout.skip(n);
    }

    @Override
    public int available() throws IOException {
        return stdout.available();
    }

    @Override
    public void close() throws IOException {
        stdout.close();

        try {
            if (process.isAlive()) {
                // A process still running after 5 seconds is destroyed rather than left behind.
                if (!process.waitFor(5, TimeUnit.SECONDS)) {
                    process.destroy();
                }
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    @Override
    public void mark(int readlimit) {
        stdout.mark(readlimit);
    }

    @Override
    public void reset() throws IOException {
        stdout.reset();
    }

    @Override
    public boolean markSupported() {
        return stdout.markSupported();
    }

    /**
     * Any negative read result means end of stream. For example, exit code 128 becomes an
     * IOException wrapping a GitCommandException with code 128, while exit code 0 lets the -1
     * through to the caller.
     */
    private void checkExitCode(int result) throws IOException {
        if (result < 0) {
            try {
                exitCode = process.waitFor();
                if (exitCode != 0) {
                    // The exception is caught just below and wrapped, so callers receive it as an
                    // IOException, the only checked type that read may throw.
                    throw new GitCommandException(exitCode, "Process finished with non-zero exit code: " + exitCode);
                }
            } catch (InterruptedException e) {
                throw new IOException(e);
            } catch (GitCommandException e) {
                throw new IOException(e);
            }
        }
    }

}
