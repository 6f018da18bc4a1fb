package com.miratra.svngitkit.core.commit;

import com.miratra.svngitkit.core.internal.GitContext;

import java.util.Collection;

/**
 * FileStateTracker that also treats any commit found in the context's commit cache as skipped.
 */
public class SkipAwareFileState extends FileStateTracker {

  public SkipAwareFileState(final GitContext context) {
    super(context);
  }

  public SkipAwareFileState(
      final GitContext context,
      final CommitId from,
      final CommitId to,
      final Collection pending) {
    super(context, from, to, pending);
  }

  @Override
  public boolean isSkipped(final CommitId id) {
    if (super.isSkipped(id)) {
      return true;
    }
    // context is still unset while the superclass constructor runs
    if (context == null) {
      return false;
    }
    // commits already known to the commit cache count as skipped
    if (context.getObjectResolver().findBinding(id) == null) {
      return false;
    }
    // The id is cached in the skipped set, so later checks skip the lookup and flush writes it
    // out.
    skipped.add(id);
    return true;
  }
}
