/*
 * Iterates over no commits: hasNext is always false, next returns null instead of throwing, and
 * remove throws UnsupportedOperationException.
 */
package com.miratra.svngitkit.core.internal;

import java.util.Iterator;

import org.eclipse.jgit.revwalk.RevCommit;

final class EmptyCommitIterator implements Iterator<RevCommit>
{
    @Override
    public boolean hasNext()
    {
        return false;
    }

    @SuppressWarnings({"ReturnOfNull"})
    @Override
    public RevCommit next()
    {
        return nextCommit();
    }

    public RevCommit nextCommit()
    {
        return null;
    }

    @Override
    public void remove()
    {
        throw new UnsupportedOperationException();
    }
}
