/*
 * Pairs a ref's stored id with its tag-peeled id for ResolvedRefs.
 */
package org.tmatesoft.translator.chook;

import com.miratra.svngitkit.core.fetch.CommitId;

class TargetPair {

  final CommitId ref;
  final CommitId peeled;

  public TargetPair(CommitId ref, CommitId peeled) {
    this.ref = ref;
    this.peeled = peeled;
  }
}
