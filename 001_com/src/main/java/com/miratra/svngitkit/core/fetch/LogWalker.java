/*
 * Deletes a branch on the SVN side by committing a deletion through SvnCommitter. In one mode it
 * is given a git ref and finds the branch binding and remote by walking that ref's history. In the
 * other it is given a location, a binding and an optional revision. finishImpl resolves the
 * remote, loads its fetch state, builds the deletion commit with zero commit ids and a message,
 * and finishes it.
 */
package com.miratra.svngitkit.core.fetch;

import com.miratra.svngitkit.core.internal.RemoteConfig;
import com.miratra.svngitkit.core.internal.CommitHistory;
import com.miratra.svngitkit.core.internal.FetchState;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.RemoteInfo;
import com.miratra.svngitkit.core.internal.TemplateExpander;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LogWalker extends BaseEditor {

    private final Ref2 branch;
    /**
     * Not final: in the ref mode resolveBranch fills it during finishImpl, which must happen
     * before buildDeleteMessage reads it.
     */
    private BranchBinding branchInfo;
    private final Location target;
    private final long revision;

    public LogWalker(GitSvnRepository repositoryState, @NotNull Ref2 branch) {
        super(repositoryState);
        this.branch = branch;
        this.branchInfo = null;

        target = null;
        // -1 here means finishImpl uses the fetch state's revision.
        revision = -1;
    }

    public LogWalker(GitSvnRepository repositoryState, @NotNull Location target,
                     @NotNull BranchBinding branchInfo) {
        this(repositoryState, target, branchInfo, -1);
    }

    public LogWalker(GitSvnRepository repositoryState, @Nullable Location target,
                     @NotNull BranchBinding branchInfo, long revision) {
        super(repositoryState);

        this.target = target;
        this.branchInfo = branchInfo;
        this.revision = revision;
        branch = null;
    }

    @Override
    protected void finishImpl(CommitOption options) {
        RemoteInfo remote = resolveBranch(context.getRemoteConfig(), branch, target);
        FetchState fetchState = context.loadFetchState(remote);
        // Both commit ids are zero, and the revision falls back to the fetch state's when it is
        // -1.
        SvnCommitter editor = new SvnCommitter(context, fetchState, CommitId.zero(), CommitId.zero(), branchInfo, revision == -1 ? fetchState.getRevision() : revision);
        editor.setCommitMessage(buildDeleteMessage());
        editor.setDeletion(true);
        editor.finish(options);
    }

    /**
     * With a template, the keys action, actiond, Action, Actiond and target are expanded, target
     * being the pattern with a leading slash. Without one, pattern "branches/foo" gives "Deleted
     * branch branches/foo".
     */
    @NotNull
    private String buildDeleteMessage() {
        String template = PushOperation.getRemoteName();
        if (template != null) {
            Map<String,String> map = new HashMap<String, String>();
            map.put("action", "delete");
            map.put("actiond", "deleted");
            map.put("Action", "Delete");
            map.put("Actiond", "Deleted");
            map.put("target", "/" + branchInfo.getSvnPattern());
            return TemplateExpander.expand(template, map);
        } else {
            return "Deleted branch " + branchInfo.getSvnPattern();
        }
    }

    @Override
    protected void beginImpl() {
        // Only the location mode is checked here; the ref mode checks its history later in
        // resolveBranch.
        if (branch == null) {
            Log.requireNonNull(target);
            Log.requireNonNull(branchInfo);
        }
    }

    private RemoteInfo resolveBranch(RemoteConfig config, Ref2 branch, Location location) {
        if (branch == null) {
            return config.getRemote(location);
        }
        // History is walked and checked as fetched before the branch and remote are read from it.
        CommitHistory history = context.openHistory(branch);
        history.walkHistory();
        history.requireFetched();
        branchInfo = history.getBranch();
        return history.requireRemote();
    }
}
