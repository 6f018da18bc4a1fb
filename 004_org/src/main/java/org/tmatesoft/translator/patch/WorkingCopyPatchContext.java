/*
 * Lets SVNKit's patch engine apply one patch target at a time to a node held in a Git-backed
 * repository, instead of to real working-copy files. Before each target the caller sets the
 * transaction, node and relative path with setState, and the patch with setPatch, because kind
 * checks and content writes read these fields. resolvePatchTargetStatus copies the node to a real
 * file so the engine can read it. Results come back through move or writeSymlinkContent, which
 * store a blob and point the node at it, and through setProperty and delete on the transaction.
 * Paths inside the working-copy root are answered from the node, and paths outside it from the
 * real file system.
 */
package org.tmatesoft.translator.patch;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.fetch.TreeNode;
import com.miratra.svngitkit.core.fetch.NodeKind;
import com.miratra.svngitkit.core.internal.FileUtil;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.internal.properties.WorkItem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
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

public class WorkingCopyPatchContext implements ISvnPatchContext {

    /**
     * Blob store that new content is written to and symlink text is read from.
     */
    private final GitSvnRepository contentStore;
    /**
     * Root that the paths passed in by the engine are compared with; relPath is relative to it.
     */
    private final File workingCopyRoot;
    private final File tempDir;
    private WorkItem transaction;
    private String basePath;
    private String relPath;
    /**
     * Node being patched. When it is missing, move and writeSymlinkContent replace it with the
     * transaction's result.
     */
    private TreeNode node;
    /**
     * When true, setProperty keeps only the properties that PathFilter.isIgnoreProperty accepts.
     */
    private boolean restrictProps;
    private SvnPatch patch;

    public WorkingCopyPatchContext(final GitSvnRepository contentStore, final File workingCopyRoot, final File tempDir) {
        this.contentStore = contentStore;
        this.workingCopyRoot = workingCopyRoot;
        this.tempDir = tempDir;
        basePath = "";
    }

    /**
     * Reports the node's kind as both the recorded and the on-disk kind, then makes the real file
     * at the target path match the node. A missing node deletes the file, a directory is created,
     * and anything else gets the transaction's content written into it. Parent directories are
     * created first so the copy or deletion has a place to work.
     */
    public void resolvePatchTargetStatus(final SvnPatchTarget target, final File localAbspath,
                                         final boolean getTextBase, final List<SVNPatchTargetInfo> deferred) throws SVNException {

        final NodeKind nodeState = node.getKind();

        final SVNNodeKind nodeKind = adjustKind(toNodeKind(nodeState));
        target.setDbKind(nodeKind);
        target.setKindOnDisk(nodeKind);
        final boolean islink = toFileType(nodeState) == SVNFileType.SYMLINK;
        target.setSymlink(islink);

        final File absAbspath = target.getAbsPath();

        SVNFileUtil.ensureDirectoryExists(absAbspath.getParentFile());
        if (node.isMissing()) {
            SVNFileUtil.deleteFile(absAbspath);
        } else {
            if (nodeState.isDirectory()) {
                SVNFileUtil.ensureDirectoryExists(absAbspath);
            } else {
                InputStream is = null;
                FileOutputStream os = null;
                try {
                    is = com.miratra.svngitkit.core.internal.Log.notNull(transaction.getContent().getStream());
                    os = new FileOutputStream(absAbspath);

                    FileUtil.copy(is, os);
                } catch (final GitKitException2 e) {
                    // Errors become SVNExceptions through reportError, and the finally block
                    // closes both streams either way.
                    reportError(e);
                } catch (final FileNotFoundException e) {
                    reportError(e);
                } finally {
                    FileUtil.closeQuietly(is);
                    FileUtil.closeQuietly(os);
                }
            }
        }

    }

    /**
     * A node with no kind counts as a directory unless the patch adds it. For example, a MISSING
     * node with a Deleted patch gives DIR, while with an Added patch it stays NONE.
     */
    private SVNNodeKind adjustKind(final SVNNodeKind kind) {
        if(kind == SVNNodeKind.NONE &&
                patch.getOperation() != SvnDiffCallback.OperationKind.Added) {
            return SVNNodeKind.DIR;
        }
        return kind;
    }

    /**
     * The argument is ignored; each call makes a new unique file in tempDir, named from Version's
     * name with a patch suffix.
     */
    public File createTempFile(final File localAbspath) throws SVNException {
        return SVNFileUtil.createUniqueFile(tempDir, Version.getInstance().getName(), "patch", false);
    }

    public SVNProperties getActualProps(final File localAbspath) throws SVNException {
        try {
            return SVNProperties.wrap(node.getProperties());
        } catch (final GitKitException2 e) {
            reportError(e);
            // Not reached in practice, because reportError always raises an SVNException.
            return null;
        }
    }

    public boolean isTextModified(final File localAbspath, final boolean compareTextBase) {
        // Always false, so no target is reported as having local text changes.
        return false;
    }

