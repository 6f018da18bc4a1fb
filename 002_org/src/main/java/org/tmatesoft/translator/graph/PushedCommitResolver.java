package org.tmatesoft.translator.graph;

import com.miratra.svngitkit.core.b.a;
import com.miratra.svngitkit.core.b.aQ;
import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.internal.aM;
import com.miratra.svngitkit.core.internal.ai;
import com.miratra.svngitkit.core.internal.Log;

import java.util.Collection;
import java.util.Iterator;

import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.translator.chook.RepositoryLayout;

/**
 * Maps a commit to the branch binding and revision it was pushed to, using the single configured
 * remote.
 */
public class PushedCommitResolver implements PushedCommitLookup {

    private final ai context;
    private final RepositoryLayout refMapper;

    public PushedCommitResolver(ai context, RepositoryLayout refMapper) {
        this.context = context;
        this.refMapper = refMapper;
    }

    @Override
    public PushedCommit resolve(CommitId commit) {
        // A null entry means the commit has no pushed record, so null is returned.
        com.miratra.svngitkit.core.internal.Z entry = context.c().a(commit);
        if (entry == null) {
            return null;
        }

        String relativePath = toRepositoryPath(entry.a());
        if (relativePath == null) {
            return null;
        }

        a ref = refMapper.createBinding(relativePath, "refs/svn/root/");
        long revision = entry.b();

        return new PushedCommit(ref, revision);
    }

    /**
     * Returns the path of url relative to the remote URL. Returns null when url is outside the
     * remote.
     */
    private String toRepositoryPath(aQ url) {
        aM remote = findSingleRemote();

        aQ remoteUrl = remote.g();
        aQ rootUrl = a.a(remote).i();

        if (!com.miratra.svngitkit.core.internal.aa.a(rootUrl, remoteUrl)) {
            // The repository root must contain the remote URL. Otherwise the metadata is
            // inconsistent, so this throws instead of returning null.
            throw new com.miratra.svngitkit.core.error.GitKitException2("Internal error: repository root URL " + rootUrl + " is not ancestor of " + remoteUrl);
        }
        if (!com.miratra.svngitkit.core.internal.aa.a(remoteUrl, url)) {
            return null;
        }

        String remoteRoot = remoteUrl.c();
        String otherPath = url.c();

        // Leading slashes are stripped from both paths before the ancestor test and the
        // relative-path step.
        if (remoteRoot.startsWith("/")) {
            remoteRoot = com.miratra.svngitkit.core.internal.aa.c(remoteRoot);
        }
        if (otherPath.startsWith("/")) {
            otherPath = com.miratra.svngitkit.core.internal.aa.c(otherPath);
        }

        if (!SVNPathUtil.isAncestor(remoteRoot, otherPath)) {
            return null;
        }

        return com.miratra.svngitkit.core.internal.aa.e(remoteRoot, otherPath);
    }

    /**
     * Throws unless exactly one remote exists, whether there are zero or several.
     */
    private aM findSingleRemote() {
        Collection remotes = context.h().b();
        if (remotes.size() != 1) {
            throw new com.miratra.svngitkit.core.error.GitKitException2("Metadata storage supports single remote, but the number of public remotes is " + remotes.size());
        }
        return firstRemote(remotes);
    }

    private aM firstRemote(Collection remotes) {
        Iterator iter = remotes.iterator();
        Log.check(iter.hasNext());
        return (aM) iter.next();
    }

}
