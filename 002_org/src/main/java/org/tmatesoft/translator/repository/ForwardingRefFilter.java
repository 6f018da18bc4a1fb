package org.tmatesoft.translator.repository;

import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.fetch.Ref2;
import com.miratra.svngitkit.core.fetch.RefUpdate2;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.internal.filter.RepositoryListener;

import java.util.Set;

import org.tmatesoft.translator.log.Log;

/**
 * Writes the ref changes of an asynchronous fetch. The fetch is limited to the local refs that
 * map to Subversion when it starts: those are written as the fetch would write them, changes of
 * any other ref are left out.
 */
class ForwardingRefFilter implements RepositoryListener {

    private final SyncLocation location;
    private final Set refs;

    ForwardingRefFilter(SyncLocation location, Set refs) {
        this.location = location;
        this.refs = refs;
    }

    @Override
    public void updateRef(GitSvnRepository repository, Ref2 ref, CommitId commitId, boolean ignoreUnmergedWarning) {
        // Only refs in the set given to the constructor are written; a change to any other ref is
        // logged and dropped.
        if (!refs.contains(ref)) {
            Log.get().log("%s: '%s' is not a local ref of this fetch, not updated.", location.getGitDir(), ref);
            return;
        }
        RefUpdate2.setRefKeepLog(repository, ref, commitId, ignoreUnmergedWarning);
        // The repository is reopened after every written update. A deletion does not reopen it.
        repository.reopenRepository();
    }

    @Override
    public void deleteRef(GitSvnRepository repository, Ref2 ref) {
        // Deletions follow the same rule as updates: a ref outside the set is logged and kept.
        if (!refs.contains(ref)) {
            Log.get().log("%s: '%s' is not a local ref of this fetch, not deleted.", location.getGitDir(), ref);
            return;
        }
        RefUpdate2.setRef(repository, ref);
        repository.removeRef(ref);
    }
}
