/*
 * Same one-method contract as ChangeSource: createChanges returns a ShelfKind.
 */
package org.tmatesoft.translator.push;


import org.tmatesoft.translator.graph.ShelfKind;
public interface ChangeSupplier {

  ShelfKind createChanges();

}
