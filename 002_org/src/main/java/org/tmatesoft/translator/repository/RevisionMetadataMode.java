/*
 * Selects whether revision metadata comes from the latest revision or from the parents.
 */
package org.tmatesoft.translator.repository;

public enum RevisionMetadataMode {
  LATEST_REVISION,
  METADATA_OF_PARENTS,
}
