package com.miratra.svngitkit.core.internal.editor;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.commit.Branch;
import com.miratra.svngitkit.core.commit.CommitId;
import com.miratra.svngitkit.core.commit.SvnNode;
import com.miratra.svngitkit.core.internal.properties.PropertyRuleSet;

import java.io.InputStream;

import org.tmatesoft.svn.core.SVNPropertyValue;

/**
 * Holds the state that file and directory edits are written into. The done and active flags are
 * set from outside through setDone and setActive.
 */
public interface WorkspaceEditor {

    /**
     * The add flag separates a new entry from an existing one. With dry set, a run is made without
     * writing.
     */
    public void openFlagged(String path, boolean add, boolean dry);

    public void complete();

    public void closeFlagged(String path, boolean add, boolean dry);

    public void reset();

    public void setPath(String path);

    void setTarget(CommitId code);

    void setNode(SvnNode node);

    CommitId getTarget();

    void rewind();

    /**
     * Only data[offset, offset + length) is used.
     */
    void applyDelta(byte[] data, int offset, int length);

    /**
     * The length gives the number of bytes expected from the stream.
     */
    public void applyStream(InputStream in, long length);

    public void setActive(boolean active);

    public boolean isActive();

    boolean isDone();

    /**
     * May throw GitKitException2 when the root cannot be added.
     */
    void addRoot(boolean file, String path, String host, String relative) throws GitKitException2;

    /**
     * Records both the requested revision and the real revision that was found for it.
     */
    void addRef(Branch branch, long revision, String path, long realRevision);

    void setProperty(String name, SVNPropertyValue value);

    void setFileProperty(String name, SVNPropertyValue value);

    void applyRules(PropertyRuleSet rules);

    public void setDone(boolean done);

    void finish();

    void dispose();

    EditState getState();

}