    /**
     * For a path inside the root, the current target gives its adjusted kind, and any other inside
     * path is asserted to be an ancestor of it and reported as DIR. For example, with relPath
     * a/b/c.txt, root/a/b reads as DIR. A path outside the root raises an assertion failure
     * through SVNErrorManager.
     */
    public SVNNodeKind readKind(final File target, final boolean isFromHead, final boolean checkSwitched) throws SVNException {

        if (SVNPathUtil.isAncestor(
                SVNFileUtil.getFilePath(workingCopyRoot.getAbsoluteFile()),
                SVNFileUtil.getFilePath(target.getAbsoluteFile()))) {

            final String targetRelPath = SVNPathUtil.getRelativePath(
                    SVNFileUtil.getFilePath(workingCopyRoot.getAbsoluteFile()),
                    SVNFileUtil.getFilePath(target.getAbsoluteFile()));

            if (targetRelPath.equals(relPath)) {
                return adjustKind(toNodeKind(node.getKind()));
            } else {
                assert (SVNPathUtil.isAncestor(targetRelPath, relPath));
                return SVNNodeKind.DIR;
            }
        } else {
            SVNErrorManager.assertionFailure(false,
                    "Cannot read kind of file or directory '" + target.getAbsolutePath() + "' outside working copy",
                    SVNLogType.WC);
            return null;
        }
    }

    public Map<? extends String,? extends byte[]> computeKeywords(final File localAbspath, final SVNPropertyValue svnPropertyValue) {
        return null;
    }

    public ISVNEventHandler getEventHandler() {
        return null;
    }

    public void setProperty(final File localAbspath, final String name, final SVNPropertyValue svnPropertyValue) throws SVNException {

        // With restrictProps set, names the filter rejects are dropped without error; without it,
        // every property is written.
        if (restrictProps && !com.miratra.svngitkit.core.internal.filter.PathFilter.isIgnoreProperty(name)) {
            return;
        }
        try {
            transaction.setProperty(name, svnPropertyValue);
        } catch (final GitKitException2 e) {
            reportError(e);
        }
    }

    public void delete(final File localAbspath) throws SVNException {
        try {
            // Marks the transaction's value ABSENT; this method does not touch the local file.
            transaction.setValue(TreeNode.ABSENT);
        } catch (final GitKitException2 e) {
            reportError(e);
        }
    }

    /**
     * Does nothing; a missing node is created in move or writeSymlinkContent instead.
     */
    public void add(final File localAbspath) {
    }

    /**
     * Stores the file at from as a blob, points the node at it, then deletes from; the destination
     * argument is not used.
     */
    public void move(final File from, final File localAbspath) throws SVNException {
        final InputStream contentFile = SVNFileUtil.openFileForReading(from);
        try {
            // For a missing node the transaction is committed first, and its result, set to FILE,
            // becomes the node that receives the content.
            if (node.isMissing()) {
                transaction.commit();
                node = transaction.getResult();
                node.setKind(NodeKind.FILE);
            }
            final CommitId contentId = contentStore.writeBlob(contentFile, from.length());
            node.setContent(contentId);

            //noinspection ResultOfMethodCallIgnored
            FileUtil.deleteFile(from);
        } catch (final GitKitException2 e) {
            reportError(e);
        } finally {
            SVNFileUtil.closeFile(contentFile);
        }
    }

    public boolean isExecutable(final File localAbspath) {
        return node.isExecutable();
    }

    public void setExecutable(final File localAbspath, final boolean executable) {
        node.setExecutable(executable);
    }

    public void translate(final File from, final File localAbspath, final String eolStyle, final byte[] eolBytes, final Map<String,byte[]> keywords, final boolean special, final boolean expand) throws SVNException {
        // Translation goes through a fresh temp file, which move stores as the node's content and
        // then deletes.
        final File tempFile = createTempFile(tempDir);
        SVNTranslator.translate(from, tempFile, eolStyle, eolBytes, keywords, special, expand);
        move(tempFile, localAbspath);
        SVNFileUtil.deleteFile(tempFile);
    }

    public void copySymlink(final File from, final File localAbspath) throws SVNException {
        // Both helpers choose between the node and the real file by whether their own path lies
        // inside the root.
        writeSymlinkContent(localAbspath, readSymlinkContent(from));
    }

    public void writeSymlinkContent(final File localAbspath, final String symlinkTarget) throws SVNException {
        if (SVNPathUtil.isAncestor(
                SVNFileUtil.getFilePath(workingCopyRoot.getAbsoluteFile()),
                SVNFileUtil.getFilePath(localAbspath.getAbsoluteFile()))) {
            try {
                if (node.isMissing()) {
                    transaction.commit();
                    node = transaction.getResult();
                }
                // The symlink blob holds the word link, a space and the target in UTF-8; for
                // example, target ../x is stored as link ../x.
                final CommitId contentId = contentStore.writeBlob(("link " + symlinkTarget).getBytes("UTF-8"));
                node.setContent(contentId);
                node.setKind(NodeKind.SYMLINK);
            } catch (final GitKitException2 e) {
                reportError(e);
            } catch (final UnsupportedEncodingException e) {
                reportError(e);
            }
        } else {
            // Outside the root, a real symbolic link replaces whatever file is at that path.
            SVNFileUtil.deleteFile(localAbspath);
            SVNFileUtil.createSymlink(localAbspath, symlinkTarget);
        }
    }

