package org.tmatesoft.translator.commitsync;

/**
 * Path change kinds combined by PathChange.merge.
 */
public enum ChangeKind {
  /**
   * Newly added node, possibly with copy source.
   */
  CREATION,
  /**
   * Modification of an existing node.
   */
  MODIFICATION,
  /**
   * Removal of the path; a later CREATION turns it into {@code REPLACEMENT}.
   */
  DELETION,
  /**
   * CREATION following a DELETION of the same path.
   */
  REPLACEMENT
}
