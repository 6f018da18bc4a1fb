package org.tmatesoft.translator.repository;

/**
 * The shared cleaner behind RepositoryCleaner.DEFAULT: there is nothing to clean up.
 */
final class NoOpSyncStep implements RepositoryCleaner {

  /**
   * This never throws, so a cancellation check that runs it never stops the work.
   */
  public void cleanup() {
  }
}
