// Stands in for the SSH library (com.trilead.ssh2): the debug logger it writes to.
package com.trilead.ssh2;

public interface DebugLogger {

    void log(int level, String className, String message);
}
