// Stands in for the org.tmatesoft.svn library: the working copy (or tree) a patch target is read from and installed into.
package org.tmatesoft.svn.core.internal.wc2.patch;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.internal.wc.SVNFileType;
import org.tmatesoft.svn.core.internal.wc.patch.SVNPatchTargetInfo;
import org.tmatesoft.svn.core.wc.ISVNEventHandler;

public interface ISvnPatchContext {

    /** Puts the target's current text at its path on disk and sets its kinds. */
    void resolvePatchTargetStatus(SvnPatchTarget target, File localAbsPath, boolean getTextBase, List<SVNPatchTargetInfo> targetInfos) throws SVNException;

    File createTempFile(File localAbsPath) throws SVNException;

    SVNProperties getActualProps(File localAbsPath) throws SVNException;

    boolean isTextModified(File localAbsPath, boolean compareTextBase) throws SVNException;

    SVNNodeKind readKind(File localAbsPath, boolean showDeleted, boolean showHidden) throws SVNException;

    Map<? extends String, ? extends byte[]> computeKeywords(File localAbsPath, SVNPropertyValue keywords) throws SVNException;

    ISVNEventHandler getEventHandler();

    void setProperty(File localAbsPath, String name, SVNPropertyValue value) throws SVNException;

    void delete(File localAbsPath) throws SVNException;

    void add(File localAbsPath) throws SVNException;

    void move(File from, File localAbsPath) throws SVNException;

    boolean isExecutable(File localAbsPath) throws SVNException;

    void setExecutable(File localAbsPath, boolean executable) throws SVNException;

    void translate(File from, File localAbsPath, String eolStyle, byte[] eolBytes, Map<String, byte[]> keywords, boolean special,
                   boolean expand) throws SVNException;

    void copySymlink(File from, File localAbsPath) throws SVNException;

    void writeSymlinkContent(File localAbsPath, String linkTarget) throws SVNException;

    String readSymlinkContent(File localAbsPath) throws SVNException;

    SVNFileType getKindOnDisk(File localAbsPath) throws SVNException;

    File wasNodeMovedHere(File localAbsPath) throws SVNException;
}
