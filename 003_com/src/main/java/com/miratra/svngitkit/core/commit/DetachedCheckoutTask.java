/*
 * Checks out one branch of the Subversion repository at a revision under a ref prefix, and serves
 * as the checkout stage of DetachedFetchTask. The first time it runs for a prefix, it records the
 * current ref state as a backup remote and repoints the stored state at the branch name. Then,
 * unless force is set, it fetches the revision. If attribute processing is on and the
 * .gitattributes blob is larger than the shared size limit, it rewrites the attributes without the
 * commit flag, resets the mapping and fetches again. A post-checkout fetch of the requested ref
 * follows, and finally the prefix, branch, revision and branch target commit are saved to the
 * config.
 */
package com.miratra.svngitkit.core.commit;

import com.miratra.svngitkit.core.fetch.GitSvnSettings;

import com.miratra.svngitkit.core.internal.BranchSpec;
import com.miratra.svngitkit.core.internal.ExecutableSupport;
import com.miratra.svngitkit.core.internal.GitConfigFile;
import com.miratra.svngitkit.core.internal.GitContext;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.RefEditor;
import com.miratra.svngitkit.core.internal.RefState;
import com.miratra.svngitkit.core.internal.SvnSession;
import com.miratra.svngitkit.core.internal.StateStore;
import com.miratra.svngitkit.core.internal.ConfigWriter;
import com.miratra.svngitkit.core.internal.attributes2.PropertiesManager;
import com.miratra.svngitkit.core.internal.attributes2.TreeDirectory;

import java.io.File;
import java.util.Iterator;

import org.eclipse.jgit.lib.ObjectLoader;

public class DetachedCheckoutTask extends AbstractSvnOperation {

	/**
	 * 131072 bytes, which is 128 KiB.
	 */
	public static final long DEFAULT_SIZE_LIMIT = 131072L;
	/**
	 * Static, so setSizeLimit changes the threshold for every instance in the process; the
	 * comparison is strictly greater-than.
	 */
	private static long sizeLimit = DEFAULT_SIZE_LIMIT;
	private final Branch branch;
	private final NamePrefix ref;
	private final long revision;
	private final boolean force;
	private final Merger helper;
	/**
	 * Its filter is applied to every fetch, and its request drives runPostCheckout.
	 */
	private FetchSpec spec;
	/**
	 * Set to CommitVisitor.NONE by init, replaced by setPolicy, and passed as the visitor of each
	 * FetchOperation.
	 */
	private CommitVisitor policy;

	public static void setSizeLimit(long newSizeLimit) {
		sizeLimit = newSizeLimit;
	}

	public DetachedCheckoutTask(GitContext context, NamePrefix ref, Branch branch, long revision,
			boolean force, Merger helper) {
		super(context);
		this.ref = ref;
		this.branch = branch;
		this.revision = revision;
		this.force = force;
		this.helper = helper;
		spec = FetchSpec.create();
	}

	@Override
	protected void perform(SyncListener listener) {
		this.checkout(listener);
	}

	@Override
	protected void beforePerform() {
	}

	@Override
	protected void init() {
		policy = CommitVisitor.NONE;
	}

	public void setPolicy(CommitVisitor policy) {
		this.policy = policy;
	}

	public void setSpec(FetchSpec spec) {
		this.spec = spec;
	}

	/**
	 * Saves a copy of the attributes with the commit flag removed and flushes the repository. It
	 * returns that copy so that the autocrlf setting is derived from what was actually written.
	 */
	private GitSvnSettings writeAttributes(GitContext repository, GitSvnSettings attributes) {
		GitConfigFile config = repository.getConfig();
		GitSvnSettings withoutFlag = PropertiesManager.copyWithoutCommitFlag(attributes);
		config.setAttributes(withoutFlag);
		config.save();
		repository.flush();
		return withoutFlag;
	}

