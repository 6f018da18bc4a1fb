package org.tmatesoft.translator.commit;

import java.util.Date;

import org.tmatesoft.translator.chook.RepositoryLayout;

/**
 * Commit data formatted for a repository layout and a node.
 */
public interface CommitDetails {
  String formatRef(RepositoryLayout layout);

  String formatNode(com.miratra.svngitkit.core.internal.authors.IdentityResolver node);

  Date getDate();
}
