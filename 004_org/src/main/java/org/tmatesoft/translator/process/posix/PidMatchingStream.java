/*
 * An `OutputStream` that collects a command's output so it can then be searched for one pid as a
 * whole whitespace-separated token.
 */
package org.tmatesoft.translator.process.posix;

import java.io.OutputStream;
import java.util.regex.Pattern;

class PidMatchingStream extends OutputStream {
    private final int pid;
    private StringBuilder out = new StringBuilder();

    PidMatchingStream(int pid) {
        this.pid = pid;
    }

    @Override
    public void write(int b) {
        // Keeps only the low 8 bits of each byte as a char, which reads ASCII digits correctly.
        this.out.append((char)(b & 0xFF));
    }

    public boolean containsPid() {
        // The pid must start a line or follow whitespace, and must be followed by whitespace. Pid
        // 12 matches "  PID\n   12\n" but not "123\n".
        final Pattern sPattern = Pattern.compile("(^|\\s)" + String.valueOf(pid) + "\\s", Pattern.MULTILINE);
        return sPattern.matcher(out).find();
    }

    public String toString() {
        return out.toString();
    }
}
