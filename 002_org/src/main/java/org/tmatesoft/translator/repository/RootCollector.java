/*
 * Builds translation roots from a stream of visited paths. Each path is split into its tail and
 * the rest: a tail of trunk, branches, shelves or tags, in any letter case, marks the rest as a
 * root name. A trunk path creates a root. The other three attach to an existing root of that name,
 * or wait in per-kind maps until its trunk arrives, so a trunk and its siblings may be visited in
 * either order.
 */
package org.tmatesoft.translator.repository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.miratra.svngitkit.core.internal.PathUtils;

class RootCollector implements RootVisitor {
    private final List roots;
    private final Map branchMap;
    private final Map shelfMap;
    private final Map tagMap;

    public RootCollector() {
        roots = new ArrayList();
        branchMap = new HashMap();
        shelfMap = new HashMap();
        tagMap = new HashMap();
    }

    @Override
    public void accept(String path) {
        final String type = PathUtils.getTail(path);
        final String name = PathUtils.withoutTail(path);

        // Example: if the tail is 'Trunk', isTrunk still matches and the root keeps 'Trunk' as its
        // trunk directory name.
        if (isTrunk(type)) {
            addRoot(new TranslationRoot(name).withTrunk(type));
        } else if (isBranches(type)) {
            addBranch(name, type);
        } else if (isShelves(type)) {
            addShelf(name, type);
        } else if (isTags(type)) {
            addTag(name, type);
        }
    }

    /**
     * Nothing to flush: the roots are complete after each accept.
     */
    @Override
    public void finish() {
    }

    /**
     * Returns the live list, not a copy.
     */
    public List getRoots() {
        return roots;
    }

    private void addBranch(String name, String branches) {
        TranslationRoot root = findRoot(name);
        if (root != null) {
            root.setBranches(branches);
        } else {
            branchMap.put(name, branches);
        }
    }

    private void addShelf(String name, String shelves) {
        TranslationRoot root = findRoot(name);
        if (root != null) {
            root.setShelves(shelves);
        } else {
            shelfMap.put(name, shelves);
        }
    }

    private void addTag(String name, String tags) {
        TranslationRoot root = findRoot(name);
        if (root != null) {
            root.setTags(tags);
        } else {
            tagMap.put(name, tags);
        }
    }

    private TranslationRoot findRoot(String name) {
        for (Object o : roots) {
            TranslationRoot root = (TranslationRoot) o;
            if (root.getName().equals(name)) {
                return root;
            }
        }
        return null;
    }

    /**
     * Before adding, existing roots are checked for nesting through PathUtils.isAncestorPath. If
     * the new name passes as an ancestor of an old one, the new root is dropped. Old roots that
     * pass as ancestors of the new one are removed. Waiting branch, shelf and tag entries are then
     * copied in, and a missing entry sets null.
     */
    private void addRoot(TranslationRoot root) {
        for (Iterator iterator = roots.iterator(); iterator.hasNext();) {
            TranslationRoot oldRoot = (TranslationRoot) iterator.next();

            final boolean rootParentsOldRoot = PathUtils.isAncestorPath(root.getName(),
                    oldRoot.getName(), false);
            if (rootParentsOldRoot) {

                return;
            }

            final boolean oldRootParentsRoot = PathUtils.isAncestorPath(oldRoot.getName(),
                    root.getName(), true);
            if (oldRootParentsRoot) {

                iterator.remove();
            }
        }

        root.setBranches((String) branchMap.get(root.getName()));
        root.setShelves((String) shelfMap.get(root.getName()));
        root.setTags((String) tagMap.get(root.getName()));

        roots.add(root);
    }

    private boolean isTrunk(String path) {
        return "trunk".equalsIgnoreCase(path);
    }

    private boolean isBranches(String path) {
        return "branches".equalsIgnoreCase(path);
    }

    private boolean isShelves(String path) {
        return "shelves".equalsIgnoreCase(path);
    }

    private boolean isTags(String path) {
        return "tags".equalsIgnoreCase(path);
    }
}
