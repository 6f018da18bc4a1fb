/*
 * Receives each node pair from a two-tree walk and feeds the owning RenameTracker. A path where a
 * replaced node becomes a tree is added to the tracker's changedPaths. Whenever either side is a
 * rename candidate, a PathDiffEntry is built and handed to the tracker's rename detector. Any side
 * that is not a candidate is replaced by SvnNode.NULL_NODE.
 */
package com.miratra.svngitkit.core.internal.rename;

import com.miratra.svngitkit.core.commit.ChangeSource;
import com.miratra.svngitkit.core.commit.NodeListener;
import com.miratra.svngitkit.core.commit.SvnNode;

class RenameListener implements NodeListener {

    final RenameTracker owner;

    RenameListener(RenameTracker owner) {
        this.owner = owner;
    }

    @Override
    public void onNode(ChangeSource change) {
        final SvnNode previous = change.getNode(0);
        final SvnNode current = change.getNode(1);

        // Captures directories that appear where there was a replaced node before. These are the
        // paths whose subtrees are newly present.
        if (previous.isReplaced()
                && !current.isReplaced()
                && current.getKind().isTree()) {
            owner.changedPaths.add(change.getPath());
        }

        if (owner.isRenameCandidate(previous) || owner.isRenameCandidate(current)) {
            // A non-candidate side becomes NULL_NODE, so a file replaced by a directory still
            // enters the detector as a one-sided entry.
            PathDiffEntry entry = new PathDiffEntry(
                    change.getPath(),
                    owner.isRenameCandidate(previous) ? previous : SvnNode.NULL_NODE,
                    owner.isRenameCandidate(current) ? current : SvnNode.NULL_NODE
            );
            owner.addEntry(entry);
        }
    }

    @Override
    public void onNodeEnd(ChangeSource change) {
    }
}
