/*
 * Manages the file through which a background daemon publishes its DaemonInfo to the process that
 * launched it, along with a lock file next to it. The daemon side calls writePidFile, which writes
 * to a temporary file in the same directory, checks a deadline and then replaces the pid file by
 * delete plus rename. The launching side calls waitForDaemon, which polls until the file becomes
 * readable and then rereads it while its content is not valid. Every path comes from the canonical
 * file fixed in the constructor, and read failures yield a placeholder DaemonInfo instead of an
 * exception. The short names near the end delegate one-to-one to the longer ones.
 */
package org.tmatesoft.translator.process;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.hook2.ConflictPolicy;
import org.tmatesoft.translator.logging.Logger2;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.Version;

public class PidFile {

    /**
     * Poll period while waiting for the pid file to appear, the grace period added to the caller's
     * deadline, and the pause between rereads of an invalid file.
     */
    private static final int POLL_INTERVAL_MILLIS = 10;
    private static final int WAIT_TIMEOUT_MILLIS = 1500;
    private static final int RETRY_INTERVAL_MILLIS = 500;

    /**
     * Canonical form of the path given to the constructor; both the pid directory and the lock
     * file are derived from it.
     */
    @NotNull
    private File pidFile;

    public PidFile(@NotNull File pidFile) throws TranslatorException {
        try {
            // Canonicalizing resolves relative segments and symbolic links, so getPidDirectory and
            // getLockFile see the real parent directory; an IOException here becomes a
            // TranslatorException.
            this.pidFile = pidFile.getCanonicalFile();
        } catch (IOException e) {
            throw TranslatorException.wrap(e);
        }
    }

    /**
     * A directory, or a file that cannot be read, at this path counts as absent.
     */
    public boolean isReadable() {
        return getPidFile().isFile() && getPidFile().canRead();
    }

    public void deletePidFile() {
        try {
            // A failure is only logged, so callers such as moveToPidFile carry on regardless.
            SVNFileUtil.deleteFile(getPidFile());

            Logger2.getInstance().logFormatted("Pid file '%s' deleted.", getPidFile());
        } catch (SVNException e) {
            Logger2.getInstance().logExceptionFormatted(e, "Failed to delete pid file '%s'.", getPidFile());
        }
    }

    @NotNull
    public DaemonInfo waitForDaemon(long deadlineMillis, @NotNull ConflictPolicy conflictPolicy) throws TranslatorException {
        // Polls every POLL_INTERVAL_MILLIS until the file is readable or the clock passes
        // deadlineMillis plus WAIT_TIMEOUT_MILLIS; with a deadline of 10000 the last check happens
        // at or after 11500. checkCancelled runs on each pass so the policy can abort the wait,
        // and an interrupt is only logged before polling resumes.
        for (long now = System.currentTimeMillis(); ; now = System.currentTimeMillis()) {
            if (isReadable()) {
                break;
            }

            if (now >= deadlineMillis + WAIT_TIMEOUT_MILLIS) {
                break;
            }

            conflictPolicy.checkCancelled();

            try {
                Thread.sleep(POLL_INTERVAL_MILLIS);
            } catch (InterruptedException e) {
                    Logger2.getInstance().logException(e);
            }
        }

        // Checked again because the loop also ends on timeout.
        if (!isReadable()) {
            throw TranslatorException.create("Failed to launch background translation process: timeout waiting for pid file '%s'.", getPidFile());
        }

        DaemonInfo daemonInfo = readPid();

        Logger2.getInstance().logFormatted("Daemon info %s from file '%s'", daemonInfo, getPidFile());

        // At most two rereads, RETRY_INTERVAL_MILLIS apart, while the content is not valid; an
        // interrupted sleep uses up a retry without rereading. The last result is returned whether
        // or not it is valid.
        for (int retryCount = 2; !daemonInfo.isValid() && retryCount > 0; --retryCount) {
            conflictPolicy.checkCancelled();

            try {
                Thread.sleep(RETRY_INTERVAL_MILLIS);

                daemonInfo = readPid();

                Logger2.getInstance().logFormatted("Daemon info %s from file '%s'", daemonInfo, getPidFile());
            } catch (InterruptedException e) {
                Logger2.getInstance().logException(e);
            }
        }

        return daemonInfo;
    }

