package org.tmatesoft.translator.commitmessage;

import com.miratra.svngitkit.core.refs.RefName;

import org.tmatesoft.translator.graph.OperationProvider;
import org.tmatesoft.translator.graph.ShelfKind;

/**
 * Mutable result filled by addGroup. A null branch means collectLinks produces nothing.
 */
class MergeState
        implements OperationProvider
{

    private RefName branch;
    private boolean shelf;

    public RefName getBranch()
    {
        return branch;
    }

    public void setBranch(RefName branch)
    {
        this.branch = branch;
    }

    public boolean isShelf()
    {
        return shelf;
    }

    public void setShelf(boolean shelf)
    {
        this.shelf = shelf;
    }

    public ShelfKind provideOperation()
    {
        return ShelfKind.MERGE_COMMIT_MESSAGE;
    }
}
