/*
 * Kinds of ref change, which ReferenceChangeInfo words as created, deleted and replaced.
 */
package org.tmatesoft.translator.push2;

enum ChangeType2 {
    CREATION,
    DELETION,
    UPDATE;
}
