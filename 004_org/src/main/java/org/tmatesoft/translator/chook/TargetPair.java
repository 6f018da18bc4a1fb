package org.tmatesoft.translator.chook;

import com.miratra.svngitkit.core.model.GitId;

/**
 * Pairs the id a ref names directly with the id reached after peeling tags.
 */
class TargetPair {

  final GitId ref;
  final GitId peeled;

  public TargetPair(GitId ref, GitId peeled) {
    this.ref = ref;
    this.peeled = peeled;
  }
}
