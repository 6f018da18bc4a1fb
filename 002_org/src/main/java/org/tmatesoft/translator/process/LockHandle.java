/*
 * Provides locks on a file that hold across threads of this JVM and across processes. One handle
 * exists per canonical path, kept in a static map of weak references, so callers for the same path
 * share its ReentrantLock; the thread holding that lock also holds an OS FileLock on the file.
 * Nested acquires by one thread only raise the hold count, and release gives up the file lock only
 * on the outermost call.
 */
package org.tmatesoft.translator.process;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.nio.channels.FileLock;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.tmatesoft.translator.log.Log;
import org.tmatesoft.translator.util.TranslatorException;

public class LockHandle {

    /**
     * Receives the weak references of handles that were garbage collected, so their map entries
     * can be purged.
     */
    private static final ReferenceQueue referenceQueue = new ReferenceQueue();
    /**
     * Maps canonical File to a WeakReference of its LockHandle; guarded by synchronizing on the
     * map itself.
     */
    private static final Map lockCache = new HashMap();
    
    // lock files, memory access

    public static LockHandle acquire(File file) throws TranslatorException {
        // Canonicalising makes different spellings of one path share a cache entry; if it fails
        // the absolute path is used instead.
        file = canonicalFile(file);
        Log.getInstance().logFormatted("Obtaining file lock on '%s'.", file);

        final LockHandle lock = getOrCreate(file);
        try {
            lock.lockFile();
        } catch (TranslatorException e) {
            Log.getInstance().logException(e);
            throw e;
        }
        Log.getInstance().logFormatted("Obtained file lock on '%s'", file);
        return lock;
    }

    /**
     * Returns null rather than throwing when another thread or process holds the lock or locking
     * fails.
     */
    public static LockHandle tryAcquire(File file) {
        file = canonicalFile(file);
        Log.getInstance().logFormatted("Trying to obtain file lock on '%s'.", file);

        final LockHandle lock = getOrCreate(file);

        try {
            if ( lock.tryLockFile() ) {
                Log.getInstance().logFormatted("Succeeded attempt to obtain file lock on '%s'", file);
                return lock;
            }
            Log.getInstance().logFormatted("Failed attempt to obtain file lock on '%s'", file);
        } catch (TranslatorException e) {
            Log.getInstance().logException(e);
        }
        return null;
    }

    private static File canonicalFile(File file) {
        try {
            return file.getCanonicalFile();
        } catch (IOException e) {
            return file.getAbsoluteFile();
        }
    }

    /**
     * A handle stays cached only while some caller keeps a strong reference; once collected, the
     * next call builds a fresh handle with its own memory lock.
     */
    private static LockHandle getOrCreate(File file) {
        LockHandle lock = null;
        synchronized (lockCache) {
            purgeClearedReferences();
            final WeakReference weakReference = (WeakReference) lockCache.get(file);
            if ( weakReference != null ) {
                lock = (LockHandle) weakReference.get();
            }
            if ( lock == null ) {
                lock = new LockHandle(file);
                lockCache.put(file,
                        new WeakReference(lock, referenceQueue));
            }
        }
        return lock;
    }

    /**
     * Callers must hold the lockCache monitor. Each cleared reference removes its entry by
     * identity after a scan of the whole map.
     */
    private static void purgeClearedReferences() {
        Reference clearedReference;
        while ((clearedReference = referenceQueue.poll()) != null) {
            final Iterator i = lockCache.entrySet().iterator();
            while (i.hasNext())
                if (((Map.Entry) i.next()).getValue() == clearedReference)
                    i.remove();
        }
    }

    private final File file;
    private final Lock memoryLock;
    private RandomAccessFile randomAccessFile;
    private FileLock fileLock;

    private LockHandle(File file) {
        super();

        this.file = file;
        this.memoryLock = new ReentrantLock();
    }


    public File getFile() {
        return file;
    }

    private void createFileIfAbsent() throws IOException {
        if ( file.createNewFile() ) {
            Log.getInstance().logFormatted("Created new file '%s'", file);
        }
    }

