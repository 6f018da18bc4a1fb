package org.tmatesoft.translator.repository;

public interface RepositoryCleaner{
  /**
   * Shared cleaner that does nothing.
   */
  RepositoryCleaner DEFAULT = new NoOpSyncStep();
  public void cleanup();

  /**
   * The cancellation checkpoint under the name the configure task calls it.
   */
  default void run() {
    cleanup();
  }
}
