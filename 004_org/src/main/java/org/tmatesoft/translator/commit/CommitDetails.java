/*
 * Describes a commit through its layout-formatted message, its resolver-formatted author and its
 * date.
 */
package org.tmatesoft.translator.commit;

import java.util.Date;

import org.tmatesoft.translator.chook.RepositoryLayout;

public interface CommitDetails {
  String formatMessage(RepositoryLayout layout);

  String formatAuthor(com.miratra.svngitkit.core.internal.authors.IdentityResolver node);

  Date getDate();
}
