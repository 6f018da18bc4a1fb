/*
 * Gives mutual exclusion on a file both among threads of this process and among processes. acquire
 * and tryAcquire canonicalize the path, fetch the one shared instance for it from a weakly
 * referenced map, then take an in-memory ReentrantLock followed by an OS FileLock, creating the
 * file if needed; release undoes them in reverse. A thread may acquire again while holding the
 * lock: the existing FileLock is reused and only the hold count grows, so each acquire needs a
 * matching release on the same thread.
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

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.logging.Log2;
import org.tmatesoft.translator.util.TranslatorException;

public class ExclusiveLock {	
	private static final ReferenceQueue<ExclusiveLock> REFERENCE_QUEUE = new ReferenceQueue<ExclusiveLock>();	
	/**
	 * Weak values let an instance be collected once no caller holds it, while all holders of one
	 * path share one mutex; cleared references arrive on REFERENCE_QUEUE for cleanup.
	 */
	private static final Map<File, WeakReference<ExclusiveLock>> INSTANCES = new HashMap<File, WeakReference<ExclusiveLock>>();

	//acquire/tryAcquire
    @NotNull
	static public ExclusiveLock acquire(@NotNull File file) throws TranslatorException {
        file = canonicalize(file);
		Log2.getInstance().logFormatted("Obtaining file lock on '%s'.", file);
		final ExclusiveLock lock = getInstance(file);
		try {
			lock.lockFile();
		} catch(TranslatorException se) {
            Log2.getInstance().logThrowable(se);
			// The failure is logged here and still rethrown to the caller.
			throw se;
		}
		Log2.getInstance().logFormatted("Obtained file lock on '%s'", file);
		return lock;
	}
	
	@Nullable
    static public ExclusiveLock tryAcquire(@NotNull File file) {
        file = canonicalize(file);
        Log2.getInstance().logFormatted("Trying to obtain file lock on '%s'.", file);
        final ExclusiveLock lock = getInstance(file);
        try {
            if(!lock.tryLockFile()) {
                Log2.getInstance().logFormatted("Failed attempt to obtain file lock on '%s'", file);
                return null;
            } else {
                Log2.getInstance().logFormatted("Succeeded attempt to obtain file lock on '%s'", file);
                return lock;
            }
        } catch(TranslatorException se) {
            Log2.getInstance().logThrowable(se);
            return null;
        }
    }

    /**
     * The canonical form makes different spellings of one path share an instance; when it cannot
     * be resolved the absolute path is used instead.
     */
    private static File canonicalize(@NotNull File file) {
        try {
            return file.getCanonicalFile();
        } catch(IOException ie) {
            return file.getAbsoluteFile();
        }
    }

	@NotNull
    private static ExclusiveLock getInstance(File file) {              
        synchronized (INSTANCES) {
        	ExclusiveLock lock = null;
            // Stale entries are purged under the same monitor before lookup, so the map does not
            // keep growing with cleared references.
            expungeStaleRefs();        
            final WeakReference<ExclusiveLock> ref = INSTANCES.get(file);
            if (ref != null) {
                lock = ref.get();
            }
            if (lock == null) {
                lock =  new ExclusiveLock(file);
                INSTANCES.put(file, new WeakReference<ExclusiveLock>(lock, REFERENCE_QUEUE));
            }
            return lock;
        }
    }
    
    private static void expungeStaleRefs() {        
        Reference<? extends ExclusiveLock> reference = null;
        while ((reference = REFERENCE_QUEUE.poll()) != null) {
            for (final Iterator<Map.Entry<File, WeakReference<ExclusiveLock>>> iterator = INSTANCES.entrySet().iterator();
            		iterator.hasNext();) {            		
                // Identity comparison finds the entry whose weak reference was enqueued.
                if (iterator.next().getValue() == reference)
                    iterator.remove();
            }
        }
    }
	
	private final File file;	
	private final Lock mutex;
	private RandomAccessFile raf;
	private FileLock fileLock;
	
	private ExclusiveLock(@NotNull File file) {	
		this.file = file;
		this.mutex = new ReentrantLock();
	}
	
	@NotNull
	public File getFile() {
		return file;
	}
	
	private void createFileIfAbsent() throws IOException {
		if(file.createNewFile()) {
			Log2.getInstance().logFormatted("Created new file '%s'", file); 
		}
	}
	
	private void lockFile() throws TranslatorException {
		try {
			mutex.lock();
			// A FileLock that became invalid, for example because its channel closed, is dropped
			// and the file reopened below.
			if (fileLock != null && !fileLock.isValid()) {
				closeFile();
				fileLock = null;
			}
			// Skipped on a reentrant acquire: this thread already holds the FileLock, and locking
			// an overlapping region again within one process would throw.
			if(fileLock == null) {
				createFileIfAbsent();
				raf = new RandomAccessFile(file, "rw");
				// Blocks until no other process holds a lock on the file.
				fileLock = raf.getChannel().lock();
				if (fileLock == null) {
					throw TranslatorException.of("Null lock on file '%s'", file);
				}
			}
		} catch (Throwable fe) {
			// On any failure the mutex taken above is released and the file closed, so a failed
			// acquire leaves nothing held.
			closeFile();
			fileLock = null;
			unlockMutex();
			throw TranslatorException.translate(fe, "Failed to lock file '%s'.", file);
		} 
	}
	
	private boolean tryLockFile() {
		try {
			// Does not wait for another thread of this process; gives up at once instead.
			if(!mutex.tryLock()) {
				return false;
			}
			if (fileLock != null && fileLock.isValid()) {
				return true;
			}
			if (fileLock != null && !fileLock.isValid()) {				
				closeFile();
				fileLock = null;
			}
			if (fileLock == null) {				
				createFileIfAbsent();
				raf = new RandomAccessFile(file, "rw");
				// tryLock returns null when another process holds the lock; the file and mutex are
				// then released below.
				fileLock = raf.getChannel().tryLock();
			}
			if (fileLock != null) {
				return true;
			} 
			closeFile();
			unlockMutex();
			return false;			
		} catch(Throwable fe) {
			closeFile();
			fileLock = null;					
			unlockMutex();
			Log2.getInstance().logWithCause(fe, "Failed attempt to lock file '%s'.", file);
			return false;
		}
	}
	
	public boolean release() {
		boolean released = true;
		Log2.getInstance().logFormatted("Trying to release file lock on '%s'.", file);
		// getHoldCount counts this thread's holds; above one an outer acquire is still active, so
		// only the count drops and the FileLock stays.
		if (((ReentrantLock) mutex).getHoldCount() > 1) {
			unlockMutex();
			return true;
		}
		try {
			if (fileLock != null && fileLock.isValid()) {
				fileLock.release();
				Log2.getInstance().logFormatted("Released file lock on '%s'", file);
			} else {
				Log2.getInstance().logFormatted("Can not release invalid file lock on '%s'", file);
			}
		} catch(Throwable fe) {
			released = false;
			Log2.getInstance().logWithCause(fe, "Can not release invalid file lock on '%s'", file);
		} finally {
			// Runs even when FileLock.release throws, so the file is closed and the mutex freed;
			// the result is false only in that case.
			closeFile();
			fileLock = null;
			unlockMutex();
		}		
		return released;
	}
	
	
	private void closeFile() {
		if (raf != null) {
			try {
				raf.close();
				Log2.getInstance().logFormatted("Closed random access file '%s'", file);
			} catch (Throwable th) {
				Log2.getInstance().logWithCause(th, "Failed to close random access file '%s'", file);
			}
			raf = null;
		}		
	}
	
	private void unlockMutex() {
		if (mutex != null) {
			try {
				mutex.unlock();
			} catch (Throwable th) {
				Log2.getInstance().logWithCause(th, "Failed to unlock memory lock %s", mutex);
			}
		}		
	}
	
	@Override
	public String toString() {
		return "Lock [file=" + file + "; memory=" + mutex + "; fs=" + fileLock + ']';		
	}
		 	
}
