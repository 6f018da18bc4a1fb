package org.tmatesoft.translator.push;

public interface ChangeSource {

  /**
   * Produces the change annotations.
   */
  AnnotationKind createChanges();

}
