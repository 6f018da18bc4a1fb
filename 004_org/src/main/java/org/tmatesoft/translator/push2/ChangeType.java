/*
 * Names the four kinds of change that a RevisionRef records.
 */
package org.tmatesoft.translator.push2;

public enum ChangeType {
    CREATION,
    MODIFICATION,
    DELETION,
    REPLACEMENT
}
