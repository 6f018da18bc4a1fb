package org.tmatesoft.translator.graph;

/**
 * Provides a shelf operation kind.
 */
public interface TaskProvider {

    ShelfKind provideOperation();

}