    private void lockFile() throws TranslatorException {
        try {
            // Taken before the file lock; the catch block unlocks it again so a failed acquire
            // does not leave the calling thread holding an extra hold.
            memoryLock.lock();

            // clean-up
            if(fileLock != null && !fileLock.isValid()) {
                closeRandomAccessFile();
                fileLock = null;
            }

            // On a nested acquire by the holding thread the file lock is still valid and is
            // reused, so the OS lock is taken once per handle. FileChannel.lock blocks until no
            // other process holds the file.
            if ( fileLock == null ) {
                createFileIfAbsent();
                // prepare lock
                randomAccessFile = new RandomAccessFile(file, "rw");
                fileLock = randomAccessFile.getChannel().lock();
                if ( fileLock == null ) {
                    throw TranslatorException.of("Null lock on file '%s'", file);
                }
            }

        } catch (Throwable e) {
            closeRandomAccessFile();

            fileLock = null;

            unlockMemory();

            throw TranslatorException.translate(e, "Failed to lock file '%s'.", file);
        }
    }

    private boolean tryLockFile() throws TranslatorException {
        try {
            // Fails at once if another thread holds the memory lock; a re-entrant call by the
            // holder succeeds and raises the hold count.
            if ( !memoryLock.tryLock() ) {
                return false;
            }

            if ( fileLock != null && fileLock.isValid() ) {
                return true;
            }

            if ( fileLock != null && !fileLock.isValid() ) {
                closeRandomAccessFile();
                fileLock = null;
            }

            if ( fileLock == null ) {
                createFileIfAbsent();
                // prepare lock
                randomAccessFile = new RandomAccessFile(file, "rw");
                // FileChannel.tryLock returns null when another process holds the file; the file
                // is then closed and the memory lock given back below.
                fileLock = randomAccessFile.getChannel().tryLock();
            }

            if ( fileLock != null ) {
                return true;
            }

            closeRandomAccessFile();

            unlockMemory();

            return false;
        } catch (Throwable e) {
            closeRandomAccessFile();

            fileLock = null;

            unlockMemory();

            Log.getInstance().logFormatted(e, "Failed attempt to lock file '%s'.", file);

            return false;
        }
    }

    public boolean release() {
        boolean result = true;
        Log.getInstance().logFormatted("Trying to release file lock on '%s'.", file);
        // A nested release only drops one hold; e.g. after two acquires by one thread the first
        // release leaves the file lock in place and the second frees it.
        if ( ((ReentrantLock) memoryLock).getHoldCount() > 1 ) {
            unlockMemory();
            return true;
        }
        try {
            if ( fileLock != null && fileLock.isValid() ) {
                fileLock.release();
                Log.getInstance().logFormatted("Released file lock on '%s'", file);
            } else {
                Log.getInstance().logFormatted("Can not release invalid file lock on '%s'", file);
            }
        } catch (Throwable e) {
            result = false;
            Log.getInstance().logFormatted(e, "Can not release invalid file lock on '%s'", file);
        } finally {
            closeRandomAccessFile();

            fileLock = null;

            unlockMemory();
        }
        return result;
    }

    private void closeRandomAccessFile() {
        if ( randomAccessFile != null ) {
            try {
                randomAccessFile.close();
                Log.getInstance().logFormatted("Closed random access file '%s'", file);
            } catch (Throwable e) {
                // ignore
                Log.getInstance().logFormatted(e, "Failed to close random access file '%s'", file);
            }
            randomAccessFile = null;
        }
    }

    /**
     * Failures such as the IllegalMonitorStateException that ReentrantLock throws for a thread
     * that does not hold it are logged, not rethrown.
     */
    private void unlockMemory() {
        if(memoryLock != null) {
            try {
                memoryLock.unlock();
            } catch (Throwable e) {
                // ignore
                Log.getInstance().logFormatted(e, "Failed to unlock memory lock %s", memoryLock);
            }
        }
    }

    @Override
    public String toString() {
        return "Lock [file=" + file + "; memory=" + memoryLock + "; fs=" + fileLock + ']';
    }

}
