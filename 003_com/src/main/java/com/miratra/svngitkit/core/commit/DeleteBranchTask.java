/*
 * Deletes a branch on the Subversion side by running a CommitOperation with deleting set, no
 * source or target commits and a generated message. The target comes either from a RefSpec2, whose
 * editor supplies both the stored state and the branch, or from a NamePrefix plus an explicit
 * Branch and an optional revision. perform resolves the target before it builds the message,
 * because in the ref mode the branch field is only filled during resolution.
 */
package com.miratra.svngitkit.core.commit;

import com.miratra.svngitkit.core.internal.CommitWalker;

import com.miratra.svngitkit.core.internal.RemoteRegistry;

import com.miratra.svngitkit.core.internal.RepositoryConfig;

import com.miratra.svngitkit.core.internal.GitContext;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.SvnSession;
import com.miratra.svngitkit.core.internal.TemplateExpander;

import java.util.HashMap;
import java.util.Map;

public class DeleteBranchTask extends AbstractSvnOperation {

	private final RefSpec2 ref;
	private final NamePrefix branchRef;
	private final long revision;

	/**
	 * Not final: in the ref mode it stays null until resolveTarget fills it from the ref editor.
	 */
	private Branch branch;

	public DeleteBranchTask(GitContext context, RefSpec2 ref) {
		super(context);
		this.ref = ref;
		branch = null;
		branchRef = null;
		revision = -1L;
	}

	public DeleteBranchTask(GitContext context, NamePrefix branchRef, Branch branch) {
		this(context, branchRef, branch, -1L);
	}

	public DeleteBranchTask(GitContext context, NamePrefix branchRef, Branch branch, long revision) {
		super(context);
		this.branchRef = branchRef;
		this.branch = branch;
		this.revision = revision;
		ref = null;
	}

	@Override
	protected void perform(SyncListener listener) {
		RepositoryConfig state = this.resolveTarget(this.context.stateStore(), this.ref, this.branchRef);
		SvnSession session = this.context.openSession(state);
		CommitOperation commit = new CommitOperation(this.context, session, CommitId.none(), CommitId.none(),
				this.branch, this.revision == -1L ? session.getLatestRevision() : this.revision);
		commit.setCommitMessage(this.buildMessage());
		commit.setDeleting(true);
		commit.perform(listener);
	}

	private String buildMessage() {
		// With a configured pattern, the placeholders action, actiond, Action, Actiond and target
		// are substituted, so a branch named feature gives target "/feature". Without a pattern
		// the message is "Deleted branch feature".
		String pattern = PushJob.getConfiguredName();
		if (pattern != null) {
			Map replacements = new HashMap();
			replacements.put("action", "delete");
			replacements.put("actiond", "deleted");
			replacements.put("Action", "Delete");
			replacements.put("Actiond", "Deleted");
			replacements.put("target", "/" + this.branch.getName());
			return TemplateExpander.expand(pattern, replacements);
		} else {
			return "Deleted branch " + this.branch.getName();
		}
	}

	@Override
	protected void beforePerform() {
		// Only the prefix mode needs its inputs up front; the ref mode derives both branch and
		// state from the ref editor.
		if (this.ref == null) {
			Log.require(this.branchRef);
			Log.require(this.branch);
		}

	}

	private RepositoryConfig resolveTarget(RemoteRegistry store, RefSpec2 ref, NamePrefix prefix) {
		if (ref == null) {
			return store.load(prefix);
		} else {
			CommitWalker editor = this.context.getRefEditor(ref);
			editor.beginUpdate();
			editor.finishUpdate();
			this.branch = editor.getBranch();
			return editor.getState();
		}
	}

}
