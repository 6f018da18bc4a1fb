package org.tmatesoft.translator.sync;

/**
 * Ref names users fetch to recover from an out of sync state.
 */
public final class SyncRefs {

    /**
     * The notes ref that maps Git commits to Subversion revisions (NoteMetadataStorage.MAPPING_REF).
     */
    public static final String NOTES_REF = "refs/svn/map";

    /**
     * Holds constants only; the private constructor blocks instantiation.
     */
    private SyncRefs() {
    }
}
