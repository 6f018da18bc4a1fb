/*
 * A tree-walk listener that, on each visit, moves refs to the commits a StateTracker maps their
 * current targets to. A ref on a commit is pointed at the mapped commit. A ref on an annotated tag
 * gets a new tag with the same tag data, pointing at the mapped commit, and is updated to that
 * tag. With an allow-list, only the listed refs are touched, after onEnter has added the refs they
 * link to symbolically; without one, every ref except the stash is touched.
 */
package com.miratra.svngitkit.core.commit;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.ExecutableSupport;
import com.miratra.svngitkit.core.internal.GitContext;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.RefTarget;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.TagBuilder;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevObject;
import org.eclipse.jgit.revwalk.RevTag;
import org.eclipse.jgit.revwalk.RevWalk;

import lombok.SneakyThrows;

public class TagRetargeter implements TreeWalkListener {

	/**
	 * Excluded only when no allow-list is given.
	 */
	private static final Collection ignoredRefs = Arrays.asList(new RefSpec2[]{ RefSpec2.STASH });

	private final GitContext context;
	private final Merger helper;
	/**
	 * Checked first in updateRef; a ref with no entry falls back to the context's current target.
	 */
	private final Map resolved;
	private Collection allowedRefs;

	public TagRetargeter(GitContext context, Merger helper, Collection allowedRefs) {
		this.context = context;
		this.helper = helper;
		// Copied into a HashSet so that onEnter can add links without changing the caller's
		// collection; null means every ref except the stash.
		this.allowedRefs = allowedRefs == null ? null : new HashSet<>(allowedRefs);
		resolved = new HashMap();
	}

	@Override
	public void onEnter(StateTracker tracker) {
		if (allowedRefs == null) {
			return;
		}

		// symbolic refs whose chain reaches an allowed ref make the whole chain allowed
		Set addition = new HashSet();
		// Additions are collected and merged only after the loop, so membership tests during the
		// pass see the original list. If HEAD is allowed and links to main, main is added; the
		// starting ref itself is never added by this pass.
		for (RefSpec2 ref : context.allRefs()) {
			RefTarget target = context.getTarget(ref);
			boolean allowed = allowedRefs.contains(ref);
			Collection links = new HashSet();

			while (target.isSymbolic()) {
				RefSpec2 link = target.getSymbolicRef();
				links.add(link);
				if (!allowed && allowedRefs.contains(link)) {
					allowed = true;
				}

				target = context.getTarget(link);
			}

			if (allowed) {
				addition.addAll(links);
			}
		}

		allowedRefs.addAll(addition);
	}

	@Override
	public void onVisit(StateTracker tracker) {
		Collection refs = filterRefs(context);

		for (RefSpec2 ref : (Collection<RefSpec2>) refs)
			updateRef(tracker, ref);
	}

	@Override
	public void onLeave(StateTracker tracker) {
	}

	private void updateRef(StateTracker tracker, RefSpec2 ref) {
		RefTarget target = (RefTarget) resolved.get(ref);
		if (target == null) {
			target = context.getTarget(ref);
		}

		// Refs whose target does not resolve are left unchanged.
		if (!target.isResolved()) {
			return;
		}

		RevObject oldTarget = this.loadObject(target.getCommitId());
		// The tracker maps the commit behind the ref, which is the tag's object for a tag. A null
		// mapping leaves the ref unchanged.
		CommitId commitId = this.retarget(oldTarget, tracker.resolve(this.toCommitId(oldTarget)));
		if (commitId != null) {
			RefUpdater.update(this.context, ref, new RefTarget(commitId), this.helper);
		}

	}

	private CommitId retarget(RevObject object, CommitId target) {
		if (target == null) {
			return null;
		} else if (object instanceof RevCommit) {
			return target;
		} else if (object instanceof RevTag) {
			TagBuilder builder = ExecutableSupport.tagBuilder((RevTag) object);
			// 1 is JGit's object type code for a commit, so the new tag points at a commit.
			builder.setObjectId(target.getId(), 1);
			return this.context.insertTag(builder);
		} else {
			// If Log.fail returns, null is returned and the ref is left unchanged.
			Log.fail("Expected that " + CommitId.describe(object) + " is a commit or tag");
			return null;
		}
	}

	@SneakyThrows
	private CommitId toCommitId(RevObject object) {
		if (object instanceof RevCommit) {
			return CommitId.of(object);
		} else if (object instanceof RevTag) {
			return CommitId.of(((RevTag) object).getObject());
		} else {
			throw new GitKitException2(object.getId().getName() + " is not a commit or a tag");
		}
	}

	@SneakyThrows
	private RevObject loadObject(CommitId commit) {
		Repository repository = this.context.getRepository();
		RevWalk walk = new RevWalk(repository);

		RevObject object;
		try {
			object = walk.parseAny(commit.getId());
			walk.parseBody(object);
		} catch (IOException e) {
			throw GitKitException2.wrap(e);
		} finally {
			walk.dispose();
		}

		return object;
	}

	private Collection filterRefs(GitContext context) {
		Collection refs = new HashSet(context.allRefs());
		refs.removeAll(ignoredRefs);
		// When an allow-list exists it is returned as it is, so the stash is not removed from it.
		return this.allowedRefs != null ? this.allowedRefs : refs;
	}

}
