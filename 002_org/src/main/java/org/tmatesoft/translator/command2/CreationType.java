package org.tmatesoft.translator.command2;

/**
 * <p>
 * Tells whether a reference modification creates the reference.
 * </p>
 */
public enum CreationType {
  CREATE,
  NOT_CREATE,
}
