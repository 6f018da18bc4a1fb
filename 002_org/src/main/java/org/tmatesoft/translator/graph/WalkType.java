package org.tmatesoft.translator.graph;

/**
 * The stages of RefUpdateChecker's walk, in the order they run.
 */
enum WalkType {
  /**
   * setWalkType does not enforce this order. Callers must switch stages in sequence.
   */
  MERGE_BASE_WALK,
  PUSHABLE_COMMITS_WALK,
  SKIPPED_COMMITS_WALK,
  SKIPPED_COMMITS_WALK_LOAD_ALL,
  BOUNDARY_COMMITS_WALK
}
