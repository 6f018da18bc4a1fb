/*
 * Checks for, signals and identifies processes through the C library's `kill` and `getpid`, called
 * over JNA, and hands over to a plain `PosixProcessManager` whenever a native call fails or cannot
 * be made. The `library` handle is shared by all instances and is set once when the class loads.
 * Each overridden method tries the native call first and uses the fallback's command-line version
 * only on failure.
 */
package org.tmatesoft.translator.process.posix;

import com.sun.jna.Native;
import com.sun.jna.Platform;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.chook.GitRepositoryAccess;
import org.tmatesoft.translator.logging.Log2;
import org.tmatesoft.translator.util.OsType;
import org.tmatesoft.translator.process.unix.CLibrary;

public class JnaProcessManager extends PosixProcessManager {
    /**
     * Non-null only on FreeBSD, Linux, OpenBSD and macOS, and only when loading succeeded. Every
     * native call checks it for null first.
     */
    public static CLibrary library;

    private final PosixProcessManager posixFallback;

    static {
        try {
            if (Platform.isFreeBSD() || Platform.isLinux() || Platform.isOpenBSD() || Platform.isMac()) {
                // Binds the C library `c` to the `CLibrary` interface. Any `Throwable` here, such
                // as a missing native library, leaves the handle null instead of failing class
                // loading.
                library = Native.loadLibrary("c", CLibrary.class);
            }
        } catch (Throwable e) {
            library = null;
        }
    }

    public JnaProcessManager(@NotNull GitRepositoryAccess gitAccess, OsType osType) {
        super(gitAccess, osType);
        this.posixFallback = new PosixProcessManager(gitAccess, osType);
    }

    @Override
    protected boolean checkAtLeast(int pid) {
        if (pid <= 0) {
            return false;
        }
        // A native `kill` result of 0 means signal 9 was delivered. A nonzero result, or -1 from
        // `sendSignal`, goes to the fallback, which runs the `kill -9` command.
        if (sendSignal(pid, 9) == 0) {
            Log2.getInstance().debug("Platform JNA: process %s killed.", pid);
            return true;
        }
        Log2.getInstance().debug("Platform JNA: process was not %s killed.", pid);
        return posixFallback.checkAtLeast(pid);
    }

    @Override
    protected boolean checkSupported(int pid) {
        if (pid <= 0) {
            return false;
        }
        // signal 0 only checks that the process exists
        if (sendSignal(pid, 0) == 0) {
            Log2.getInstance().debug("Platform JNA: process %s is running.", pid);
            return true;
        }
        Log2.getInstance().debug("Platform JNA: process %s is not running.", pid);
        // The fallback first runs `kill -0` and then `ps` before it reports the process as gone.
        return posixFallback.checkSupported(pid);
    }

    @Override
    public int getPid() {
        // A positive native pid wins. Otherwise the fallback tries the launcher property, then
        // `/proc/self`, then the superclass.
        final int pid = findPidViaProcessHandle();
        if (pid > 0) {
            Log2.getInstance().debug("Platform JNA: current process pid is %s.", pid);
            return pid;
        }
        return posixFallback.getPid();
    }

    private int findPidViaProcessHandle() {
        if (library != null) {
            try {
                return library.getpid();
            } catch (Throwable e) {
                Log2.getInstance().error(e);
                return -1;
            }
        }
        return -1;
    }

    /**
     * Returns -1 when there is no library or the call throws. Callers then treat it the same as a
     * failed `kill`, whose nonzero result also sends them to the fallback.
     */
    private int sendSignal(int pid, int sig) {
        if (library != null) {
            try {
                return library.kill(pid, sig);
            } catch (Throwable e) {
                Log2.getInstance().error(e);
                return -1;
            }
        }
        return -1;
    }
}
