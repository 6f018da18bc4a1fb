/*
 * Converts symlinks between the Git tree and Subversion, where a link is a file holding "link "
 * plus its target and carrying svn:special. Going to Subversion, loadDirectory rewrites each
 * symlink blob into that form and records its path so getProperties reports svn:special. Coming
 * from Subversion, putProperty and onFileAdded record svn:special values by full path, and
 * saveDirectory later applies them to the direct children of the directory being saved.
 * pendingSymlinks is the state these callbacks share; an entry is applied only when saveDirectory
 * runs for its parent directory.
 */
package com.miratra.svngitkit.core.internal.attributes.special;

import com.miratra.svngitkit.core.commit.Branch;
import com.miratra.svngitkit.core.commit.CommitId;
import com.miratra.svngitkit.core.commit.EntryType;
import com.miratra.svngitkit.core.commit.SvnNode;
import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.FileUtil;
import com.miratra.svngitkit.core.internal.GitContext;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.PathUtils;
import com.miratra.svngitkit.core.internal.SvnSession;
import com.miratra.svngitkit.core.internal.attributes2.NodeEntry;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.lib.ObjectLoader;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.SVNRepository;

/**
 * Translates between Git symlinks and Subversion files with the "svn:special" property,
 * whose content is the link target prefixed with "link ".
 */
public class SymlinkHandler extends AbstractDefaultHandler {
    /**
     * Immutable shared map that getProperties returns for every link.
     */
    private static final Map SPECIAL_PROPERTY = Collections.singletonMap("svn:special", SVNPropertyValue.create("*"));
    private static final String LINK_PREFIX = "link ";
    /**
     * onFileAdded only inspects blobs of at most this many bytes.
     */
    private static final long MAX_LINK_SIZE = 1024;

    private final GitContext objectStore;
    private final SvnSession repositoryAccess;
    private final long revision;
    private final Branch pathResolver;
    private final long timestamp;
    /**
     * Maps a full path to its svn:special value; a stored null value makes saveDirectory turn a
     * symlink back into a file.
     */
    private final Map pendingSymlinks;

    public SymlinkHandler(GitContext objectStore, SvnSession repositoryAccess, long revision, Branch pathResolver, long timestamp) {
        this.objectStore = objectStore;
        this.repositoryAccess = repositoryAccess;
        this.revision = revision;
        this.pathResolver = pathResolver;
        this.timestamp = timestamp;
        pendingSymlinks = new HashMap();
    }

    @Override
    public boolean handlesProperty(String property_name) {
        return "svn:special".equals(property_name);
    }

    // Applies the collected "svn:special" values to the direct children of the directory.
    @Override
    public void saveDirectory(NodeEntry parent, String path) {
        // An explicit Iterator lets handled entries be removed during the loop.
        for (Iterator i = pendingSymlinks.keySet().iterator(); i.hasNext(); ) {
            String node_path = (String) i.next();

            if (PathUtils.isAncestorPath(node_path, path, true)) {
                // Example: for directory a, key a/link relativizes to link and is handled now;
                // a/b/link gives b/link and stays pending.
                String relative_path = PathUtils.relativize(path, node_path);

                // Only direct children of this directory are handled here.
                if (relative_path != null && relative_path.length() != 0 && !relative_path.contains("/")) {
                    Log.get().debug("Processing symlink or former symlink \"" + node_path + "\"");
                    // Positions the directory cursor on the child so that getNode returns it.
                    parent.moveTo(relative_path);
                    SvnNode child_node = parent.getNode();

                    // Process only if this is a file.
                    // Could be a symlink earlier.
                    if (!child_node.isReplaced() && child_node.getKind().isBlob()) {
                        SVNPropertyValue value = (SVNPropertyValue) pendingSymlinks.get(node_path);
                        Log.get().debug("New svn:special value of \"" + node_path + "\" is \"" + SVNPropertyValue.getPropertyAsString(value) + "\"");

                        // Null if the content does not start with the link prefix.
                        CommitId link_target_id = readLinkTarget(child_node.getCommitId());

                        boolean is_link, want_symlink;
                        is_link = child_node.getKind() == EntryType.SYMLINK;
                        // want_symlink needs both a non-null property value and content that
                        // starts with the link prefix.
                        want_symlink = value != null && link_target_id != null;

                        // Already a link: point it at the freshly written target blob.
                        if (is_link && want_symlink) {
                            child_node.setCommitId(link_target_id);
                        } else if (is_link && !want_symlink) {
                            child_node.setKind(EntryType.FILE);
                        } else if (want_symlink) {
                            child_node.setKind(EntryType.SYMLINK);
                            child_node.setCommitId(link_target_id);
                        }
                    }

                    // Removed even when the child was skipped, so a later save does not apply it
                    // again.
                    i.remove();
                }
            }
        }
    }

    @Override
    public Map getProperties(NodeEntry dir, String path) {
        // Reports svn:special for a symlink node or for a path with a non-null pending value, such
        // as one recorded by loadDirectory; everything else gets the empty map.
        if (dir.getNode().getKind() != EntryType.SYMLINK && pendingSymlinks.get(path) == null) {
            return SvnNode.EMPTY_MAP;
        }

        return SPECIAL_PROPERTY;
    }

    @Override
    public PropertySource getPropertyTree(NodeEntry dir, String path) {
        return null;
    }

