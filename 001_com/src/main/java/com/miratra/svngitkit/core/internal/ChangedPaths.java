/*
 * Collects ChangedPath entries keyed by path, merging whole revisions only when none of their
 * paths touch a path or copy source already held. tryMerge calls hasConflict and, when it finds no
 * conflict, absorb, which adds every entry of the incoming RevisionEntry and raises the highest
 * revision seen. addEntry can also insert single entries; it records their copy sources but leaves
 * the revision untouched. clear resets the set to its starting state.
 */
package com.miratra.svngitkit.core.internal;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ChangedPaths {
    /**
     * Keyed by the entry's path; adding a second entry with the same path replaces the first.
     */
    private final Map<String, ChangedPath> entries = new HashMap<String, ChangedPath>();
    /**
     * Copy-from paths of every added entry, recorded through hasCopyFrom, so sources of hidden
     * entries also block later merges.
     */
    private final Set<String> copySources;
    /**
     * Stays -1 until absorb runs; addEntry alone never changes it.
     */
    private long maxRevision = -1;

    public ChangedPaths() {
        this.copySources = new HashSet();
    }

    /**
     * Lines come out in HashMap order, which is not fixed, and hidden entries print without their
     * source because isCopied is false for them.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, ChangedPath> entry : entries.entrySet()) {
            ChangedPath path = entry.getValue();
            builder.append(path.getKind());
            builder.append(' ');
            builder.append(path.getPath());
            if (path.isCopied()) {
                builder.append(" (from ");
                builder.append(path.getCopySourcePath());
                builder.append(':');
                builder.append(path.getCopySourceRevision());
                builder.append(')');
            }
            builder.append('\n');
        }
        return builder.toString();
    }

    public long getMaxRevision() {
        return maxRevision;
    }

    /**
     * Returns the map's live key set, so later adds or clear show up in it.
     */
    public Set<String> getPaths() {
        return entries.keySet();
    }

    public boolean isEmpty() {
        return entries.size() == 0;
    }

    public void clear() {
        entries.clear();
        copySources.clear();
        maxRevision = -1;
    }

    public ChangedPath getEntry(String path) {
        return entries.get(path);
    }

    /**
     * All or nothing: on conflict it returns false and leaves entries, copy sources and the
     * revision as they were.
     */
    public boolean tryMerge(RevisionEntry newRevision) {
        if (!hasConflict(newRevision)) {
            absorb(newRevision);
            return true;
        }
        return false;
    }

    public void addEntry(ChangedPath entry) {
        entries.put(entry.getPath(), entry);
        if (entry.hasCopyFrom()) {
            copySources.add(entry.getCopyFromPath());
        }
    }

    /**
     * For each incoming path it checks the path itself against held paths and copy sources. When
     * that entry has a copy source, it checks the source the same way. Any pair
     * PathUtils.isRelated accepts is a conflict. When nothing is held yet, every inner loop is
     * empty, so the first revision always merges.
     */
    private boolean hasConflict(RevisionEntry revision) {
        ChangedPaths newPaths = revision.getSource();
        Set<String> paths = entries.keySet();

        for (String newPath : newPaths.getPaths()) {
            ChangedPath newEntry = newPaths.getEntry(newPath);
            for (String path : paths) {
                if (PathUtils.isRelated(newPath, path)) {
                    return true;
                }
            }

            for (String path : copySources) {
                if (PathUtils.isRelated(newPath, path)) {
                    return true;
                }
            }

            // getCopyFromPath rather than getCopySourcePath, so a hidden copy source still takes
            // part in the check.
            String newCopyFromPath = newEntry.getCopyFromPath();
            if (newCopyFromPath == null) {
                continue;
            }

            for (String path : paths) {
                if (PathUtils.isRelated(newCopyFromPath, path)) {
                    return true;
                }
            }

            // Copied subfolders from another path.
            for (String path : copySources) {
                if (PathUtils.isRelated(newCopyFromPath, path)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Stores the same ChangedPath objects held by the source, not copies, so later changes to an
     * entry show in both sets.
     */
    private void absorb(RevisionEntry revision) {
        ChangedPaths source = revision.getSource();
        for (String path : source.getPaths()) {
            addEntry(source.getEntry(path));
        }
        updateMaxRevision(revision.getRevisionNumber());
    }

    /**
     * Only raises the value, so merging revision 5 after 7 leaves 7.
     */
    private void updateMaxRevision(long revision) {
        if (revision > maxRevision) {
            maxRevision = revision;
        }
    }

    // The set's operations under the other names their callers use.

    public ChangedPath get(String path) {
        return getEntry(path);
    }

    public void add(ChangedPath entry) {
        addEntry(entry);
    }

    public long getLastRevision() {
        return getMaxRevision();
    }

    public boolean tryAdd(RevisionEntry newRevision) {
        return tryMerge(newRevision);
    }
}
