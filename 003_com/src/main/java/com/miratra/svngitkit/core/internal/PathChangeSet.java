/*
 * Gathers FileChange entries from several commits into one set keyed by path, and records every
 * copy source and the highest revision merged in. addIfNoConflict merges a commit's changes only
 * when none of its paths or copy sources is related, as PathUtils.isRelated decides, to a path or
 * copy source already held. The set grows one commit at a time while commits touching related
 * paths stay apart.
 */
package com.miratra.svngitkit.core.internal;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PathChangeSet
{
    private final Map  entries;
    private final Set  copyFromPaths;
    private long maxRevision;

    public PathChangeSet()
    {
        entries = new HashMap();
        // -1 marks a set into which no commit has been merged; add alone never raises it.
        maxRevision = -1;
        copyFromPaths = new HashSet();
    }

    @Override
    public String toString()
    {
        StringBuilder result = new StringBuilder();
        // HashMap order, so lines come out in no fixed order. A copy source is printed only while
        // the copy is not dropped.
        for( Object o : entries.entrySet() )
        {
            Map.Entry me = (Map.Entry)o;
            FileChange fc = (FileChange)me.getValue();
            result.append( fc.getKind() ).append( ' ' ).append( fc.getPath() );
            if( fc.isCopy() )
            {
                result.append( " (from " ).append( fc.getCopySourcePath() ).append( ':' ).append( fc.getCopySourceRevision() ).append( ')' );
            }
            result.append( '\n' );
        }
        return result.toString();
    }

    public long getMaxRevision()
    {
        return maxRevision;
    }

    public Set getPaths()
    {
        // This is the map's live key view, so removing a key through it also removes the entry.
        return entries.keySet();
    }

    public boolean isEmpty()
    {
        return entries.size() == 0;
    }

    public void clear()
    {
        entries.clear();
        copyFromPaths.clear();
        maxRevision = -1;
    }

    public void add( FileChange entry )
    {
        // A later change to the same path replaces the earlier entry, while the earlier entry's
        // copy source stays recorded.
        entries.put( entry.getPath(), entry );
        if( entry.hasCopyFromPath() )
        {
            copyFromPaths.add( entry.getCopyFromPath() );
        }
    }

    public FileChange findChange( String path )
    {
        return getEntry( path );
    }

    public FileChange getChange( String path )
    {
        return getEntry( path );
    }

    public FileChange getEntry( String path )
    {
        return (FileChange)entries.get( path );
    }

    private void updateMaxRevision( long rev )
    {
        if( rev > maxRevision )
        {
            maxRevision = rev;
        }
    }

    public boolean addIfNoConflict( CommitInfo2 n )
    {
        if( !conflictsWith( n ) )
        {
            mergeFrom( n );
            return true;
        }
        return false;
    }

    private boolean conflictsWith( CommitInfo2 n )
    {
        PathChangeSet otherEntries = n.getContext();
        Set changedPaths = entries.keySet();
        // Each incoming path is checked against held paths and held copy sources, then its own
        // copy source against both. A single related pair is enough for a conflict.
        for( Object o : otherEntries.getPaths() )
        {
            String otherPath = (String)o;
            FileChange otherEntry = otherEntries.getEntry( otherPath );

            for( Object o1 : changedPaths )
            {
                String changedPath = (String)o1;
                if( PathUtils.isRelated( otherPath, changedPath ) )
                {
                    return true;
                }
            }
            for( Object o1 : copyFromPaths )
            {
                String changedPath = (String)o1;
                if( PathUtils.isRelated( otherPath, changedPath ) )
                {
                    return true;
                }
            }

            // the copy source of the other entry must not collide either
            String otherCopyFromPath = otherEntry.getCopyFromPath();
            // getCopyFromPath is used, so a copy source counts even while the copy is dropped.
            if( otherCopyFromPath == null ) continue;
            for( Object changedPath : changedPaths )
            {
                if( PathUtils.isRelated( otherCopyFromPath, (String)changedPath ) )
                {
                    return true;
                }
            }
            for( Object changedPath : copyFromPaths )
            {
                if( PathUtils.isRelated( otherCopyFromPath, (String)changedPath ) )
                {
                    return true;
                }
            }
        }
        return false;
    }

    private void mergeFrom( CommitInfo2 n )
    {
        PathChangeSet other = n.getContext();
        for( Object o : other.getPaths() )
        {
            String path = (String)o;
            FileChange fc = other.getEntry( path );
            add( fc );
        }
        // Only merging a commit updates maxRevision. It takes the commit's revision number when
        // that is larger than the current maximum.
        updateMaxRevision( n.getRevisionNumber() );
    }
}
