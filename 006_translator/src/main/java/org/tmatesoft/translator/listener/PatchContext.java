/*
 * Lets SVNKit's patch machinery apply a patch to a single repository tree node instead of a real
 * working copy. After configure supplies the work item, node and target path, and setPatch
 * supplies the patch, resolvePatchTargetStatus writes the node's current state to disk so the
 * patcher can read it. Patched text comes back through translate and move, which store it as a
 * blob on the node, while properties and deletion go to the work item. Paths under the
 * working-copy root resolve to the node itself or, for its ancestors, to directories; paths
 * outside it fall back to the real file system.
 */
package org.tmatesoft.translator.listener;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.fetch.NodeKind;
import com.miratra.svngitkit.core.fetch.TreeNode;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.internal.FileUtil;
import com.miratra.svngitkit.core.internal.filter.PathFilter;
import com.miratra.svngitkit.core.internal.properties.WorkItem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.svn.core.internal.wc.SVNErrorManager;
import org.tmatesoft.svn.core.internal.wc.SVNFileType;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.svn.core.internal.wc.admin.SVNTranslator;
import org.tmatesoft.svn.core.internal.wc.patch.SVNPatchTargetInfo;
import org.tmatesoft.svn.core.internal.wc2.ng.SvnDiffCallback;
import org.tmatesoft.svn.core.internal.wc2.patch.ISvnPatchContext;
import org.tmatesoft.svn.core.internal.wc2.patch.SvnPatch;
import org.tmatesoft.svn.core.internal.wc2.patch.SvnPatchTarget;
import org.tmatesoft.svn.core.wc.ISVNEventHandler;
import org.tmatesoft.svn.util.SVNLogType;
import org.tmatesoft.translator.util.Version;

public class PatchContext implements ISvnPatchContext {
    private final GitSvnRepository myRepository;
    private final File myWorkingCopyRoot;
    private final File myTempDir;
    /**
     * Work item that receives property changes and deletion; committing it yields a node when the
     * current one is missing.
     */
    private WorkItem myTransaction;
    /**
     * Node the patch is applied to; replaced by the work item's result when content or a symlink
     * must be written to a missing node.
     */
    private TreeNode myNode;
    /**
     * When true, setProperty keeps only properties for which PathFilter.isIgnoreProperty returns
     * true.
     */
    private boolean myFilterProps;
    private SvnPatch myPatch;
    private String myLocalPath;
    private String myTargetRelPath;

    public PatchContext(GitSvnRepository repository, File workingCopyRoot, File tempDir) {
        myRepository = repository;
        myWorkingCopyRoot = workingCopyRoot;
        myTempDir = tempDir;
        myLocalPath = "";
    }

    /**
     * Fills in the target's kinds from the node and mirrors the node onto disk at the target's
     * absolute path: a missing node deletes any file there, a tree creates a directory, and
     * anything else copies the work item's content stream into a file. The parent directory is
     * created first so either can be written. Copy failures are rethrown through reportError, and
     * both streams are closed either way.
     */
    @Override
    public void resolvePatchTargetStatus(SvnPatchTarget target, File localAbsPath, boolean includeIgnored, List<SVNPatchTargetInfo> infos) throws SVNException {
        final NodeKind elementType = myNode.getKind();
        final SVNNodeKind dbKind = adjustNodeKind(toNodeKind(elementType));
        target.setDbKind(dbKind);
        target.setKindOnDisk(dbKind);
        // Symlinks report FILE as node kind, so this flag is what tells the patcher the target is
        // a link.
        target.setSymlink(toFileType(elementType) == SVNFileType.SYMLINK);
        final File absPath = target.getAbsPath();
        SVNFileUtil.ensureDirectoryExists(absPath.getParentFile());
        if (myNode.isMissing()) {
            SVNFileUtil.deleteFile(absPath);
        } else if (elementType.isDirectory()) {
            SVNFileUtil.ensureDirectoryExists(absPath);
        } else {
            InputStream is = null;
            FileOutputStream os = null;
            try {
                is = Log.notNull(myTransaction.getContent().getStream());
                os = new FileOutputStream(absPath);
                FileUtil.copy(is, os);
            } catch (GitKitException2 e) {
                reportError(e);
            } catch (FileNotFoundException e) {
                reportError(e);
            } finally {
                FileUtil.closeQuietly(is);
                FileUtil.closeQuietly(os);
            }
        }
    }

    /**
     * A missing node is reported as a directory unless the patch adds the path; for example,
     * MISSING with a Modified operation yields DIR, and only an Added operation sees NONE. Needs
     * setPatch to have been called.
     */
    private SVNNodeKind adjustNodeKind(SVNNodeKind nodeKind) {
        if (nodeKind == SVNNodeKind.NONE && myPatch.getOperation() != SvnDiffCallback.OperationKind.Added) {
            nodeKind = SVNNodeKind.DIR;
        }
        return nodeKind;
    }

    @Override
    public File createTempFile(File file) throws SVNException {
        return SVNFileUtil.createUniqueFile(myTempDir, Version.getInstance().getName(), "patch", false);
    }

