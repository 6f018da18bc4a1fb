package org.tmatesoft.translator.graph;

/**
 * The kind of ref update that a CommitFilter refused (twin of the 004 push.RejectionKind).
 */
public enum RefUpdateKind {
  /**
   * The constants follow declaration order, which ordinal() and values() expose.
   */
  DELETION,
  REPLACEMENT
}
