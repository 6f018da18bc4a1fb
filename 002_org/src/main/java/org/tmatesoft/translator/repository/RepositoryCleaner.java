package org.tmatesoft.translator.repository;

public interface RepositoryCleaner{
  /**
   * Shared cleaner that does nothing.
   */
  RepositoryCleaner DEFAULT = new NoOpSyncStep();
  public void cleanup();
}
