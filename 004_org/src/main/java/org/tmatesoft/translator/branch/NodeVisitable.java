/*
 * Something that can hand commits to a NodeVisitor.
 */
package org.tmatesoft.translator.branch;

public interface NodeVisitable {

  public void accept(NodeVisitor visitor);
}
