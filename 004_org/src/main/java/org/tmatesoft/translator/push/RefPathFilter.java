/*
 * Accepts a ref only when the layout finds a branch binding for it and the binding's path matches
 * at least one pattern. An unbound ref or an empty pattern list rejects.
 */
package org.tmatesoft.translator.push;

import com.miratra.svngitkit.core.fetch.BranchBinding;

import java.util.List;

import org.tmatesoft.translator.chook.RepositoryLayout;

public class RefPathFilter implements CommitFilter {

  private final RepositoryLayout refResolver;
  private final List<String> refPatterns;

  public RefPathFilter(RepositoryLayout refResolver, List<String> refPatterns) {
    this.refResolver = refResolver;
    this.refPatterns = refPatterns;
  }

  @Override
  public boolean accepts(Ref2 ref) {
    final BranchBinding binding = refResolver.findBinding(ref.getRef());
    if (binding == null) {
      return false;
    }

    final String path = binding.getPath();
    // Patterns are tried in list order, and the first match accepts.
    for (final String pattern : refPatterns) {
      if (BranchBinding.matchesPath(pattern, path)) {
        return true;
      }
    }

    return false;
  }

}
