package org.tmatesoft.translator.commitmessage;

import java.util.List;

import org.tmatesoft.translator.graph.CommitMetadata;
import org.tmatesoft.translator.graph.OperationProvider;
import org.tmatesoft.translator.graph.ShelfKind;
import org.tmatesoft.translator.graph.TaskProvider;

/**
 * Lifecycle: createState creates an accumulator, the add methods feed it, then classify and
 * collectLinks read it.
 */
public interface Matcher2 {
  ShelfKind getKind();

  TaskProvider createKey(CommitMetadata record, int parentCount);

  OperationProvider createState();

  void addGroup(OperationProvider entry, Cluster bucket);

  void addCount(OperationProvider l, CountedEntry rawTipData);

  void addEntry(OperationProvider entry, BranchSegment segment);

  List collectLinks(OperationProvider tally, ShelfLevel level);

  ShelfLevel classify(OperationProvider entry);
}
