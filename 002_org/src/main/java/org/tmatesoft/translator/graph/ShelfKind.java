package org.tmatesoft.translator.graph;

/**
 * The kinds of evidence a shelf matcher uses to tie a commit to a branch; a commit graph path keeps
 * one operation provider per kind.
 */
public enum ShelfKind {
  /**
   * Declaration order fixes ordinal() and values() for these kinds.
   */
  NATURAL_HISTORY,
  AUTHOR,
  TIME,
  MESSAGE_PREFIX,
  MERGE_COMMIT_MESSAGE
}
