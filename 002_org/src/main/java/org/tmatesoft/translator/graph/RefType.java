/*
 * Lists the three kinds a reference key can have: branch, tag or shelf.
 */
package org.tmatesoft.translator.graph;

public enum RefType {
  BRANCH, TAG, SHELF
}
