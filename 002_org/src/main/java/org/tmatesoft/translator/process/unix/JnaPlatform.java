/*
 * Answers process id and process-state queries by calling the C library directly through JNA. It
 * defers to a plain PosixPlatform whenever the native call is unavailable or does not return
 * success. The library is loaded once per class, and only on FreeBSD, Linux, OpenBSD and macOS.
 * Elsewhere, or if loading throws, libc stays null, every native helper returns -1 and each query
 * goes straight to the fallback.
 */
package org.tmatesoft.translator.process.unix;

import com.sun.jna.Native;
import com.sun.jna.Platform;

import org.tmatesoft.translator.log.Log;
import org.tmatesoft.translator.util.OperatingSystem;

public class JnaPlatform extends PosixPlatform {
    public static CLibrary libc;

    static {
        try {
            // Any Throwable from loading, such as an unavailable native library, is caught so
            // class initialization cannot fail; libc then stays null.
            if (Platform.isFreeBSD() || Platform.isLinux() || Platform.isOpenBSD() || Platform.isMac()) {
                libc = (CLibrary) Native.loadLibrary("c", CLibrary.class);
            }
        } catch (Throwable e) {
            libc = null;
        }
    }

    private final PosixPlatform fallback;

    public JnaPlatform(OperatingSystem platform) {
        super(platform);
        // The fallback shares the same operating system value and supplies the shell-command based
        // implementations.
        fallback = new PosixPlatform(platform);
    }

    @Override
    public int getPid() {
        int pid = getNativePid();
        if (pid > 0) {
            Log.getInstance().logFormatted("Platform JNA: current process pid is %s.", pid);
            return pid;
        }

        return fallback.getPid();
    }

    @Override
    protected boolean probeProcessAlive(int pid) {
        if (pid <= 0) {
            return false;
        }

        // Signal 9 is SIGKILL, so a zero result means the process existed and was sent the kill;
        // any other result retries through the fallback's shell kill.
        int killCode = sendSignal(pid, 9);
        if (killCode == 0) {
            Log.getInstance().logFormatted("Platform JNA: process %s killed.", pid);
            return true;
        }

        Log.getInstance().logFormatted("Platform JNA: process was not %s killed.", pid);
        return fallback.probeProcessAlive(pid);
    }

    @Override
    protected boolean probeProcessRunning(int pid) {
        if (pid <= 0) {
            return false;
        }

        int killCode = sendSignal(pid, 0);
        if (killCode == 0) {
            Log.getInstance().logFormatted("Platform JNA: process %s is running.", pid);
            return true;
        }

        Log.getInstance().logFormatted("Platform JNA: process %s is not running.", pid);
        return fallback.probeProcessRunning(pid);
    }

    private int sendSignal(int pid, int signal) {
        if (libc != null) {
            try {
                return libc.kill(pid, signal);
            } catch (Throwable e) {
                Log.getInstance().logException(e);
                return -1;
            }
        }
        return -1;
    }

    private int getNativePid() {
        if (libc != null) {
            try {
                return libc.getpid();
            } catch (Throwable e) {
                Log.getInstance().logException(e);
                return -1;
            }
        }
        return -1;
    }
}
