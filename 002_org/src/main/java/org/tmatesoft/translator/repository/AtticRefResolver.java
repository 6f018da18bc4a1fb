package org.tmatesoft.translator.repository;

import com.miratra.svngitkit.core.internal.RefResolver;
import com.miratra.svngitkit.core.internal.ResolveContext;
import com.miratra.svngitkit.core.model.BranchMapping;
import com.miratra.svngitkit.core.fetch.Ref2;

/**
 * Resolves refs under refs/svn/attic/ for a mapping path, with the revision appended.
 */
class AtticRefResolver implements RefResolver {

    private static final String ATTIC_PREFIX = "refs/svn/attic/";

    private final RepositoryLayout refStore;

    public AtticRefResolver(RepositoryLayout refStore) {
        this.refStore = refStore;
    }

    @Override
    public Ref2 resolve(ResolveContext context, BranchMapping location, long revision) {
        final Ref2 baseRef = refStore.createBinding(location.getPath(), ATTIC_PREFIX).getRefName();
        return Ref2.fromName(baseRef.getName() + "/" + revision);
    }
}
