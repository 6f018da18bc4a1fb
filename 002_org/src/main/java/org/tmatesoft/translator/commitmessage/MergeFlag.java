/*
 * Lists the two flags a BranchPattern can attach to its matches.
 */
package org.tmatesoft.translator.commitmessage;

enum MergeFlag
{
    MERGE_TO_MASTER, LOOKS_LIKE_SHELF;
}