    // Converts the symlinks of the directory into Subversion link files.
    @Override
    public void loadDirectory(NodeEntry dir, String path, boolean is_add) {
        // Rewinds the directory cursor before walking its children.
        dir.reset();

        for (; ; ) {
            dir.next();
            SvnNode child_node = dir.getNode();

            // A replaced node ends the walk, so no child after it in this directory is converted.
            if (child_node.isReplaced()) {
                return;
            }

            // Only symlinks are converted.
            if (child_node.getKind() != EntryType.SYMLINK) {
                continue;
            }

            // Store the link target in the Subversion link format.
            child_node.setCommitId(writeLinkTarget(child_node.getCommitId()));

            // Remember the node to report its "svn:special" property.
            pendingSymlinks.put(PathUtils.join(path, child_node.getPath()), SVNPropertyValue.create("*"));
        }
    }

    @Override
    public void putProperty(NodeEntry file_node, String path, String property_name, SVNPropertyValue value) {
        // Mark that the file is (or possibly was) a symlink
        pendingSymlinks.put(path, value);
    }

    // Checks in the repository whether a file that looks like a link file is a symlink.
    @Override
    public void onFileAdded(NodeEntry file_node, String path) {
        SvnNode node = file_node.getNode();

        // Existing symlinks and non-blob entries need no repository lookup.
        if (node.getKind() == EntryType.SYMLINK || !node.getKind().isBlob()) {
            return;
        }

        CommitId object_id = node.getCommitId();

        try {
            ObjectLoader loader = objectStore.getRepository().open(object_id.toObjectId());
            // The size test short-circuits, so getBytes only loads blobs of at most MAX_LINK_SIZE
            // bytes, and only content starting with the link prefix triggers the repository query.
            if (loader.getSize() <= MAX_LINK_SIZE && hasPrefix(loader.getBytes(), LINK_PREFIX)) {
                SVNRepository repository = repositoryAccess.openRepository();
                try {
                    SVNProperties properties = new SVNProperties();
                    // Reads only the file's properties at the branch path joined with path, at
                    // this handler's revision; the content output is null.
                    repository.getFile(PathUtils.join(pathResolver.getPath(), path), revision, properties, null);

                    SVNPropertyValue value = properties.getSVNPropertyValue("svn:special");
                    if (value != null) {
                        // Only a present svn:special is recorded; an absent one leaves any earlier
                        // pending entry as it was.
                        pendingSymlinks.put(path, value);
                    }
                } catch (SVNException e) {
                    // A file missing at that revision is ignored; any other Subversion error is
                    // wrapped and rethrown.
                    if (e.getErrorMessage().getErrorCode() == SVNErrorCode.FS_NOT_FOUND) {
                        // The file does not exist in the repository.
                    } else {
                        throw GitKitException2.wrap(e);
                    }
                } finally {
                    // Closes the session on every way out of the lookup.
                    repository.closeSession();
                }
            }
        } catch (MissingObjectException e) {
            throw GitKitException2.wrap(e);
        } catch (IOException e) {
            throw GitKitException2.wrap(e);
        }
    }

    private CommitId readLinkTarget(CommitId linkTargetId) {
        // Returns null when the blob lacks the link prefix; otherwise writes a new blob holding
        // the rest and returns its id.
        byte[] linkTargetBuffer = objectStore.readBlob(linkTargetId);
        CommitId link2TargetId;

        if (!hasPrefix(linkTargetBuffer, LINK_PREFIX)) {
            link2TargetId = null;
        } else {
            byte[] targetPath = dropPrefix(LINK_PREFIX.length(), linkTargetBuffer);
            link2TargetId = objectStore.writeBlob(targetPath);
        }
        return link2TargetId;
    }

    private CommitId writeLinkTarget(CommitId linkTargetId) {
        // Inverse step: writes a blob of the link prefix plus the old content, e.g. ../x becomes
        // "link ../x".
        byte[] linkTargetBuffer = prependBytes(LINK_PREFIX, objectStore.readBlob(linkTargetId));
        return objectStore.writeBlob(linkTargetBuffer);
    }

    private static boolean hasPrefix(byte[] buffer, String str) {
        // Each prefix char is compared with a byte numerically, which fits the ASCII prefix; a
        // buffer shorter than the prefix never matches.
        if (buffer.length < str.length()) {
            return false;
        }
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) != buffer[i]) {
                return false;
            }
        }
        return true;
    }

    private static byte[] prependBytes(String prefixString, byte[] buffer) {
        byte[] bytes = null;
        ByteArrayOutputStream writer = new ByteArrayOutputStream();
        try {
            // The prefix is encoded with the platform default charset.
            writer.write(prefixString.getBytes());
            writer.write(buffer);
            bytes = writer.toByteArray();
        } catch (IOException e) {
            throw GitKitException2.wrap(e);
        } finally {
            FileUtil.closeQuietly(writer);
        }
        return bytes;
    }

    private static byte[] dropPrefix(int codeUnits, byte[] buffer) {
        // Example: the 9 bytes of "link ../x" minus 5 leave the 4 bytes ../x; the assertion rules
        // out a negative array size.
        Log.assertTrue(buffer.length >= codeUnits);
        byte[] result = new byte[buffer.length - codeUnits];
        System.arraycopy(buffer, codeUnits, result, 0, result.length);

        return result;
    }
}
