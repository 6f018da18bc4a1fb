/*
 * Names the three run modes: install, import and sync.
 */
package org.tmatesoft.translator.chook;

public enum RunMode {
    INSTALL,
    IMPORT,
    SYNC
}
