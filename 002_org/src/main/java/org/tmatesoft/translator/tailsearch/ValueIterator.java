package org.tmatesoft.translator.tailsearch;

import java.util.Iterator;

/**
 * Values for one slot. After reset it yields again from the start. cardinality feeds
 * TailSequenceSearch.getLimit().
 */
interface ValueIterator extends Iterator<TailNode> {
  int DEFAULT_DEPTH = 4;
  int STEP_LIMIT = 65536;

  void reset();

  int cardinality();
}
