/*
 * Accepts a ref only when the layout maps its name to a branch binding whose SVN pattern matches
 * at least one configured pattern. Unmapped refs and an empty pattern list are both rejected.
 */
package org.tmatesoft.translator.graph;

import com.miratra.svngitkit.core.fetch.BranchBinding;

import java.util.List;

import org.tmatesoft.translator.chook.RepositoryLayout;

public class RefNameFilter implements CommitFilter {

    private final RepositoryLayout refMapper;
    private final List patterns;

    public RefNameFilter(RepositoryLayout refMapper, List patterns) {
        this.refMapper = refMapper;
        this.patterns = patterns;
    }

    @Override
    public boolean accepts(RefKey ref) {
        BranchBinding mappedRef = refMapper.findBinding(ref.getName());
        if (mappedRef == null) {
            return false;
        }

        String refWithoutPrefix = mappedRef.getSvnPattern();
        // Stops at the first matching pattern; pattern order does not change the result.
        for (String pattern : (List<String>) patterns) {
            if (BranchBinding.matchesPath(pattern, refWithoutPrefix)) {
                return true;
            }
        }
        return false;
    }

}
