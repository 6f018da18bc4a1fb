/*
 * Enumerates kinds of change that a CommitContext carries; it has one constant.
 */
package org.tmatesoft.translator.chook;

public enum ChangeKind {

    SGT_1208
}
