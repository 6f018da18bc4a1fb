/*
 * Options a merge-message rule can carry: fixed master target, shelf-like match.
 */
package org.tmatesoft.translator.merge;

enum MergeFlag {
    MERGE_TO_MASTER,
    LOOKS_LIKE_SHELF
}
