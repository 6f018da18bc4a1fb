/*
 * Holds the branch and shelf flag that MergeMessageParser.addGroup picks, and collectLinks and
 * classify read them back. Each state from createState starts with no branch and shelf false.
 */
package org.tmatesoft.translator.commitmessage;

import com.miratra.svngitkit.core.fetch.Ref2;

import org.tmatesoft.translator.graph.OperationProvider;
import org.tmatesoft.translator.graph.ShelfKind;

class MergeState
        implements OperationProvider
{

    private Ref2 branch;
    private boolean shelf;

    public Ref2 getBranch()
    {
        return branch;
    }

    public void setBranch(Ref2 branch)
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
