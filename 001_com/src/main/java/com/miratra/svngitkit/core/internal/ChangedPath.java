/*
 * Represents one changed path of a revision, with its change kind, its revision and an optional
 * copy source, and replays itself onto a DeltaEditor. A caller calls visit and later closeEntry;
 * both pick the editor calls from the kind letter and the stored file flag. Whether the path is a
 * file or a directory stays unresolved until setFile is called, and until then isFile and
 * isDirectory both report false. The hidden flag masks the copy source from the replay and from
 * isCopied, while hasCopyFrom and getCopyFromPath still report it.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.internal.filter.DeltaEditor;
import com.miratra.svngitkit.core.internal.filter.EditNode;

public class ChangedPath implements EditNode {
    private final String path;
    private final long revision;
    /**
     * The kind letter is only compared against 'A', 'M', 'R' and 'D' by the is* methods; any other
     * letter makes all four false, so visit opens the entry as an existing one.
     */
    private final char kind;
    /**
     * The raw flag as given to the constructor or setFile; visit and closeEntry read this field
     * directly, so an unresolved entry is still replayed as a file or a directory.
     */
    private boolean isFile;
    /**
     * False until setFile is called; isFile, isDirectory and isUnresolved read it.
     */
    private boolean resolved;
    private boolean hidden;
    private String copyFromPath;
    private long copyFromRevision;

    public ChangedPath(String path, long revision, char kind, boolean file) {
        this.path = path;
        this.revision = revision;
        this.kind = kind;
        isFile = file;
        resolved = false;
        hidden = false;
    }

    /**
     * Runs the four-argument constructor first, so resolved and hidden start out false here too.
     */
    public ChangedPath(String path, long revision, String copyFromPath, long copyFromRevision,
                       char kind, boolean file) {
        this(path, revision, kind, file);
        this.copyFromPath = copyFromPath;
        this.copyFromRevision = copyFromRevision;
        hidden = false;
    }

    /**
     * Copies every field under a new path, including resolved and hidden, so the copy keeps its
     * file or directory resolution and its masked copy source.
     */
    public ChangedPath withPath(String newPath) {
        ChangedPath newEntry = new ChangedPath(newPath, revision, copyFromPath, copyFromRevision, kind, isFile);
        newEntry.resolved = this.resolved;
        newEntry.hidden = this.hidden;
        return newEntry;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public String getCopySourcePath() {
        // A hidden entry reports no copy source: getCopySourcePath gives null, getCopySourceRevision
        // gives -1 and isCopied gives false. hasCopyFrom still sees the source.
        return hidden ? null : copyFromPath;
    }

    @Override
    public long getCopySourceRevision() {
        return hidden ? -1 : copyFromRevision;
    }

    public String getCopyFromPath() {
        return copyFromPath;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isAdded() {
        return kind == 'A';
    }

    /**
     * Requires resolved, so an entry built with file true but never passed to setFile answers
     * false here and also from isDirectory.
     */
    @Override
    public boolean isFile() {
        return resolved && isFile;
    }

    @Override
    public void setFile(boolean flag) {
        this.isFile = flag;
        this.resolved = true;
    }

    @Override
    public boolean isDirectory() {
        return resolved && !isFile;
    }

    public boolean isUnresolved() {
        return !resolved;
    }

    /**
     * Orders by String.compareTo on the paths, so "a/b" sorts before "a/c"; a null argument
     * returns 1, which places null before this entry.
     */
    public int compareByPath(EditNode other) {
        if (other == null) {
            return 1;
        }
        return path.compareTo(other.getPath());
    }

    /**
     * The revision of the change itself. getCopySourceRevision returns the copy-source revision instead.
     */
    public long getChangeRevision() {
        return revision;
    }

    public char getKind() {
        return kind;
    }

    public boolean isModified() {
        return kind == 'M';
    }

    public boolean isReplaced() {
        return kind == 'R';
    }

    public boolean isDeleted() {
        return kind == 'D';
    }

    public boolean isCopied() {
        return copyFromPath != null && !hidden;
    }

    /**
     * Java picks this overload when the argument's static type is ChangedPath and the EditNode one
     * otherwise; both give the same order.
     */
    public int compareByPath(ChangedPath other) {
        if (other == null) {
            return 1;
        }
        return path.compareTo(other.path);
    }

    public boolean hasCopyFrom() {
        return copyFromPath != null;
    }


    @Override
    public void visit(DeltaEditor editor, long base) {
        if (isDeleted()) {
            editor.deleteEntry(path, base);
        } else {
            if (isFile) {
                if (isAdded() || isReplaced()) {
                    if (isReplaced()) {
                        Log.getLogger().trace("(GsForceVisitEditor): deleteEntry " + path);
                        editor.deleteEntry(path, base);
                    }
                    Log.getLogger().trace("(GsForceVisitEditor): addFile " + path + " copyFromPath = " + copyFromPath + " copyFromRevision = " + copyFromRevision);
                    editor.addFile(path, getCopySourcePath(), getCopySourceRevision());
                } else {
                    Log.getLogger().trace("(GsForceVisitEditor): openFile " + path);
                    editor.openFile(path, base);
                }
            } else {
                if (isAdded() || isReplaced()) {
                    if (isReplaced()) {
                        Log.getLogger().trace("(GsForceVisitEditor): deleteEntry " + path);
                        editor.deleteEntry(path, base);
                    }
                    Log.getLogger().trace("(GsForceVisitEditor): addDir " + path + " copyFromPath = " + copyFromPath + " copyFromRevision = " + copyFromRevision);
                    editor.addDir(path, getCopySourcePath(), getCopySourceRevision());
                } else {
                    Log.getLogger().trace("(GsForceVisitEditor): openDir " + path);
                    editor.openDir(path, base);
                }
            }
        }
    }

    @Override
    public void finish(DeltaEditor editor) {
    }

    /**
     * Deleted entries close nothing, matching visit, which opened nothing for them. A file is
     * closed with the given checksum, while a directory is closed by closeDir without a path.
     */
    @Override
    public void closeEntry(DeltaEditor editor, String checksum) {
        if (!isDeleted()) {
            if (isFile) {
                Log.getLogger().trace("(GsForceVisitEditor): closeFile " + path);
                editor.closeFile(path, checksum);
            } else {
                Log.getLogger().trace("(GsForceVisitEditor): closeDir " + path);
                editor.closeDir();
            }
        }
    }

    /**
     * The cast throws ClassCastException for an argument that is not an EditNode; null passes the
     * cast and returns 1.
     */
    @Override
    public int compareTo(Object other) {
        return compareByPath((EditNode) other);
    }

    // The path's parts under the other names their callers use.

    /**
     * The copy source revision as recorded, even for a hidden entry.
     */
    public long getCopyFromRevision() {
        return copyFromRevision;
    }

    public char getType() {
        return getKind();
    }

    /**
     * Follows isDirectory, so an unresolved entry reports false.
     */
    public boolean affectsChildren() {
        return isDirectory();
    }

    /**
     * An external copy keeps its source hidden from the replay.
     */
    public void setExternalCopy(boolean externalCopy) {
        setHidden(externalCopy);
    }
}
