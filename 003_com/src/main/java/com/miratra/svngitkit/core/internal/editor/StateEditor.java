/*
 * SvnEditor extended with setters that configure an edit before it runs, from the edit source and
 * path merger to callbacks, naming, policy and message rewriting, plus getters for the root commit
 * and the merger in use.
 */
package com.miratra.svngitkit.core.internal.editor;

import com.miratra.svngitkit.core.commit.CommitId;
import com.miratra.svngitkit.core.commit.CommitMessageRewriter;
import com.miratra.svngitkit.core.commit.CommitVisitor;
import com.miratra.svngitkit.core.internal.AtticRefNamer;
import com.miratra.svngitkit.core.internal.CommitInfo2;
import com.miratra.svngitkit.core.internal.RevisionResolver;

import java.util.Collection;

public interface StateEditor extends SvnEditor {

    void setSource(CommitInfo2 repository);

    CommitId getRoot();

    /**
     * Takes a PathMerger strategy such as FIRST_MERGER or LAST_MERGER.
     */
    void setMerger(PathMerger merger);

    PathMerger getMerger();

    void setDryRun(boolean dryRun);

    void setPaths(Collection paths);

    void setRevision(long revision);

    void setListener(CommitVisitor visitor);

    void setResolver(AtticRefNamer options);

    void setDelegate(NodeListener listener);

    void setPolicy(CommitPolicy workspace);

    void setBranchMapper(RevisionResolver resolver);

    void setMessageBuilder(CommitMessageRewriter rewriter);
}
