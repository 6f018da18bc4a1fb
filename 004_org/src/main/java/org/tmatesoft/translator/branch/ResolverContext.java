/*
 * Gives the rules the ref updates plus the results stored so far, read live from the resolver's
 * map.
 */
package org.tmatesoft.translator.branch;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.push.CommitNode;
import org.tmatesoft.translator.push.RefUpdates;

class ResolverContext implements ResultLookup {

  final BranchResolver resolver;
  private final RefUpdates repository;

  ResolverContext(BranchResolver resolver, RefUpdates context) {
    this.resolver = resolver;
    this.repository = context;
  }

  @NotNull
  @Override
  public RefUpdates context() {
    return repository;
  }

  @Override
  public TailNode find(@NotNull CommitNode node) {
    return resolver.getBranch(node);
  }
}
