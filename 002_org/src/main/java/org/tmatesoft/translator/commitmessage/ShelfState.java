/*
 * Mutable per-group state that ShelfStrategy creates in createState, fills in addGroup and reads
 * in collectLinks and classify. The candidate list is created lazily on first access, so
 * getEntries never returns null.
 */
package org.tmatesoft.translator.commitmessage;

import java.util.ArrayList;
import java.util.List;

import org.tmatesoft.translator.commitsync.BranchCandidate;
import org.tmatesoft.translator.graph.OperationProvider;
import org.tmatesoft.translator.graph.ShelfKind;

class ShelfState implements OperationProvider {
  int mode;
  int size;
  boolean hasCandidates = false;

  private List entries;

  @Override
  public ShelfKind provideOperation() {
    return ShelfKind.NATURAL_HISTORY;
  }

  public List getEntries() {
    if (entries == null) {
      entries = new ArrayList();
    }
    return entries;
  }

  final void addEntry(BranchCandidate entry) {
    getEntries().add(entry);
  }
}
