/*
 * Supplies a ShelfKind of changes through its one method, createChanges.
 */
package org.tmatesoft.translator.push;


import org.tmatesoft.translator.graph.ShelfKind;
public interface ChangeSource {

  ShelfKind createChanges();

}
