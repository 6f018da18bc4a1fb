/*
 * Operations on the working state of an edit. Entries are opened and closed with add and dry-run
 * flags, file content is written as byte ranges or a stream, properties are set on the current
 * file or directory, and the edit is completed, closed or disposed.
 */
package com.miratra.svngitkit.core.internal.editor;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.commit.Branch;
import com.miratra.svngitkit.core.commit.CommitId;
import com.miratra.svngitkit.core.commit.SvnNode;
import com.miratra.svngitkit.core.internal.properties.PropertyRuleSet;

import java.io.InputStream;

import org.tmatesoft.svn.core.SVNPropertyValue;

public interface WorkspaceEditor {

    public void openFlagged(String path, boolean add, boolean dry);

    public void complete();

    public void closeFlagged(String path, boolean add, boolean dry);

    public void reset();

    public void addDirectory(String path);

    void setContentId(CommitId code);

    void setRecord(SvnNode node);

    CommitId getTarget();

    void rewind();

    void writeBytes(byte[] data, int offset, int length);

    public void writeStream(InputStream in, long length);

    public void setKeepSpecial(boolean active);

    public boolean isActive();

    boolean isDone();

    /**
     * May throw GitKitException2 when the root cannot be added.
     */
    void addRenamed(boolean file, String path, String host, String relative) throws GitKitException2;

    void beginFile(Branch branch, long revision, String path, long realRevision);

    void setProperty(String name, SVNPropertyValue value);

    void setDirProperty(String name, SVNPropertyValue value);

    void setObserver(PropertyRuleSet rules);

    public void setFirstFetch(boolean done);

    void closeEdit();

    void dispose();

    ContentStream getState();

}
