package org.tmatesoft.translator.hook2;

/**
 * What part of a location a repository log query watches: its whole translation root, or only
 * the directories its branch layout binds.
 */
public enum LogScope {
    /**
     * Watches every path under the translation root, whether a branch layout binds it or not.
     */
    FROM_TRANSLATION_ROOT,
    FROM_BRANCHES_BINDING
}
