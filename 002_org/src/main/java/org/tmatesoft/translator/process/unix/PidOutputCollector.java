/*
 * Captures a child command's output as text and checks whether a given pid appears in it as a
 * whole, whitespace-delimited token.
 */
package org.tmatesoft.translator.process.unix;

import java.io.OutputStream;
import java.util.regex.Pattern;

class PidOutputCollector extends OutputStream {
    private final int pid;

    private StringBuilder buffer = new StringBuilder();

    PidOutputCollector(int pid) {
        this.pid = pid;
    }

    @Override
    public void write(int b) {
        // Each byte becomes one char by its low eight bits.
        buffer.append((char)(b & 0xFF));
    }

    public boolean matchesPid() {
        return Pattern.compile("(^|\\s)"+String.valueOf(pid)+"\\s", Pattern.MULTILINE).matcher(buffer).find();
    }

    @Override
    public String toString() {
        return buffer.toString();
    }
}
