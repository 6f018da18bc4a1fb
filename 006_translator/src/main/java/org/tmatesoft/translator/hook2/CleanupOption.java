package org.tmatesoft.translator.hook2;

/**
 * What uninstalling a location deletes besides its hooks.
 */
public enum CleanupOption {
    /**
     * EnumSet and values() visit these in declaration order, so reordering changes that order.
     */
    DELETE_SVN_REFS,
    DELETE_SVN_DIRECTORY,
    DELETE_SVN_CONFIG_OPTIONS
}
