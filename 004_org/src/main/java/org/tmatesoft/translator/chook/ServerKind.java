/*
 * Lists the Git server kinds and their custom hooks directory name.
 */
package org.tmatesoft.translator.chook;

public enum ServerKind {

    GITLAB,
    BITBUCKET_SERVER,
    GERRIT;

    public static final String CUSTOM_HOOKS_DIR = "custom_hooks";

}
