/*
 * Builds the list of translation roots from the paths a tree walk reports. A path whose last
 * segment is trunk, in any letter case, makes its parent directory a new root. Names branches,
 * shelves and tags attach to the root at their parent, or wait in per-kind maps keyed by parent
 * path until that root is added, so the order in which the walk reports siblings does not matter.
 * Roots nested within each other are reduced as they are added, and getRoots hands out the live
 * list.
 */
package org.tmatesoft.translator.chook;

import com.miratra.svngitkit.core.internal.PathUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class LayoutCollector implements PathVisitor {
    @NotNull
    private final List<TranslationRoot> roots;
    /**
     * Pending names keyed by parent path, for directories reported before their trunk; addRoot
     * reads them when the root appears.
     */
    private final Map<String, String> branchNames;
    private final Map<String, String> shelfNames;
    private final Map<String, String> tagNames;

    LayoutCollector() {
        this.roots = new ArrayList<>();
        this.branchNames = new HashMap<>();
        this.shelfNames = new HashMap<>();
        this.tagNames = new HashMap<>();
    }

    @Override
    public void addPath(@NotNull String path) {
        // The matched name keeps its original spelling, so a root built from Trunk later lets
        // TranslationRoot infer capitalized defaults for the other names.
        String name = PathUtils.getBaseName(path);
        String parentDir = PathUtils.getParent(path);
        // A name matching none of the four words is ignored.
        if (isTrunk(name)) {
            addRoot(new TranslationRoot(parentDir).setTrunk(name));
        }
        else if (isBranches(name)) {
            setBranchName(parentDir, name);
        }
        else if (isShelves(name)) {
            setShelfName(parentDir, name);
        }
        else if (isTags(name)) {
            setTagName(parentDir, name);
        }
    }

    @Override
    public void finish() {
        //  NOP
    }

    /**
     * Returns the internal list itself, so later addPath calls show up through an earlier result.
     */
    @NotNull
    public List<TranslationRoot> getRoots() {
        return roots;
    }

    private void setBranchName(@NotNull String parentDir, @NotNull String name) {
        TranslationRoot root = findRoot(parentDir);
        // The root already exists when its trunk was reported first, so the name is set directly.
        if (root != null) {
            root.setBranches(name);
        }
        else {
            //  will be taken into account when the corresponding root is added
            branchNames.put(parentDir, name);
        }
    }

    private void setShelfName(@NotNull String parentDir, @NotNull String name) {
        TranslationRoot root = findRoot(parentDir);
        if (root != null) {
            root.setShelves(name);
        }
        else {
            //  will be taken into account when the corresponding root is added
            shelfNames.put(parentDir, name);
        }
    }

    private void setTagName(@NotNull String parentDir, @NotNull String name) {
        TranslationRoot root = findRoot(parentDir);
        if (root != null) {
            root.setTags(name);
        }
        else {
            //  will be taken into account when the corresponding root is added
            tagNames.put(parentDir, name);
        }
    }

    @Nullable
    private TranslationRoot findRoot(@NotNull String path) {
        for (TranslationRoot root : roots) {
            if (root.getPath().equals(path)) {
                return root;
            }
        }
        return null;
    }

    private void addRoot(@NotNull TranslationRoot root) {
        // An explicit iterator is used because covered roots are removed during the scan.
        Iterator<TranslationRoot> rootIter = roots.iterator();
        while (rootIter.hasNext()) {
            TranslationRoot existingRoot = rootIter.next();
            //  existingRoot covers this
            if (PathUtils.isAncestorPath(root.getPath(), existingRoot.getPath(), false)) {
                // The new root is dropped before its pending names are read, so names keyed by its
                // path stay unused.
                return;
            }
            //  this covers existingRoot
            if (PathUtils.isAncestorPath(existingRoot.getPath(), root.getPath(), true)) {
                //  throw existingRoot away
                rootIter.remove();
            }
        }

        //  we need to check if branch, tag and shelve names were found earlier
        root.setBranches(branchNames.get(root.getPath()));
        // A missing map entry yields null, which leaves TranslationRoot to derive that name from
        // the detected case style.
        root.setShelves(shelfNames.get(root.getPath()));
        root.setTags(tagNames.get(root.getPath()));
        roots.add(root);
    }

    private boolean isTrunk(@NotNull String name) {
        // equalsIgnoreCase lets TRUNK or Trunk count as trunk; the three other checks behave the
        // same way.
        return "trunk".equalsIgnoreCase(name);
    }

    private boolean isBranches(String name) {
        return "branches".equalsIgnoreCase(name);
    }

    private boolean isShelves(String name) {
        return "shelves".equalsIgnoreCase(name);
    }

    private boolean isTags(String name) {
        return "tags".equalsIgnoreCase(name);
    }
}
