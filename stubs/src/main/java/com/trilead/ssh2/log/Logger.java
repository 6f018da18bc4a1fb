// Stands in for the SSH library (com.trilead.ssh2): where its log output goes and whether it is on.
package com.trilead.ssh2.log;

import com.trilead.ssh2.DebugLogger;

public class Logger {

    public static volatile boolean enabled = false;
    public static volatile DebugLogger logger = null;
}
