/*
 * Accepts a tail node only when neither the local nor the remote ref index holds another ref whose
 * name differs from its primary branch only in letter case; a node without a primary branch is
 * accepted. Each check scans every ref at every commit.
 */
package org.tmatesoft.translator.filter;

import com.miratra.svngitkit.core.fetch.CommitId;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.push.Ref2;
import org.tmatesoft.translator.push.RefIndex;
import org.tmatesoft.translator.push.RefUpdates;
import org.tmatesoft.translator.branch.TailNode;

public class CaseClashFilter implements RefFilter {

	@Override
	public boolean accept(@NotNull TailNode node, RefUpdates refUpdates) {
		final Ref2 ref = node.getPrimaryBranch();
		if (ref == null) {
			return true;
		}
		return hasCaseClash(ref, refUpdates.getLocalIndex()) && hasCaseClash(ref, refUpdates.getRemoteIndex());
	}

	// returns false as soon as another ref differs from the given one only by letter case
	private boolean hasCaseClash(@NotNull Ref2 ref, @NotNull RefIndex index) {
		final String name = ref.getRef().getName();
		for (CommitId aCommitId : index.getCommits()) {
			final Set<Ref2> refs = index.refsAt(aCommitId);
			for (Ref2 ref2 : refs) {
				final String name2 = ref2.getRef().getName();
				// The exact name is skipped so the ref does not clash with itself.
				if (!name2.equals(name) && name2.equalsIgnoreCase(name)) {
					return false;
				}
			}
		}
		return true;
	}

}
