package org.tmatesoft.translator.command2;

import com.miratra.svngitkit.core.internal.MergeInfoDelta;

import org.tmatesoft.translator.commitsync.PathChange;

/**
 * <p>
 * Interface to provide info about a command.
 * </p>
 */
public interface ReferenceCommandView {
  TreeModification getTreeModification();

  PathChange getBranchModification();

  long getRevision();

  String getAuthorName();

  String getMessage();

  MergeInfoDelta getMergeInfo();
}
