/*
 * Builds per-revision attic refs for branch bindings, relying on a RepositoryLayout for every
 * lookup. atticRefName creates a binding from the branch's SVN pattern under the refs/svn/attic/
 * prefix and appends the revision to that binding's Git reference name. mapToLocal hands the ref
 * straight to the same layout.
 */
package org.tmatesoft.translator.chook;

import com.miratra.svngitkit.core.fetch.BranchBinding;
import com.miratra.svngitkit.core.fetch.Ref2;
import com.miratra.svngitkit.core.internal.AtticRefFactory;
import com.miratra.svngitkit.core.internal.BranchInfo;

import org.jetbrains.annotations.NotNull;

class AtticRefResolver implements AtticRefFactory {

    private static final String ATTIC_REF_PREFIX = "refs/svn/attic/";

    private final RepositoryLayout refs;

    public AtticRefResolver(@NotNull RepositoryLayout refs) {
        this.refs = refs;
    }

    @NotNull
    @Override
    public Ref2 atticRefName(@NotNull BranchInfo context,
               @NotNull BranchBinding ref,
               long revision) {

        // The binding is created from ref.getSvnPattern() under ATTIC_REF_PREFIX, and its root ref is the base
        // for the result.
        Ref2 bindingRoot = refs
                .createBinding(ref.getSvnPattern(), ATTIC_REF_PREFIX)
                .getGitReference();

        // If the root ref is named R, revision 42 gives R/42; the revision is written in plain
        // decimal with no padding.
        Ref2 bindingRef = Ref2.fromName(bindingRoot.getName() + "/" + revision);

        return bindingRef;
    }

    @Override
    public Ref2 mapToLocal(@NotNull Ref2 ref) {
        return refs.mapToLocal(ref);
    }
}
