/*
 * Runs a DiffEditor and then a DetachedFetchTask on the same repository as one editor. The setters
 * pass their values on to the DiffEditor, and getTarget exposes the fetch task's options, so
 * callers configure both parts before finishing.
 */
package com.miratra.svngitkit.core.fetch;

import com.miratra.svngitkit.core.internal.BranchInfo;
import com.miratra.svngitkit.core.internal.GitSvnRepository;

import org.jetbrains.annotations.NotNull;

public class UpdateEditor extends BaseEditor {

    private final DiffEditor checkoutPart;
    private final DetachedFetchTask updatePart;

    public UpdateEditor(GitSvnRepository repositoryState, RepositoryLocation sourceUrl, BranchInfo checkoutInfo,
                        Location target, GitRepositoryWriter options, GitSvnSettings settings, BranchBinding branch,
                        long startRevision) {
        super(repositoryState);

        checkoutPart = new DiffEditor(repositoryState, sourceUrl, checkoutInfo, target, settings);
        updatePart = new DetachedFetchTask(repositoryState, target, branch, startRevision, false, false, false, options);
    }

    @Override
    protected void finishImpl(CommitOption options) {
        // The DiffEditor part finishes before the fetch task starts, and both get the same commit
        // options.
        checkoutPart.finishImpl(options);
        updatePart.finishImpl(options);
    }

    @Override
    protected void beginImpl() {

    }

    /**
     * Passes the flag to the DiffEditor as its reachability check.
     */
    public void setFlag(boolean checkReachable) {
        checkoutPart.setCheckReachable(checkReachable);
    }

    public void setRef(RepositoryLocation basePath) {
        checkoutPart.setSourceUrl(basePath);
    }

    /**
     * Passes the string to the DiffEditor's setUuid.
     */
    public void setPath(String path) {
        checkoutPart.setUuid(path);
    }

    @NotNull
    public SyncOptions getTarget() {
        return updatePart.getOptions();
    }
}
