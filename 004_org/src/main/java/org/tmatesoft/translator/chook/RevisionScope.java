package org.tmatesoft.translator.chook;

/**
 * Defines a revision reference style.
 */
public enum RevisionScope {

  LATEST_REVISION,

  METADATA_OF_PARENTS
}
