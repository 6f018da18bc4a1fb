/*
 * A directory or file in an edit that can replay itself onto an SvnEditor and later close it;
 * DefaultVisitor replays adds with revision -1.
 */
package com.miratra.svngitkit.core.internal.editor;

public interface EditNode extends Comparable {

    public String getPath();

    public boolean isDirectory();

    public boolean isFile();

    public String getCopySourcePath();

    public long getCopySourceRevision();

    public void replay(SvnEditor editor, long revision);

    public void finish(SvnEditor editor);

    public void close(SvnEditor editor, String textChecksum);

    public void setFile(boolean marked);
}
