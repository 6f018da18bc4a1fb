/*
 * Manages a pid file that records a background process's DaemonInfo, plus a sibling lock file. A
 * writer serialises the info into a temporary file in the same directory, checks its deadline,
 * then replaces the pid file by delete-and-rename and reads the result back. A reader polls until
 * the file is readable, then rereads up to twice while the content is not valid, running the
 * supplied cleaner on each pass. Locking goes to LockHandle on the path that lockFileFor derives.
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

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.log.Log;
import org.tmatesoft.translator.repository.RepositoryCleaner;
import org.tmatesoft.translator.util.Version;
import org.tmatesoft.translator.util.TranslatorException;

public class DaemonFile {

    private static final int POLL_INTERVAL_MS = 10;
    private static final int TIMEOUT_MS = 1500;
    private static final int RETRY_INTERVAL_MS = 500;

    private File file;

    /**
     * The path is canonicalised once so the pid file and its lock file resolve the same way
     * however the caller spelled them; an IOException here becomes a TranslatorException.
     */
    public DaemonFile(File file) throws TranslatorException {
        try {
            this.file = file.getCanonicalFile();
        } catch (IOException e) {
            throw TranslatorException.wrap(e);
        }
    }

    public boolean isReadable() {
        return getFile().isFile() && getFile().canRead();
    }

    public void deletePidFile() {
        try {
            SVNFileUtil.deleteFile(getFile());
            Log.getInstance().logFormatted("Pid file '%s' deleted.", getFile());
        } catch (SVNException e) {
            Log.getInstance().logFormatted(e, "Failed to delete pid file '%s'.", getFile());
        }
    }

    /**
     * timeoutMs is compared with System.currentTimeMillis, so it acts as an absolute deadline that
     * the wait extends by TIMEOUT_MS; e.g. a deadline of now+1000 keeps polling every
     * POLL_INTERVAL_MS for up to about 2500 ms. An interruption is logged and polling continues.
     */
    public DaemonInfo waitForDaemonInfo(long timeoutMs, RepositoryCleaner repositoryCleaner) throws TranslatorException {
        long currentTime = System.currentTimeMillis();
        while (!isReadable() && currentTime < timeoutMs + TIMEOUT_MS) {
            repositoryCleaner.cleanup();
            try {
                Thread.sleep(POLL_INTERVAL_MS);
            } catch (InterruptedException e) {
                Log.getInstance().logException(e);
            }
            currentTime = System.currentTimeMillis();
        }

        if ( !isReadable() ) {
            throw TranslatorException.of("Failed to launch background translation process: timeout waiting for pid file '%s'.",
                    getFile());
        }

        // A readable file may still hold invalid info, so up to two further reads follow,
        // RETRY_INTERVAL_MS apart, while isValid is false; the last result is returned even if
        // still invalid, so callers must check isValid.
        DaemonInfo daemonInfo = readDaemonInfo();
        Log.getInstance().logFormatted("Daemon info %s from file '%s'", daemonInfo, getFile());
        for (int retries = 2; !daemonInfo.isValid() && retries > 0; retries--) {
            repositoryCleaner.cleanup();
            try {
                Thread.sleep(RETRY_INTERVAL_MS);
                daemonInfo = readDaemonInfo();
                Log.getInstance().logFormatted("Daemon info %s from file '%s'", daemonInfo, getFile());
            } catch (InterruptedException e) {
                Log.getInstance().logException(e);
            }
        }
        return daemonInfo;
    }

    public DaemonInfo writeDaemonInfo(DaemonInfo daemonInfo, long timeoutMs) throws TranslatorException {
        File tempFile = null;
        Writer tempWriter = null;
        try {
            final File directory = getDirectory();
            // The temporary file is created in the pid file's own directory, so the later rename
            // stays within that directory.
            tempFile = File.createTempFile(String.format("%s.", Version.getInstance().getScriptName()), ".pid", directory);
            tempWriter = createWriter(tempFile);
            daemonInfo.writeTo(tempWriter);
            Log.getInstance().logFormatted("'%s' was written into temporary file '%s'", daemonInfo, tempFile);
        } catch (IOException e) {
            Log.getInstance().logException(e);
            throw TranslatorException.wrap(e);
        } finally {
            closeQuietly(tempWriter);
        }

        // The deadline is checked only after the content is written; past it, the temporary file
        // is removed and the existing pid file is left alone.
        final long currentTime = System.currentTimeMillis();
        if (currentTime > timeoutMs) {
            tempFile.delete();
            throw TranslatorException.of("Time limit to write pid file '%s' exceeded; current time: %s, time limit: %s", getFile(), currentTime, timeoutMs);
        }
        moveIntoPlace(tempFile);
        // Returns what is actually on disk rather than the argument, so a rename whose failure was
        // only logged shows up in the returned info.
        return readDaemonInfo();
    }

    public DaemonInfo readDaemonInfo() {
        BufferedReader reader = null;
        // Returned unchanged when the file is missing: pid and port -1 and an empty address, which
        // isValid rejects. On an IOException the same object comes back with whatever readFrom had
        // filled in before failing.
        final DaemonInfo daemonInfo = new DaemonInfo(-1, -1, null, null);

        if ( !getFile().exists() ) {
            Log.getInstance().logFormatted("Pid file does not exist: %s", getFile());
            return daemonInfo;
        }

        try {
            reader = createReader(getFile());
            return daemonInfo.readFrom(reader);
        } catch (IOException e) {
            Log.getInstance().logException(e);
            return daemonInfo;
        } finally {
            closeQuietly(reader);
        }
    }

    public LockHandle acquireLock() throws TranslatorException {
        return LockHandle.acquire(lockFileFor(file));
    }

    public LockHandle tryAcquireLock() {
        return LockHandle.tryAcquire(lockFileFor(file));
    }

    /**
     * Replaces the last extension with .lock in the same directory: 'daemon.pid' gives
     * 'daemon.lock', 'daemon' gives 'daemon.lock', and '.pid' gives '.lock'.
     */
    public static File lockFileFor(File file) {
        final File dir = file.getParentFile();
        final String name = file.getName();
        final int dotIndex = name.lastIndexOf(".");
        final String lockName;
        if (dotIndex < 0) {
            lockName = name + ".lock";
        } else {
            lockName = name.substring(0, dotIndex) + ".lock";
        }
        return new File(dir, lockName);
    }

    /**
     * The old pid file is deleted first so the rename has no existing target; a rename failure is
     * only logged, and the rename message is logged either way.
     */
    private void moveIntoPlace(File temporary) {
        deletePidFile();
        
        try {
            SVNFileUtil.rename(temporary, getFile());
        } catch (SVNException e) {
            Log.getInstance().logException(e);
        }

        Log.getInstance().logFormatted("'%s' renamed to '%s'", temporary, getFile());
    }

    private Writer createWriter(File file) throws IOException {
        return new FileWriter(file);
    }

    private BufferedReader createReader(File file) throws FileNotFoundException {
        return new BufferedReader(new FileReader(file));
    }

    private void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Log.getInstance().logException(e);
            }
        }
    }

    public File getFile() {
        return file;
    }

    public File getDirectory() {
        return getFile().getParentFile();
    }

    public boolean exists() {
        return getFile().exists();
    }

    public void delete() {
        deletePidFile();
    }

    public DaemonInfo read() {
        return readDaemonInfo();
    }

    public DaemonInfo write(DaemonInfo daemonInfo, long timeoutMs) throws TranslatorException {
        return writeDaemonInfo(daemonInfo, timeoutMs);
    }

    public LockHandle lock() throws TranslatorException {
        return acquireLock();
    }

    public LockHandle tryLock() {
        return tryAcquireLock();
    }
}
