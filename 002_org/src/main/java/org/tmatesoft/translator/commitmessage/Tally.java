/*
 * Vote counter for one shelf kind. total counts every recorded input, hits and misses alike, while
 * counts maps each distinct signature to the number of times it was recorded. The map is created
 * lazily on the first hit and is exposed read-only.
 */
package org.tmatesoft.translator.commitmessage;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.tmatesoft.translator.graph.OperationProvider;
import org.tmatesoft.translator.graph.ShelfKind;

public class Tally implements OperationProvider {
  private final ShelfKind kind;
  private int total;
  private Map counts;

  protected Tally(ShelfKind type) {
    kind = type;
    total = 0;
    counts = null;
  }

  @Override
  public ShelfKind provideOperation() {
    return this.kind;
  }


  public int getTotal() {
    return this.total;
  }

  private Map ensureCounts() {
    if (counts == null) {
      counts = new HashMap();
    }
    return this.counts;
  }

  public Map getCounts() {
    if (counts == null) {
      // Before the first hit there is no map, so an empty immutable map is returned.
      return Collections.emptyMap();
    }
    return Collections.unmodifiableMap(counts);
  }

  public void record(Signature data) {
    total = total + 1;
    // A null signature still raises the total, which makes it act like recordMiss.
    if (data == null) {
      return;
    }
    Integer count = (Integer) ensureCounts().get(data);
    if (count == null) {
      count = Integer.valueOf(0);
    }
    ensureCounts().put(data, Integer.valueOf(count.intValue() + 1));
  }

  public void recordMiss() {
    total = total + 1;
  }
}
