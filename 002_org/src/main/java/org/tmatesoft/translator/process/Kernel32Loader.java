/*
 * Loads the Windows Kernel32 library through JNA once, when the class initialises, with Unicode
 * options. getKernel32 returns null on other platforms or when loading throws, so callers must
 * check for null.
 */
package org.tmatesoft.translator.process;

import com.sun.jna.Native;
import com.sun.jna.win32.W32APIOptions;

import org.tmatesoft.translator.process.win32.IKernel32;
import org.tmatesoft.translator.util.PlatformSupport;

public class Kernel32Loader {

    private static final IKernel32 kernel32;

    static {
        IKernel32 k32;
        if ( PlatformSupport.isWindows ) {
            try {
                k32 = (IKernel32) Native.loadLibrary("Kernel32", IKernel32.class, W32APIOptions.UNICODE_OPTIONS);
            } catch (Exception e) {
                k32 = null;
            }
        } else {
            k32 = null;
        }
        kernel32 = k32;
    }

    public static IKernel32 getKernel32() {
        return kernel32;
    }

}
