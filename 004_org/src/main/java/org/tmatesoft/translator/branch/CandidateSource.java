/*
 * A resettable iterator of tail nodes with a known size, plus shared search limits.
 */
package org.tmatesoft.translator.branch;

import java.util.Iterator;

interface CandidateSource extends Iterator<TailNode> {
   int MAX_PRODUCT = 1 << 16;
   int MAX_DEPTH = 4;

   void reset();

   int size();
}