    @NotNull
    public DaemonInfo writePidFile(@NotNull DaemonInfo daemonInfo, long deadlineMillis) throws TranslatorException {
        final File tmpFile;
        Writer writer = null;

        try {
            File directory = getPidDirectory();
            // The temporary file is created in the pid file's own directory, named with the
            // product name as prefix and .pid as suffix, so the later rename stays within one
            // directory.
            tmpFile = File.createTempFile(String.format("%s.", Version.getInstance().getName()), ".pid", directory);
            writer = openWriter(tmpFile);
            daemonInfo.writeTo(writer);

            Logger2.getInstance().logFormatted("'%s' was written into temporary file '%s'", daemonInfo, tmpFile);
        } catch (IOException e) {
            Logger2.getInstance().logException(e);
            throw TranslatorException.wrap(e);
        } finally {
            // Closed before the deadline check and the rename, so the content is flushed before it
            // appears under the final name.
            closeQuietly(writer);
        }

        long curTimeMillis = System.currentTimeMillis();

        // A writer that finishes after deadlineMillis deletes its temporary file and fails instead
        // of publishing the pid; waitForDaemon on the other side gives up at the deadline plus
        // WAIT_TIMEOUT_MILLIS.
        if (curTimeMillis > deadlineMillis) {
            tmpFile.delete();

            throw TranslatorException.create("Time limit to write pid file '%s' exceeded; current time: %s, time limit: %s", getPidFile(), curTimeMillis, deadlineMillis);
        }

        moveToPidFile(tmpFile);

        // Returns what is now readable under the final name rather than the argument, so the
        // caller sees what a reader would see.
        return readPid();
    }

    @NotNull
    public DaemonInfo readPid() {
        BufferedReader reader = null;

        // Placeholder with -1 ids and null fields, returned unchanged when the file is missing; on
        // an IOException the same object is returned after readFrom has run, with whatever it set
        // before failing.
        DaemonInfo daemonInfo = new DaemonInfo(-1, -1, null, null);
        if (!getPidFile().exists()) {
            Logger2.getInstance().logFormatted("Pid file does not exist: %s", getPidFile());
            return daemonInfo;
        }

        try {
            reader = openReader(getPidFile());
            daemonInfo.readFrom(reader);
            return daemonInfo;
        } catch (IOException e) {
            Logger2.getInstance().logException(e);
            return daemonInfo;
        } finally {
            closeQuietly(reader);
        }
    }

    @NotNull
    public ExclusiveLock getLock() throws TranslatorException {
        return ExclusiveLock.acquire(getLockFile(pidFile));
    }

    /**
     * May return null, as the annotation states, when tryAcquire yields no lock; getLock instead
     * returns a lock or throws.
     */
    @Nullable
    public ExclusiveLock findLock() {
        return ExclusiveLock.tryAcquire(getLockFile(pidFile));
    }

    /**
     * Replaces the last extension of the file name with .lock in the same directory: daemon.pid
     * gives daemon.lock, a.b.pid gives a.b.lock, and a name with no dot, such as daemon, gives
     * daemon.lock. Dots in directory names are ignored because only getName is searched.
     */
    @NotNull
    public static File getLockFile(@NotNull File pidFile) {
        File lockDir = pidFile.getParentFile();
        String lockName = pidFile.getName();
        int dotIndex = lockName.lastIndexOf(".");
        if (dotIndex < 0) {
            lockName += ".lock";
        } else {
            lockName = lockName.substring(0, dotIndex) + ".lock";
        }
        return new File(lockDir, lockName);
    }

    private void moveToPidFile(@NotNull File tmpFile) {
        // The old pid file is removed first, so between these two steps a reader finds no file and
        // waitForDaemon keeps polling.
        deletePidFile();

        try {
            // A failed rename is logged and not rethrown; writePidFile then reads back whatever
            // the final path holds.
            SVNFileUtil.rename(tmpFile, getPidFile());
        } catch (SVNException e) {
            Logger2.getInstance().logException(e);
        }

        Logger2.getInstance().logFormatted("'%s' renamed to '%s'", tmpFile, getPidFile());
    }

    @NotNull
    private Writer openWriter(@NotNull File file) throws IOException {
        return new FileWriter(file);
    }

    @NotNull
    private BufferedReader openReader(@NotNull File file) throws FileNotFoundException {
        return new BufferedReader(new FileReader(file));
    }

    /**
     * Null is skipped so finally blocks can pass a stream that was never opened; close failures
     * are only logged.
     */
    private void closeQuietly(@Nullable Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            Logger2.getInstance().logException(e);
        }
    }

    @NotNull
    public File getPidFile() {
        return pidFile;
    }

    @NotNull
    public File getPidDirectory() {
        return getPidFile().getParentFile();
    }

    // The names under which the daemon and its client use this file.

    public DaemonInfo write(@NotNull DaemonInfo daemonInfo, long deadlineMillis) throws TranslatorException {
        return writePidFile(daemonInfo, deadlineMillis);
    }

    @NotNull
    public DaemonInfo read() {
        return readPid();
    }

    /**
     * Same as isReadable, so a file that exists but cannot be read reports false.
     */
    public boolean exists() {
        return isReadable();
    }

    public void delete() {
        deletePidFile();
    }

    @NotNull
    public File getFile() {
        return getPidFile();
    }

    /**
     * Returns findLock's result, which may be null.
     */
    @Nullable
    public ExclusiveLock tryLock() {
        return findLock();
    }

    @NotNull
    public ExclusiveLock lock() throws TranslatorException {
        return getLock();
    }
}
