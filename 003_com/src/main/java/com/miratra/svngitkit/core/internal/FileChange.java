package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.internal.editor.EditNode;
import com.miratra.svngitkit.core.internal.editor.SvnEditor;

/**
 * One changed path with its change kind ('A', 'M', 'R' or 'D') and an optional copy source,
 * replayed through an SvnEditor as a pair of replay and close calls.
 */
public class FileChange implements EditNode
{
    private final String path;
    private final char   kind;
    private final long   revision;

    private boolean  file;
    private boolean  decided;

    private String   copyFromPath;
    private long     copyFromRevision;
    private boolean  copyDropped;

    public FileChange( String name, long revision, char kind, boolean file )
    {
        this.path = name;
        this.revision = revision;
        this.kind = kind;
        this.file = file;
        decided = false;
        copyDropped = false;
    }

    public FileChange( String name, long revision,
                       String copyFromPath, long copyFromRevision,
                       char kind, boolean file )
    {
        this( name, revision, kind, file );
        this.copyFromPath = copyFromPath;
        this.copyFromRevision = copyFromRevision;
        copyDropped = false;
    }

    @Override
    public String getPath()
    {
        return path;
    }

    @Override
    public String getCopySourcePath()
    {
        // While the copy is dropped, the copy source is hidden: getCopySourcePath gives null and
        // getCopySourceRevision gives -1. getCopyFromPath still returns the recorded source.
        return copyDropped ? null : copyFromPath;
    }

    @Override
    public long getCopySourceRevision()
    {
        return copyDropped ? -1 : copyFromRevision;
    }

    public String getCopyFromPath()
    {
        return copyFromPath;
    }

    public boolean getCopyDropped()
    {
        return copyDropped;
    }

    public void setCopyDropped( boolean copyDropped )
    {
        this.copyDropped = copyDropped;
    }

    /**
     * Deleted entries only get deleteEntry and are never opened, which is why close skips
     * them. A replaced entry is deleted first and then added under the same path. Added and
     * replaced nodes carry the copy source; all others are opened at rev.
     */
    @Override
    public void replay( SvnEditor editor, long rev ) {
        if (isDeleted()) {
            editor.deleteEntry( path, rev );
        } else if (file) {
            if (isAdded() || isReplaced()) {
                if (isReplaced()) {
                    Log.get().debug( "(GsForceVisitEditor): deleteEntry " + path );
                    editor.deleteEntry( path, rev );
                }

                Log.get().debug( "(GsForceVisitEditor): addFile " + path + " copyFromPath = " + copyFromPath + " copyFromRevision = " + copyFromRevision );
                editor.addFile(path, getCopySourcePath(), getCopySourceRevision());
            }
            else {
                Log.get().debug( "(GsForceVisitEditor): openFile " + path );
                editor.openFile(path, rev);
            }
        } else {
            if (isAdded() || isReplaced()) {
                if (isReplaced()) {
                    Log.get().debug( "(GsForceVisitEditor): deleteEntry " + path );
                    editor.deleteEntry( path, rev );
                }

                Log.get().debug( "(GsForceVisitEditor): addDir " + path + " copyFromPath = " + copyFromPath + " copyFromRevision = " + copyFromRevision );
                editor.addDir(path, getCopySourcePath(), getCopySourceRevision());
            }
            else {
                Log.get().debug( "(GsForceVisitEditor): openDir " + path );
                editor.openDir(path, rev);
            }
        }
    }

    @Override
    public void finish( SvnEditor editor )
    {

    }

    /**
     * Mirrors replay: every node that replay opened is closed here. closeDir takes no path, so
     * directory closes depend on the order of close calls.
     */
    @Override
    public void close( SvnEditor editor, String expectedChecksum )
    {
        if (!isDeleted()) {
            if (file) {
                Log.get().debug( "(GsForceVisitEditor): closeFile " + path );
                editor.closeFile(path, expectedChecksum);
            } else {
                Log.get().debug( "(GsForceVisitEditor): closeDir " + path );
                editor.closeDir();
            }
        }
    }

    public boolean isAdded()
    {
        return kind == 'A';
    }

    @Override
    public boolean isDirectory()
    {
        return decided && !file;
    }

    /**
     * This also marks the node as decided. Until it is called, isUndecided is true and both
     * isDirectory and isFile return false.
     */
    @Override
    public void setFile( boolean file )
    {
        this.file = file;
        decided = true;
    }

    @Override
    public boolean isFile()
    {
        return decided && file;
    }

    public boolean isUndecided()
    {
        return !decided;
    }

    /**
     * Null sorts first. Names are compared with plain String.compareTo, so "a-b" comes before
     * "a/b" because '-' (0x2D) is less than '/' (0x2F).
     */
    public int compareByPath(EditNode node)
    {
        return node == null ? 1 : path.compareTo( node.getPath() );
    }

    /**
     * This is the revision given at construction, not the copy-from revision that
     * getCopySourceRevision returns.
     */
    public long getChangeRevision()
    {
        return revision;
    }

    public char getKind()
    {
        return kind;
    }

    public boolean isModified()
    {
        return kind == 'M';
    }

    public boolean isReplaced()
    {
        return kind == 'R';
    }

    public boolean isDeleted()
    {
        return kind == 'D';
    }

    /**
     * Honours the dropped flag, unlike hasCopyFromPath.
     */
    public boolean isCopy()
    {
        return copyFromPath != null && !copyDropped;
    }

    public int compareByPath( FileChange o )
    {
        return o == null ? 1 : path.compareTo( o.path );
    }

    public boolean hasCopyFromPath()
    {
        return copyFromPath != null;
    }

    /**
     * An argument that is not an EditNode throws ClassCastException.
     */
    @Override
    public int compareTo(Object anObject) {
        return compareByPath( (EditNode)anObject );
    }
}
