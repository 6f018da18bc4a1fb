/*
 * Holds a snapshot of how each ref maps to an SVN remote. It is built once by running
 * DefaultFilter and then queried by ref. build includes HEAD, restricts the run to one remote
 * location, and stores one entry for each ref the listener reports, so a later report for the same
 * ref would overwrite the earlier one. Lookups on a ref with no entry return null or false instead
 * of failing.
 */
package com.miratra.svngitkit.core.fetch;

import com.miratra.svngitkit.core.internal.GitSvnRepository;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class RemoteMapping
{
    private final Map<Ref2, RemoteMappingEntry> mappings;

    public static RemoteMapping createEmpty()
    {
        return new RemoteMapping(new HashMap<Ref2, RemoteMappingEntry>());
    }

    public static RemoteMapping build(final GitSvnRepository repo, final Location remoteName, CommitOption callback)
    {
        final Map<Ref2, RemoteMappingEntry> map = new HashMap<>();

        DefaultFilter filter = new DefaultFilter(repo);
        // Locking is turned off for this inner run. HEAD is included, so the map can hold an entry
        // for it, and getRefs can leave it out later.
        filter.setLocking(false);
        filter.setIncludeHead(true);
        filter.setRemoteFilter(remoteName);
        filter.setCallback(new RevisionImportListener()
        {
            @Override
            public void onRevisionImported(Location remote, Ref2 branchRef, CommitId branchCommit, long commitCountInBranch, boolean isLocal, BranchBinding branchName, long fetchedRevision, boolean trackRemoteBranch, boolean hasTagsPath)
            {
                Ref2 trackedRef = null;
                // A local branch that tracks another branch maps to the ref found by repo.findRef.
                // Otherwise, or if none is found, it maps to the binding's git reference, which is
                // null when there is no binding.
                if (isLocal && trackRemoteBranch)
                {
                    trackedRef = repo.findRef(branchRef);
                }

                if (trackedRef == null)
                {
                    trackedRef = branchName != null ? branchName.getGitReference() : null;
                }

                // && binds tighter than ||, so every branch counts as fetched, and a tag counts
                // only when the walk reported zero local commits.
                boolean fetched = branchRef.isBranch() || branchRef.isTag() && commitCountInBranch == 0;
                // Tags are always stored as tracking and without a tags path, whatever the filter
                // reported.
                if (branchRef.isTag())
                {
                    trackRemoteBranch = true;
                    hasTagsPath = false;
                }

                // The fetched revision is kept only with zero local commits. HEAD without a
                // fetched commit arrives with count 0 and revision -1, so -1 is stored for it.
                Long revisionInHead = commitCountInBranch == 0 ? new Long(fetchedRevision) : null;
                RemoteMappingEntry mapping = new RemoteMappingEntry(remote, trackedRef, fetched, trackRemoteBranch, hasTagsPath, revisionInHead);
                map.put(branchRef, mapping);
            }
        });
        filter.commit(callback);

        return new RemoteMapping(map);
    }

    private RemoteMapping(Map<Ref2, RemoteMappingEntry> mappings)
    {
        this.mappings = mappings;
    }

    public Set<Ref2> getRefs(boolean includeHead)
    {
        // Returns a copy, so removing HEAD or editing the result leaves the mapping unchanged.
        Set<Ref2> set = new HashSet<Ref2>(mappings.keySet());
        if (!includeHead)
        {
            set.remove(Ref2.head);
        }
        return set;
    }

    public Ref2 getTrackedRef(Ref2 branchRef)
    {
        RemoteMappingEntry mapping = mappings.get(branchRef);
        return mapping != null ? mapping.trackedRef : null;
    }

    public Location getRemote(Ref2 branchRef)
    {
        RemoteMappingEntry mapping = mappings.get(branchRef);
        return mapping != null ? mapping.remote : null;
    }

    public boolean isTracked(Ref2 branchRef)
    {
        RemoteMappingEntry mapping = mappings.get(branchRef);
        return mapping != null && mapping.tracked;
    }

    public boolean isDefault(Ref2 branchRef)
    {
        RemoteMappingEntry mapping = mappings.get(branchRef);
        return mapping != null && mapping.defaultBranch;
    }

    public boolean isFetched(Ref2 branchRef)
    {
        RemoteMappingEntry mapping = mappings.get(branchRef);
        return mapping != null && mapping.fetched;
    }

    public Long getRevision(Ref2 branchRef)
    {
        RemoteMappingEntry mapping = mappings.get(branchRef);
        return mapping != null ? mapping.revision : null;
    }
}
