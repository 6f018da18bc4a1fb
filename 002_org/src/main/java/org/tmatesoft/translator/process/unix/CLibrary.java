/*
 * JNA mapping of the C library's getpid, kill and execlp functions, used by JnaPlatform for native
 * process calls.
 */
package org.tmatesoft.translator.process.unix;

import com.sun.jna.Library;

@SuppressWarnings("JniMissingFunction")
public interface CLibrary extends Library {
    int getpid();
    int kill(int pid, int signal);
    int execlp(CharSequence file, CharSequence... args);
}
