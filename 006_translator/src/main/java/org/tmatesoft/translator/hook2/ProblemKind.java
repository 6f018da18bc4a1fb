package org.tmatesoft.translator.hook2;

/**
 * Kind of a problem the verification of a translated repository finds.
 */
public enum ProblemKind {
    /**
     * A commit that a translated Subversion revision maps to is missing in the Git repository.
     */
    SGT_1208;
}
