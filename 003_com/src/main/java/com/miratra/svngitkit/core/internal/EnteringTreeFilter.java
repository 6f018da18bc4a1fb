package com.miratra.svngitkit.core.internal;

import java.io.IOException;

import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.TreeFilter;

public abstract class EnteringTreeFilter extends TreeFilter
{
    /**
     * @return true if the given entry is matched
     */
    protected abstract boolean matchesEntry(TreeWalk walk);

    /**
     * @return true if the given entry is excluded, this method assumes there is a match so no need to check the presence of the entry beforehand
     */

    protected abstract boolean excludesEntry(TreeWalk walk);

    @Override
    public boolean include(TreeWalk walk) throws IOException
    {
        // excludesEntry is called only after matchesEntry returned true.
        if (matchesEntry(walk) && !excludesEntry(walk))
            return true;

        // Non-recursive walk: unmatched trees are entered explicitly so their children are tested,
        // and the trees themselves are not reported.
        if (walk.getFileMode(0).equals(FileMode.TREE))
            walk.enterSubtree();
        return false;
    }

    @Override
    public boolean shouldBeRecursive()
    {
        return false;
    }

    @Override
    public TreeFilter clone()
    {
        // Shares this instance, so subclasses must be usable by several walks at once.
        return this;
    }

}
