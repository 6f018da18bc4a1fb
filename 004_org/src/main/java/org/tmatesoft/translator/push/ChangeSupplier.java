package org.tmatesoft.translator.push;

public interface ChangeSupplier {

  /**
   * Produces the change annotations.
   */
  AnnotationKind createChanges();

}
