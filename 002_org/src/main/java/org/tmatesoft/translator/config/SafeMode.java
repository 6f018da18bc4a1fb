package org.tmatesoft.translator.config;

public enum SafeMode {
    SVN_SAFE("svn"),
    GIT_SAFE("git"),
    AUTO("auto");

    private final String value;

    SafeMode(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
