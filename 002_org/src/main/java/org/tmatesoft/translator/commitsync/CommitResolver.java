/*
 * Commit metadata lookup that checks an override map first and falls back to a
 * DefaultCommitReader. Overrides start empty, so until setOverrides is called every lookup reaches
 * the reader. Both lookup paths key the overrides by commit id.
 */
package org.tmatesoft.translator.commitsync;

import com.miratra.svngitkit.core.fetch.CommitId;

import java.util.Set;

import org.tmatesoft.translator.graph.CommitLookup;
import org.tmatesoft.translator.graph.CommitMetadata;
import org.tmatesoft.translator.graph.CommitNode;
import org.tmatesoft.translator.graph.DefaultCommitReader;

/**
 * {@code <p>Access to actual versions of commit metadata.</p>}
 */
public class CommitResolver implements CommitLookup {

  private final DefaultCommitReader source;
  private final OverrideMap overrides;

  public CommitResolver(DefaultCommitReader source) {
    this.source = source;
    this.overrides = new OverrideMap();
  }

  @Override
  public CommitMetadata lookupByNode(CommitNode node) {
    CommitId commitId = node.getCommitId();
    CommitMetadata metadata = overrides.get(commitId);
    if (metadata == null) {
      metadata = source.lookupByNode(node);
    }
    return metadata;
  }

  @Override
  public CommitMetadata lookupById(CommitId commitId) {
    CommitMetadata metadata = overrides.get(commitId);
    if (metadata == null) {
      metadata = source.lookupById(commitId);
    }
    return metadata;
  }

  /**
   * Replaces all earlier overrides instead of adding to them. Each element must be a
   * MutableTailNode.
   */
  public void setOverrides(Set overrides) {
    this.overrides.load(overrides);
  }
}