	private void checkout(SyncListener listener) {
		StateStore store = this.context.stateStore();
		RefState state = store.load(this.ref);
		SvnSession session = this.context.openSession(state);
		// The backup is taken only once per prefix. A repeated checkout therefore keeps the
		// original state instead of backing up the state it already rewrote.
		if (!DetachedFetchTask.hasBackupRemote(this.context, this.ref)) {
			this.backupRemote(state);
			RefSpec newRef = state.getRef().withBranch(this.branch.getName());
			RefSpec remote = state.getRemote();
			RefSpec newRemote = remote == null ? null : remote.withBranch(this.branch.getName());
			BranchSpec newSpec = new BranchSpec(this.branch.withPrefix(""), null, null);
			// The new state keeps the old revision but points its ref, remote and spec at the
			// branch name; a null remote stays null.
			store.save(new RefState(this.ref, newRef, newSpec, newRemote, state.getRevision(), false));
			// Flushed before any fetch, so the rewritten state is on disk while the checkout runs.
			store.flushState(this.context, this.context.getConfigWriter(), this.context.getConfig());
		}

		long checkoutRevision = this.revision;
		// -1 means no revision was given, and the session picks one through findRevision(true).
		if (checkoutRevision == -1L) {
			checkoutRevision = session.findRevision(true);
		}

		// With force, the backup and state rewrite still happen, but nothing is fetched and no
		// checkout state is saved.
		if (!this.force) {
			this.checkoutRevision(listener, session, checkoutRevision);
			CommitId branchTarget = this.context.resolveCommit(this.branch.getTarget());
			this.saveState(this.ref, this.branch, checkoutRevision, branchTarget);
		}

	}

	private void checkoutRevision(SyncListener listener, SvnSession session, long revision) {
		this.fetchRevision(revision, listener);
		GitSvnSettings attributes = this.context.getConfig().getAttributes();
		// Both checks must hold before the retry. For example, a 200000-byte .gitattributes
		// exceeds 131072 and triggers it, while one of exactly 131072 bytes does not.
		if (PropertiesManager.needsAttributeProcessing(attributes) && hasLargeAttributes(this.context, session)) {
			Log.getLogger()
					.info(
							".gitattributes file is too large, trying to turn some features off and perform detached checkout again");
			GitSvnSettings written = this.writeAttributes(this.context, attributes);
			this.applyAttributes(this.context, attributes);
			this.applyAutocrlf(this.context, written);
			// Resets the session revision to 0, touches mapped submodules and resets mapped refs,
			// so the second fetch of the same revision runs against the new attribute settings.
			this.populate(this.context, session);
			this.fetchRevision(revision, listener);
		}

		// Runs whether or not the attributes retry happened.
		this.runPostCheckout(this.context, session);
	}

	private boolean applyAutocrlf(GitContext repository, GitSvnSettings attributes) {
		boolean autocrlf = GitContext.isAutocrlf(attributes);
		ConfigWriter git = repository.getConfigWriter();
		git.set("core", null, "autocrlf", autocrlf);
		git.save();
		return autocrlf;
	}

	private void applyAttributes(GitContext repository, GitSvnSettings attributes) {
		File dir = repository.getOperationContext().getDirectory();
		// A second context is opened on the operation directory with default auth and filesystem
		// policy, and it is closed in finally even when writing fails.
		GitContext nested = GitContext.open(dir, AuthInfo.DEFAULT, FileSystemPolicy.DEFAULT2);

		try {
			this.writeAttributes(nested, attributes);
		} finally {
			nested.close();
		}

	}

	private void populate(GitContext repository, SvnSession session) {
		this.resetRevision(session);
		this.updateSubmodules(repository, session);
		this.checkoutFiles(repository, session);
	}

	/**
	 * Resets every ref that the spec maps to a branch; refs with no mapped branch are left as they
	 * are.
	 */
	private void checkoutFiles(GitContext job, SvnSession session) {
		BranchSpec spec = session.getState().getSpec();
		Iterator it = job.allRefs().iterator();

		while (it.hasNext()) {
			RefSpec2 ref = (RefSpec2) it.next();
			if (spec.getBranchFor(ref) != null) {
				RefUpdater.resetRef(job, ref);
			}
		}

	}

	/**
	 * For each submodule ref the spec maps, the session's ref editor is obtained and its state is
	 * read; nothing from it is kept.
	 */
	private void updateSubmodules(GitContext repository, SvnSession session) {
		BranchSpec spec = session.getState().getSpec();
		Iterator it = repository.submoduleRefs().iterator();

		while (it.hasNext()) {
			RefSpec2 submodule = (RefSpec2) it.next();
			if (spec.getBranchFor(submodule) != null) {
				RefEditor editor = session.getRefEditor(submodule);
				editor.getState();
			}
		}

	}

