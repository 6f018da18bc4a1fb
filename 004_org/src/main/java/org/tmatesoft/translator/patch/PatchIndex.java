/*
 * Reads a patch file once and indexes its patches in a map keyed by target path and in a tree of
 * PatchNode objects built from the path segments. open checks and opens the file, then runs parse,
 * which pulls patches until the parser returns null. The root exists only after parsing. Callers
 * look patches up by path, list the patched paths minus any marked ignored, and map them to
 * enclosing branches. close releases the patch file.
 */
package org.tmatesoft.translator.patch;

import com.miratra.svngitkit.core.internal.PathUtils;
import com.miratra.svngitkit.core.fetch.BranchBinding;
import com.miratra.svngitkit.core.internal.BranchInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.svn.core.internal.wc2.ng.SvnDiffCallback;
import org.tmatesoft.svn.core.internal.wc2.patch.SvnPatch;
import org.tmatesoft.svn.core.internal.wc2.patch.SvnPatchFile;
import org.tmatesoft.translator.util.AuthErrors;
import org.tmatesoft.translator.util.TranslatorException;

public class PatchIndex {

    @NotNull
    private final SvnPatchFile file;
    @NotNull
    private final Map<String, SvnPatch> patchesByPath;
    /**
     * Hidden from getPaths only; findEntries and findNode still see these paths.
     */
    private final Set<String> ignoredPaths;
    private boolean allGitFormat;
    private PatchNode root;

    @SneakyThrows
    public static PatchIndex open(@NotNull File file) {
        try {
            if (!file.isFile()) {
                throw AuthErrors.createException("'%s' doesn't exist or is not a file", file);
            }
            SvnPatchFile patchFile = SvnPatchFile.openReadOnly(file);
            PatchIndex index = new PatchIndex(patchFile);
            index.parse();
            return index;
        } catch (IOException e) {
            throw TranslatorException.wrapCause(e);
        } catch (SVNException e) {
            throw TranslatorException.wrapCause(e);
        }
    }

    private PatchIndex(@NotNull SvnPatchFile file) {
        this.file = file;
        this.patchesByPath = new HashMap<String, SvnPatch>();
        this.ignoredPaths = new HashSet<String>();
        this.root = null;
    }

    @NotNull
    public Collection<BranchBinding> findEntries(@NotNull BranchInfo sourceRepository, @NotNull String prefix) {
        Set<BranchBinding> entries = new HashSet<BranchBinding>();
        // Each patched path that the ancestor test relates to prefix is made relative to prefix
        // and mapped to its enclosing branch. Paths with no such branch are dropped, and the set
        // keeps equal bindings once.
        for(Map.Entry<String, SvnPatch> entry : patchesByPath.entrySet()) {
            String patchedPath = entry.getKey();
            if (PathUtils.isAncestorPath(patchedPath, prefix, false)) {
                String childPath = PathUtils.relativize(prefix, patchedPath);
                BranchBinding binding = sourceRepository.findEnclosingBranch(childPath);
                if (binding != null) {
                    entries.add(binding);
                }
            }
        }
        return entries;
    }

    public boolean isAllGitFormat() {
        return allGitFormat;
    }

    public PatchNode getRoot() {
        return root;
    }

    /**
     * Walks from the root one segment at a time and returns null as soon as a segment has no
     * child; a path with no segments returns the root itself.
     */
    public PatchNode findNode(String path) {
        PatchNode node = root;
        for (String childName : PathUtils.segments(path)) {
            node = node.findChild(childName);
            if (node == null) {
                return null;
            }
        }
        return node;
    }

    public void close() {
        file.close();
    }

    public void addIgnoredPath(String path) {
        ignoredPaths.add(path);
    }

    public Collection<String> getPaths() {
        // Works on a copy of the keys, so the map is untouched; the order follows the HashMap and
        // is unspecified.
        List<String> paths = new ArrayList<String>(patchesByPath.keySet());
        paths.removeAll(ignoredPaths);
        return paths;
    }

    private void parse() {
        final boolean forceGitPatchFormat = false;
        final boolean loadMergeInfo = false;
        boolean hasNonGit = false;
        root = new PatchNode("");
        SvnPatch patch;
        do {
            patch = SvnPatch.parseNextPatch(file, loadMergeInfo, forceGitPatchFormat);
            if (patch != null) {
                String targetPath;
                // Deletions are indexed under the old file name, and every other operation under
                // the new one.
                if (patch.getOperation() == SvnDiffCallback.OperationKind.Deleted) {
                    targetPath = SVNFileUtil.getFilePath(patch.getOldFileName());
                } else {
                    targetPath = SVNFileUtil.getFilePath(patch.getNewFileName());
                }
                if (targetPath.startsWith("/")) {
                    targetPath = PathUtils.stripLeadingSlash(targetPath);
                }
                // A later patch for the same target replaces the earlier one, both here and in the
                // tree.
                patchesByPath.put(targetPath, patch);

                addPatch(targetPath, patch);

                if (!patch.isGitPatchFormat()) {
                    hasNonGit = true;
                }
            }
        } while (patch != null);
        // True only when no patch was non-Git, so an empty patch file counts as all Git format.
        allGitFormat = !hasNonGit;
    }

    /**
     * Creates missing intermediate nodes on the way; those keep a null patch, and only the leaf
     * receives this one.
     */
    private void addPatch(String path, SvnPatch patch) {
        PatchNode node = root;
        for (String child : PathUtils.segments(path)) {
            node = node.getOrAddChild(child);
        }
        node.setPatch(patch);
    }

}
