/*
 * An EntryFilter whose accept answers false on every call, whatever the repository, fetch state,
 * binding, entry or mappings, so each entry it is asked about is rejected.
 */
package org.tmatesoft.translator.repository;

import com.miratra.svngitkit.core.fetch.BranchBinding;
import com.miratra.svngitkit.core.internal.RevisionEntry;
import com.miratra.svngitkit.core.internal.FetchState;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.internal.filter.EntryFilter;

import java.util.List;

final class RejectingHandler implements EntryFilter {

    @Override
    public boolean accept(GitSvnRepository repo, FetchState tr, BranchBinding direction,
                     RevisionEntry group, List storedMappings, boolean isNew2, boolean isNew3) {

        return false; // rejecting
    }
}
