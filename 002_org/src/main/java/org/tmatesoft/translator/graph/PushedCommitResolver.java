/*
 * Resolves a commit ID to a PushedCommit. It reads the stored metadata for the commit and turns
 * that entry's root URL into a path relative to the single visible remote's URL. It then maps that
 * path to a branch binding through the repository layout. The result is null when the commit has
 * no metadata or its URL lies outside the remote. Configuration problems, such as not exactly one
 * visible remote or a remote outside its fetch root, raise GitKitException2 instead.
 */
package org.tmatesoft.translator.graph;

import com.miratra.svngitkit.core.fetch.BranchBinding;
import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.fetch.RepositoryLocation;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.Metadata;
import com.miratra.svngitkit.core.internal.PathUtils;
import com.miratra.svngitkit.core.internal.RemoteInfo;

import java.util.Collection;
import java.util.Iterator;

import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.translator.chook.RepositoryLayout;

public class PushedCommitResolver implements PushedCommitLookup {

    private final GitSvnRepository context;
    private final RepositoryLayout refMapper;

    public PushedCommitResolver(GitSvnRepository context, RepositoryLayout refMapper) {
        this.context = context;
        this.refMapper = refMapper;
    }

    @Override
    public PushedCommit resolve(CommitId commit) {
        Metadata entry = context.getCommitHandler().find(commit);
        if (entry == null) {
            return null;
        }

        String relativePath = toRepositoryPath(entry.getRootUrl());
        if (relativePath == null) {
            return null;
        }

        // The relative path from toRepositoryPath becomes the binding, together with the revision
        // stored in the same metadata entry.
        BranchBinding ref = refMapper.createBinding(relativePath, "refs/svn/root/");
        long revision = entry.getRevision();

        return new PushedCommit(ref, revision);
    }

    /**
     * Returns the path of url relative to the remote URL, or null when url is not within the
     * remote.
     */
    private String toRepositoryPath(RepositoryLocation url) {
        RemoteInfo remote = findSingleRemote();

        RepositoryLocation remoteUrl = remote.getUrl();
        RepositoryLocation rootUrl = context.getFetchState(remote).getRootUrl();

        // Sanity check that the remote URL lies under its fetch root; it fails loudly rather than
        // returning null.
        if (!PathUtils.isWithinPath(rootUrl, remoteUrl)) {
            throw new com.miratra.svngitkit.core.error.GitKitException2("Internal error: repository root URL " + rootUrl + " is not ancestor of " + remoteUrl);
        }
        if (!PathUtils.isWithinPath(remoteUrl, url)) {
            return null;
        }

        String remoteRoot = remoteUrl.getPath();
        String otherPath = url.getPath();

        // Both paths are brought to the same slash-free form before the ancestor test. Example:
        // remote path "/repo" and URL path "/repo/trunk" become "repo" and "repo/trunk", which
        // passes isAncestor and is then relativized against "repo".
        if (remoteRoot.startsWith("/")) {
            remoteRoot = PathUtils.stripLeadingSlash(remoteRoot);
        }
        if (otherPath.startsWith("/")) {
            otherPath = PathUtils.stripLeadingSlash(otherPath);
        }

        if (!SVNPathUtil.isAncestor(remoteRoot, otherPath)) {
            return null;
        }

        return PathUtils.relativize(remoteRoot, otherPath);
    }

    private RemoteInfo findSingleRemote() {
        Collection remotes = context.getRemoteConfig().getVisibleRemotes();
        // Zero or several visible remotes both fail, with the count included in the message.
        if (remotes.size() != 1) {
            throw new com.miratra.svngitkit.core.error.GitKitException2("Metadata storage supports single remote, but the number of public remotes is " + remotes.size());
        }
        return firstRemote(remotes);
    }

    private RemoteInfo firstRemote(Collection remotes) {
        Iterator iter = remotes.iterator();
        // The size check above guarantees exactly one element here.
        Log.check(iter.hasNext());
        return (RemoteInfo) iter.next();
    }

}
