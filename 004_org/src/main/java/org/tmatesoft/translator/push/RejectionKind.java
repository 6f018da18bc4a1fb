/*
 * Tells RejectedRefUpdateException whether refused refs were deletions or replacements.
 */
package org.tmatesoft.translator.push;

public enum RejectionKind {
  DELETION,
  REPLACEMENT
}
