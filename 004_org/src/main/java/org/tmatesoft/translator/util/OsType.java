/*
 * Lists the supported host operating systems, each paired with a short name that also names its
 * per-platform resource directory.
 */
package org.tmatesoft.translator.util;

public enum OsType {
    WINDOWS("win32"),
    LINUX("linux"),
    OSX("osx"),
    CYGWIN("cygwin");

    private String osName;

    OsType(String osName) {
        this.osName = osName;
    }

    public String getOsName() {
        return osName;
    }

    /**
     * The per-platform resource directory name (006 hook2.HookInstaller's hook templates).
     */
    public String getDirectoryName() {
        return getOsName();
    }
}
