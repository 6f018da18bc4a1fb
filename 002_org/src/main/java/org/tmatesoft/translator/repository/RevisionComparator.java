/*
 * Orders mapping commits by ascending SVN revision, looking each one up in the commit-to-Metadata
 * map that sortAndRewrite builds; every compared commit must have an entry there.
 */
package org.tmatesoft.translator.repository;

import com.miratra.svngitkit.core.internal.Metadata;

import java.util.Comparator;
import java.util.Map;

import org.eclipse.jgit.revwalk.RevCommit;

class RevisionComparator implements Comparator {

  final Map mappings;
  final NoteMetadataStorage owner;

  RevisionComparator(NoteMetadataStorage owner, Map mappings) {
    this.owner = owner;
    this.mappings = mappings;
  }

  public int compareRevisions(RevCommit o1, RevCommit o2) {
    final Metadata m1 = (Metadata) mappings.get(o1);
    final Metadata m2 = (Metadata) mappings.get(o2);
    // The revision difference gives the order, so 5 against 7 yields -2.
    return (int) (m1.getRevision() - m2.getRevision());
  }

  @Override
  public int compare(Object o1, Object o2) {
    return compareRevisions((RevCommit) o1, (RevCommit) o2);
  }
}
