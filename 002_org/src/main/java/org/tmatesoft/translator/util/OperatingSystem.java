/*
 * Operating systems the platform layer targets. Each is tied to a short string identifier that
 * getValue returns.
 */
package org.tmatesoft.translator.util;

public enum OperatingSystem {

    WINDOWS("win32"),
    LINUX("linux"),
    OSX("osx"),
    CYGWIN("cygwin");
    
    private String value;

    private OperatingSystem(String value) {
        this.value = value;
    }
    
    public String getValue() {
        return value;
    }
    
}