    @Override
    public SVNProperties getActualProps(File localAbsPath) throws SVNException {
        try {
            // Properties come from the node, not from anything on disk.
            return SVNProperties.wrap(myNode.getProperties());
        } catch (GitKitException2 e) {
            reportError(e);
            return null;
        }
    }

    @Override
    public boolean isTextModified(File file, boolean verifyTranslation) {
        return false;
    }

    @Override
    public SVNNodeKind readKind(File file, boolean checkHidden, boolean propagateSymlinkKind) throws SVNException {
        // Under the working-copy root the answer comes from the node: the target path gets the
        // node's adjusted kind, and any other path there must be one of its ancestors and is
        // reported as a directory.
        if (SVNPathUtil.isAncestor(SVNFileUtil.getFilePath(myWorkingCopyRoot.getAbsoluteFile()), SVNFileUtil.getFilePath(file.getAbsoluteFile()))) {
            final String relativePath = SVNPathUtil.getRelativePath(SVNFileUtil.getFilePath(myWorkingCopyRoot.getAbsoluteFile()), SVNFileUtil.getFilePath(file.getAbsoluteFile()));
            if (relativePath.equals(myTargetRelPath)) {
                return adjustNodeKind(toNodeKind(myNode.getKind()));
            } else {
                assert SVNPathUtil.isAncestor(relativePath, myTargetRelPath);
                return SVNNodeKind.DIR;
            }
        }
        SVNErrorManager.assertionFailure(false, "Cannot read kind of file or directory '" + file.getAbsolutePath() + "' outside working copy", SVNLogType.WC);
        return null;
    }

    @Override
    public Map<? extends String, ? extends byte[]> computeKeywords(File file, SVNPropertyValue propertyValue) {
        return null;
    }

    @Override
    public ISVNEventHandler getEventHandler() {
        return null;
    }

    @Override
    public void setProperty(File localAbsPath, String propName, SVNPropertyValue propValue) throws SVNException {
        // With filtering on, properties not accepted by PathFilter.isIgnoreProperty are dropped
        // without error.
        if (myFilterProps && !PathFilter.isIgnoreProperty(propName)) {
            return;
        }
        try {
            myTransaction.setProperty(propName, propValue);
        } catch (GitKitException2 e) {
            reportError(e);
        }
    }

    @Override
    public void delete(File file) throws SVNException {
        try {
            // Deletion marks the work item's value as absent rather than removing anything on
            // disk.
            myTransaction.setValue(TreeNode.ABSENT);
        } catch (GitKitException2 e) {
            reportError(e);
        }
    }

    @Override
    public void add(File file) {
    }

    /**
     * The destination is not written; the source bytes become a blob whose id is set as the node's
     * content, and the source file is then deleted. A missing node is first created by committing
     * the work item and taking its result, typed as FILE, so there is a node to hold the content.
     */
    @Override
    public void move(File from, File to) throws SVNException {
        InputStream is = SVNFileUtil.openFileForReading(from);
        try {
            if (myNode.isMissing()) {
                myTransaction.commit();
                myNode = myTransaction.getResult();
                myNode.setKind(NodeKind.FILE);
            }
            // The source file's length is passed with the stream, so the file must still exist
            // here; it is deleted only afterwards.
            final CommitId blobHash = myRepository.writeBlob(is, from.length());
            myNode.setContent(blobHash);
            FileUtil.deleteFile(from);
        } catch (GitKitException2 e) {
            reportError(e);
        } finally {
            SVNFileUtil.closeFile(is);
        }
    }

    @Override
    public boolean isExecutable(File file) {
        return myNode.isExecutable();
    }

    @Override
    public void setExecutable(File file, boolean executable) {
        myNode.setExecutable(executable);
    }

    /**
     * Translates EOL and keywords into a fresh temp file, then hands it to move, so the translated
     * text ends up as the node's blob rather than in the destination file.
     */
    @Override
    public void translate(File from, File to, String eolStyle, byte[] eolBytes, Map<String, byte[]> keywords, boolean special, boolean toNormalFormOnly) throws SVNException {
        final File tmpFile = createTempFile(myTempDir);
        SVNTranslator.translate(from, tmpFile, eolStyle, eolBytes, keywords, special, toNormalFormOnly);
        move(tmpFile, to);
        SVNFileUtil.deleteFile(tmpFile);
    }

    @Override
    public void copySymlink(File from, File to) throws SVNException {
        final String content = readSymlinkContent(from);
        writeSymlinkContent(to, content);
    }

