/*
 * Callback interface that is handed a GitContext and a ref for a node, and for a change also the
 * commit and a delta flag.
 */
package com.miratra.svngitkit.core.internal.editor;

import com.miratra.svngitkit.core.commit.CommitId;
import com.miratra.svngitkit.core.commit.RefSpec2;
import com.miratra.svngitkit.core.internal.GitContext;

public interface NodeListener {

    void onNode(GitContext node, RefSpec2 ref);

    void onNodeChanged(GitContext node, RefSpec2 ref, CommitId commit, boolean delta);
}
