/*
 * Two-valued mode carried by CopyPair; chaining two pairs yields CREATE when either of them is
 * CREATE.
 */
package org.tmatesoft.translator.commit;

public enum CopyMode {
  CREATE,
  NOT_CREATE
}
