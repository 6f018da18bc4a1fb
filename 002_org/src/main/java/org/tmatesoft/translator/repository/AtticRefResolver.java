/*
 * Builds attic ref names for a branch location. It asks the layout to bind the location's SVN
 * pattern under refs/svn/attic/, takes the Git ref name of that binding, and appends a slash and
 * the revision. For example, revision 42 of a binding whose ref is R becomes R/42.
 */
package org.tmatesoft.translator.repository;

import com.miratra.svngitkit.core.internal.AtticRefFactory;
import com.miratra.svngitkit.core.internal.BranchInfo;
import com.miratra.svngitkit.core.fetch.BranchBinding;
import com.miratra.svngitkit.core.fetch.Ref2;
import org.tmatesoft.translator.chook.RepositoryLayout;

/**
 * Resolves refs under refs/svn/attic/ for a mapping path, with the revision appended.
 */
class AtticRefResolver implements AtticRefFactory {

    private static final String ATTIC_PREFIX = "refs/svn/attic/";

    private final RepositoryLayout refStore;

    public AtticRefResolver(RepositoryLayout refStore) {
        this.refStore = refStore;
    }

    @Override
    public Ref2 atticRefName(BranchInfo context, BranchBinding location, long revision) {
        final Ref2 baseRef = refStore.createBinding(location.getSvnPattern(), ATTIC_PREFIX).getGitReference();
        return Ref2.fromName(baseRef.getName() + "/" + revision);
    }
}
