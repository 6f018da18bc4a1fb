package org.tmatesoft.translator.commitmessage;

import com.miratra.svngitkit.core.refs.RefName;

import org.tmatesoft.translator.graph.ShelfKind;
import org.tmatesoft.translator.graph.TaskProvider;

/**
 * Immutable result of one pattern match. Any of the names may be null.
 */
public class MergeMatch
    implements TaskProvider
{

    private final RefName branch;
    private final RefName target;
    private final RefName source;
    private final boolean shelf;
    /**
     * The number of names captured from the message; findBestMatch prefers higher values.
     */
    final int matchScore;

    public MergeMatch(RefName branch, RefName target, RefName source, boolean shelf, int opcount)
    {
        this.branch = branch;
        this.target = target;
        this.source = source;
        this.shelf = shelf;
        matchScore = opcount;
    }

    public RefName getBranch()
    {
        return branch;
    }

    public RefName getTarget()
    {
        return target;
    }

    public RefName getSource()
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
