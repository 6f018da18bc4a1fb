/*
 * Holds a commit id with optional pushed-commit info, metadata and parent ids. The first two are
 * filled lazily through the owning builder's lookups and then cached.
 */
package org.tmatesoft.translator.commitsync;

import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.internal.Log;

import java.util.Collections;
import java.util.Set;

import org.tmatesoft.translator.graph.CommitMetadata;
import org.tmatesoft.translator.graph.PushedCommit;

class ReferenceNode {
  private final CommitId refKey;
  private PushedCommit refInfo;
  private CommitMetadata refCommit;
  private Set parentRefs;
  private boolean hasParents;
  final ReferenceChangeBuilder owner;

  ReferenceNode(ReferenceChangeBuilder builder, CommitId refKey, PushedCommit refInfo, CommitMetadata refCommit, Set parentRefs) {
      this.owner = builder;
    this.refKey = refKey;
    this.refInfo = refInfo;
    this.refCommit = refCommit;

    // A null parent set becomes an empty set with hasParents false, so callers can tell parents
    // that are unknown from parents known to be empty.
    if(parentRefs == null) {
      this.parentRefs = Collections.emptySet();
      this.hasParents = false;
    } else {
      this.parentRefs = parentRefs;
      this.hasParents = true;
    }
  }

  final CommitId getRef() {
    return refKey;
  }

  final PushedCommit getInfo() {
    // A null resolve result is not cached, so each later call looks it up again.
    if(refInfo == null) {
      refInfo = owner.commitLookup.resolve(getRef());
    }

    return refInfo;
  }

  final CommitMetadata getCommit() {
    if(refCommit == null) {
      refCommit = owner.nodeResolver.lookupById(getRef());
    }

    return (CommitMetadata) Log.check(refCommit);
  }

  public Set getParentRefs() {
    return parentRefs;
  }

  public boolean hasParentRefs() {
    return hasParents;
  }
}