	private void resetRevision(SvnSession session) {
		session.setRevision(0L);
	}

	private void fetchRevision(long revision, SyncListener listener) {
		// Builds a fresh FetchOperation on each call, with both the target and the base revision
		// set to the given revision and creation of missing refs allowed.
		FetchOperation fetch = new FetchOperation(this.context, this.ref, this.helper);
		fetch.setFilter(this.spec.getFilter());
		fetch.setRef((RefSpec2) null);
		fetch.setDetached(false);
		fetch.setRevision(revision);
		fetch.setBaseRevision(revision);
		fetch.setAllowCreate(true);
		fetch.setVisitor(this.policy);
		fetch.perform(listener);
	}

	private void runPostCheckout(GitContext repository, SvnSession repo) {
		FetchRequest request = this.spec.getRequest();
		RefSpec2 ref = request.getRef();
		Branch b;
		// The branch is taken from the request if it names one, otherwise from this task,
		// otherwise from the spec's default branch.
		if (request.getBranch() == null) {
			b = this.branch != null ? this.branch : repo.getState().getSpec().getDefaultBranch();
		} else {
			b = request.getBranch();
		}

		// The fetch runs only when the request names a ref, a branch was found and the context is
		// writable. A request revision of -1 means the session's latest revision.
		if (ref != null && b != null && !this.context.isReadOnly()) {
			long initialRevision = request.getRevision() == -1L ? repo.getLatestRevision() : request.getRevision();
			FetchOperation.fetchTarget(repository, this.ref, initialRevision, ref, b, this.helper);
		}

	}

	/**
	 * Records where the checkout ended: the prefix, branch and revision, plus the commit the
	 * branch target resolves to.
	 */
	private void saveState(NamePrefix ref, Branch branch, long revision, CommitId target) {
		GitConfigFile config = this.context.getConfig();
		config.saveState(ref, branch, revision);
		config.setTarget(target);
		config.save();
	}

	/**
	 * Stores the state under the "backup-remote" key, which DetachedFetchTask.hasBackupRemote
	 * checks on later runs.
	 */
	private void backupRemote(RefState remote) {
		GitConfigFile config = this.context.getConfig();
		remote.storeIn(this.context, config, "backup-remote");
		config.save();
	}

	/**
	 * Finds a commit for the mapped branches, peels it, reads its tree recursively and measures
	 * the top-level .gitattributes blob. If any step finds nothing, the result is false.
	 */
	private static boolean hasLargeAttributes(GitContext repository, SvnSession session) {
		CommitId commit = findAttributesCommit(repository, session.getState().getSpec());
		if (commit == null) {
			return false;
		} else {
			commit = repository.peelCommit(commit);
			TreeDirectory index = new TreeDirectory();
			index.readTreeRecursive(repository, commit, false);
			SvnNode attributes = index.findEntry(".gitattributes");
			if (attributes == null) {
				return false;
			} else {
				CommitId attributesCommit = attributes.getCommitId();
				if (attributesCommit == null) {
					return false;
				} else {
					long size = attributesSize(repository, attributesCommit);
					return exceedsLimit(size);
				}
			}
		}
	}

	private static boolean exceedsLimit(long size) {
		return size > sizeLimit;
	}

	private static long attributesSize(GitContext repository, CommitId commit) {
		ObjectLoader loader = ExecutableSupport.loaderFor(repository.getRepository(), commit);
		return loader.getSize();
	}

	/**
	 * Tries the default branch's target first. Otherwise it takes the first ref, in allRefs
	 * iteration order, that the spec maps to a branch whose target resolves, and returns null if
	 * none does.
	 */
	private static CommitId findAttributesCommit(GitContext repository, BranchSpec spec) {
		Branch branch = spec.getDefaultBranch();
		CommitId branchCommit;
		if (branch != null) {
			branchCommit = repository.findCommit(branch.getTarget());
			if (branchCommit != null) {
				return branchCommit;
			}
		}

		Iterator it = repository.allRefs().iterator();

		while (it.hasNext()) {
			RefSpec2 ref = (RefSpec2) it.next();
			branch = spec.getBranchFor(ref);
			if (branch != null) {
				branchCommit = repository.findCommit(branch.getTarget());
				if (branchCommit != null) {
					return branchCommit;
				}
			}
		}

		return null;
	}

}