    /**
     * Under the working-copy root the link is stored on the node: a missing node is first created
     * by committing the work item, then the encoded link text becomes the content and the kind
     * becomes SYMLINK. Outside the root a real symlink replaces whatever is at the path.
     */
    @Override
    public void writeSymlinkContent(File symlinkFile, String linkContent) throws SVNException {
        if (SVNPathUtil.isAncestor(SVNFileUtil.getFilePath(myWorkingCopyRoot.getAbsoluteFile()), SVNFileUtil.getFilePath(symlinkFile.getAbsoluteFile()))) {
            try {
                if (myNode.isMissing()) {
                    myTransaction.commit();
                    myNode = myTransaction.getResult();
                }
                // symlink blobs are stored in Subversion's special file form "link <target>"
                final String str = "link " + linkContent;
                final CommitId symlinkHash = myRepository.writeBlob(str.getBytes("UTF-8"));
                myNode.setContent(symlinkHash);
                myNode.setKind(NodeKind.SYMLINK);
            } catch (GitKitException2 e) {
                reportError(e);
            } catch (UnsupportedEncodingException e) {
                reportError(e);
            }
        } else {
            SVNFileUtil.deleteFile(symlinkFile);
            SVNFileUtil.createSymlink(symlinkFile, linkContent);
        }
    }

    @Override
    public String readSymlinkContent(File symlinkFile) throws SVNException {
        // Under the root the node's blob is decoded as UTF-8 and returned as stored, so a blob
        // written by writeSymlinkContent comes back with its link prefix; outside, the real link
        // target is read.
        if (SVNPathUtil.isAncestor(SVNFileUtil.getFilePath(myWorkingCopyRoot.getAbsoluteFile()), SVNFileUtil.getFilePath(symlinkFile.getAbsoluteFile()))) {
            try {
                final CommitId hash = myNode.getContent();
                assert hash != null;
                final byte[] symlink = myRepository.readBlob(hash);
                return new String(symlink, "UTF-8");
            } catch (GitKitException2 e) {
                reportError(e);
            } catch (UnsupportedEncodingException e) {
                reportError(e);
            }
            return null;
        } else {
            return SVNFileUtil.getSymlinkName(symlinkFile);
        }
    }

    @Override
    public SVNFileType getKindOnDisk(File file) {
        // Under the root the target path reports the node's kind and its ancestors report
        // DIRECTORY; other paths get their real file type.
        if (SVNPathUtil.isAncestor(SVNFileUtil.getFilePath(myWorkingCopyRoot.getAbsoluteFile()), SVNFileUtil.getFilePath(file.getAbsoluteFile()))) {
            final String relativePath = SVNPathUtil.getRelativePath(SVNFileUtil.getFilePath(myWorkingCopyRoot.getAbsoluteFile()), SVNFileUtil.getFilePath(file.getAbsoluteFile()));
            if (myTargetRelPath.equals(relativePath)) {
                final SVNFileType targetFileType = toFileType(myNode.getKind());
                // A missing node still reports DIRECTORY when a real directory sits at the path,
                // so that directory is not hidden from the patcher.
                if (targetFileType == SVNFileType.NONE) {
                    return SVNFileType.getType(file) == SVNFileType.DIRECTORY ? SVNFileType.DIRECTORY : SVNFileType.NONE;
                }
                // Symlinks are reported as regular files, matching how their link text is held as
                // ordinary blob content.
                if (targetFileType == SVNFileType.SYMLINK) {
                    return SVNFileType.FILE;
                }
                return targetFileType;
            } else {
                assert SVNPathUtil.isAncestor(relativePath, myTargetRelPath);
                return SVNFileType.DIRECTORY;
            }
        }
        return SVNFileType.getType(file);
    }

    @Override
    public File wasNodeMovedHere(File file) {
        return null;
    }

    private void reportError(Exception e) throws SVNException {
        // Wraps any exception in an SVNException with code UNKNOWN, raised through SVNErrorManager
        // so callers see a single error type.
        SVNErrorManager.error(SVNErrorMessage.create(SVNErrorCode.UNKNOWN, e), SVNLogType.CLIENT);
    }

    /**
     * Must be called for each node before the patch methods run, since most of them read the node
     * and work item. The target path is relative to the working-copy root and is compared with
     * paths relativised against that root.
     */
    public void configure(WorkItem transaction, TreeNode node, String localPath, String targetRelPath) {
        myTransaction = transaction;
        myNode = node;
        myLocalPath = localPath;
        myTargetRelPath = targetRelPath;
    }

    public void setFilterProps(boolean filterProps) {
        myFilterProps = filterProps;
    }

    /**
     * SYMLINK maps to FILE here while toFileType keeps it as SYMLINK; any kind not listed throws
     * IllegalStateException.
     */
    private SVNNodeKind toNodeKind(NodeKind elementType) {
        switch (elementType) {
            case FILE:
            case SYMLINK:
                return SVNNodeKind.FILE;
            case TREE:
                return SVNNodeKind.DIR;
            case MISSING:
                return SVNNodeKind.NONE;
            default:
                throw new IllegalStateException("Unsupported element type: " + elementType);
        }
    }

    private SVNFileType toFileType(NodeKind elementType) {
        switch (elementType) {
            case FILE:
                return SVNFileType.FILE;
            case SYMLINK:
                return SVNFileType.SYMLINK;
            case TREE:
                return SVNFileType.DIRECTORY;
            case MISSING:
                return SVNFileType.NONE;
            default:
                throw new IllegalStateException("Unsupported element type: " + elementType);
        }
    }

    /**
     * Read by adjustNodeKind, so it must be set before kinds are resolved.
     */
    public void setPatch(SvnPatch patch) {
        myPatch = patch;
    }
}