    public String readSymlinkContent(final File symlink) throws SVNException {
        if (SVNPathUtil.isAncestor(
                SVNFileUtil.getFilePath(workingCopyRoot.getAbsoluteFile()),
                SVNFileUtil.getFilePath(symlink.getAbsoluteFile()))) {
            try {
                // The whole blob is decoded as UTF-8, so the node must already have content.
                final CommitId contentId = node.getContent();
                assert contentId != null;

                final byte[] content = contentStore.readBlob(contentId);
                return new String(content, "UTF-8");
            } catch (final GitKitException2 e) {
                reportError(e);
            } catch (final UnsupportedEncodingException e) {
                reportError(e);
            }
            return null;
        } else {
            return SVNFileUtil.getSymlinkName(symlink);
        }
    }

    /**
     * For the current target the node kind is used, with symlinks shown as FILE and a missing node
     * shown as DIRECTORY only if a real directory exists there. Other paths inside the root are
     * its ancestors and read as DIRECTORY, and paths outside the root come from the disk.
     */
    public SVNFileType getKindOnDisk(final File localAbspath) {
        if (SVNPathUtil.isAncestor(
                SVNFileUtil.getFilePath(workingCopyRoot.getAbsoluteFile()),
                SVNFileUtil.getFilePath(localAbspath.getAbsoluteFile()))) {

            final String targetRelPath = SVNPathUtil.getRelativePath(
                    SVNFileUtil.getFilePath(workingCopyRoot.getAbsoluteFile()),
                    SVNFileUtil.getFilePath(localAbspath.getAbsoluteFile()));

            if (relPath.equals(targetRelPath)) {
                final SVNFileType type = toFileType(node.getKind());
                if (type == SVNFileType.NONE) {
                    if (SVNFileType.getType(localAbspath) == SVNFileType.DIRECTORY) {
                        return SVNFileType.DIRECTORY;
                    } else {
                        return SVNFileType.NONE;
                    }
                } else if (type == SVNFileType.SYMLINK) {
                    return SVNFileType.FILE;
                } else {
                    return type;
                }
            } else {
                assert (SVNPathUtil.isAncestor(targetRelPath, relPath));
                return SVNFileType.DIRECTORY;
            }
        } else {
            return SVNFileType.getType(localAbspath);
        }
    }

    public File wasNodeMovedHere(final File wcAbspath) {
        return null;
    }

    /**
     * Wraps any exception as an SVNException with code UNKNOWN; SVNErrorManager.error throws it,
     * so callers never continue past this call.
     */
    private void reportError(final Exception e) throws SVNException {
        SVNErrorManager.error(SVNErrorMessage.create(SVNErrorCode.UNKNOWN, e), SVNLogType.CLIENT);
    }

    /**
     * Must be called for each target before the engine's callbacks; relPath is relative to
     * workingCopyRoot and is compared with the paths the engine passes in.
     */
    public void setState(final WorkItem transaction, final TreeNode node, final String basePath, final String relPath) {
        this.transaction = transaction;
        this.node = node;
        this.basePath = basePath;
        this.relPath = relPath;
    }

    public void setPropsOnly(final boolean restrictProps) {
        this.restrictProps = restrictProps;
    }

    /**
     * Symlinks map to FILE and MISSING maps to NONE; any other kind throws IllegalStateException.
     */
    private SVNNodeKind toNodeKind(final NodeKind nodeType) {
        switch (nodeType) {
            case FILE:
                return SVNNodeKind.FILE;
            case TREE:
                return SVNNodeKind.DIR;
            case SYMLINK:
                return SVNNodeKind.FILE;
            case MISSING:
                return SVNNodeKind.NONE;
            default:
                throw new IllegalStateException("Unsupported element type: " + nodeType);
        }
    }

    /**
     * Unlike toNodeKind, this keeps symlinks as their own type, which resolvePatchTargetStatus
     * uses to set the symlink flag.
     */
    private SVNFileType toFileType(final NodeKind nodeType) {
        switch (nodeType) {
            case FILE:
                return SVNFileType.FILE;
            case TREE:
                return SVNFileType.DIRECTORY;
            case SYMLINK:
                return SVNFileType.SYMLINK;
            case MISSING:
                return SVNFileType.NONE;
            default:
                throw new IllegalStateException("Unsupported element type: " + nodeType);
        }
    }

    public void setPatch(final SvnPatch patch) {
        this.patch = patch;
    }
}
