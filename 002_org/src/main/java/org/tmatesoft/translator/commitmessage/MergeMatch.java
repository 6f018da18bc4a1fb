/*
 * Holds the result of one merge pattern: up to three refs, a shelf flag and a score.
 * MergeMessageParser compares scores to choose a best match, then reads the refs back in addGroup.
 */
package org.tmatesoft.translator.commitmessage;

import com.miratra.svngitkit.core.fetch.Ref2;

import org.tmatesoft.translator.graph.ShelfKind;
import org.tmatesoft.translator.graph.TaskProvider;

public class MergeMatch
    implements TaskProvider
{

    private final Ref2 branch;
    private final Ref2 target;
    private final Ref2 source;
    private final boolean shelf;
    /**
     * Counts only the slots filled from regex groups; master set by MERGE_TO_MASTER does not
     * count. findBestMatch compares it directly.
     */
    final int matchScore;

    public MergeMatch(Ref2 branch, Ref2 target, Ref2 source, boolean shelf, int opcount)
    {
        this.branch = branch;
        this.target = target;
        this.source = source;
        this.shelf = shelf;
        matchScore = opcount;
    }

    public Ref2 getBranch()
    {
        return branch;
    }

    public Ref2 getTarget()
    {
        return target;
    }

    public Ref2 getSource()
    {
        return source;
    }

    public boolean isShelf()
    {
        return shelf;
    }

    public ShelfKind provideOperation()
    {
        return ShelfKind.MERGE_COMMIT_MESSAGE;
    }
}
