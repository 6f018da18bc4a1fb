package org.tmatesoft.translator.detect;

import org.tmatesoft.translator.graph.CommitLookup;
import org.tmatesoft.translator.graph.TranslationPlan;
import org.tmatesoft.translator.tailsearch.AbstractTailNode;
import org.tmatesoft.translator.tailsearch.TailNode;

/**
 * {@code <p>Algorithms to detect the branch of a tail node using <em>refs</em>.</p>}
 */
public interface BranchDetector {

  /**
   * {@code <p>Look for the branch the given tail node belongs to.</p>}
   *
   * @param tailNode the {@link AbstractTailNode} to be processed.
   * @param plan the ref map with registered flags.
   * @param commitLookup the commit metadata lookup.
   * @return {@link TailNode} instance or {@code null} if this algorithm is not applicable.
   */
  TailNode detect(AbstractTailNode tailNode, TranslationPlan plan, CommitLookup commitLookup);

}
