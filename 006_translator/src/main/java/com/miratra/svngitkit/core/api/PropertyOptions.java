package com.miratra.svngitkit.core.api;

/**
 * Which Subversion properties a location translates (the [svn] process* switches of its
 * LocationOptions). SyncHelper.createMatcher turns them into the filters that keep the Git files
 * generated from those properties (.gitignore, .gitsvnextmodules, .gitattributes, ...) out of
 * Subversion commits, the way the core's SvnCommitter does from the same settings.
 */
public class PropertyOptions {
    /**
     * All switches are final, so an instance never changes after construction.
     */
    private final boolean processExternals;
    private final boolean processIgnores;
    private final boolean processEols;
    private final boolean processTags;
    private final boolean processOtherProperties;

    /**
     * Five booleans in a row, so a swapped argument still compiles. Each one sets the field of the
     * same name, in the order listed.
     */
    public PropertyOptions(boolean processExternals, boolean processIgnores, boolean processEols,
                           boolean processTags, boolean processOtherProperties) {
        this.processExternals = processExternals;
        this.processIgnores = processIgnores;
        this.processEols = processEols;
        this.processTags = processTags;
        this.processOtherProperties = processOtherProperties;
    }

    /**
     * Each getter returns its switch exactly as it was given to the constructor.
     */
    public boolean isProcessExternals() {
        return processExternals;
    }

    public boolean isProcessIgnores() {
        return processIgnores;
    }

    public boolean isProcessEols() {
        return processEols;
    }

    public boolean isProcessOtherProperties() {
        return processOtherProperties;
    }
}
