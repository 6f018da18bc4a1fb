/*
 * Choices for how a push treats non-fast-forward ref updates.
 */
package org.tmatesoft.translator.graph;

public enum PushMode {
  IGNORE_NON_FAST_FORWARD_UPDATES,
  DETECT_NON_FAST_FORWARD_UPDATES,
  REJECT_NON_FAST_FORWARD_UPDATES
}
