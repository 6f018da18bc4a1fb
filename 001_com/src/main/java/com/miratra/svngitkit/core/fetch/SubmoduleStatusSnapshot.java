/*
 * Immutable result of one load of svn submodule definitions. It holds the entries parsed from the
 * working file, one list for each index stage (merged, base, ours, theirs) and a conflicted flag.
 * A null list is stored as an empty list, so every getter returns a non-null list.
 * getEffectiveEntries picks the list that callers act on.
 */
package com.miratra.svngitkit.core.fetch;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SubmoduleStatusSnapshot {
    /**
     * Not conflicted and with all lists empty; the loader returns it before finish has run.
     */
    public static final SubmoduleStatusSnapshot EMPTY = new SubmoduleStatusSnapshot(false, null, null, null, null, null);

    private final List<SubmoduleEntry> entries;
    private final List<SubmoduleEntry> mergedEntries;
    private final List<SubmoduleEntry> baseEntries;
    private final List<SubmoduleEntry> oursEntries;
    private final List<SubmoduleEntry> theirsEntries;
    /**
     * The loader also sets this flag when the working file is missing, not only when it has
     * conflict markers.
     */
    private final boolean conflicted;

    public SubmoduleStatusSnapshot(boolean conflicted, @Nullable List<SubmoduleEntry> entries, @Nullable List<SubmoduleEntry> mergedEntries, @Nullable List<SubmoduleEntry> baseEntries, @Nullable List<SubmoduleEntry> oursEntries, @Nullable List<SubmoduleEntry> theirsEntries) {
        this.conflicted = conflicted;
        this.entries = copyList(entries);
        this.mergedEntries = copyList(mergedEntries);
        this.baseEntries = copyList(baseEntries);
        this.oursEntries = copyList(oursEntries);
        this.theirsEntries = copyList(theirsEntries);
    }

    @NotNull
    public List<SubmoduleEntry> getEntries() {
        return entries;
    }

    @NotNull
    public List<SubmoduleEntry> getMergedEntries() {
        return mergedEntries;
    }

    @NotNull
    public List<SubmoduleEntry> getBaseEntries() {
        return baseEntries;
    }

    @NotNull
    public List<SubmoduleEntry> getOursEntries() {
        return oursEntries;
    }

    @NotNull
    public List<SubmoduleEntry> getTheirsEntries() {
        return theirsEntries;
    }

    public boolean isConflicted() {
        return conflicted;
    }

    @NotNull
    public List<SubmoduleEntry> getEffectiveEntries() {
        // When conflicted, returns the "ours" stage, which is empty if the index had no stage-2
        // record.
        if (!isConflicted()) {
            return getEntries();
        }

        return getOursEntries();
    }

    @NotNull
    private static List<SubmoduleEntry> copyList(@Nullable List<SubmoduleEntry> list) {
        // unmodifiableList gives a read-only view that is not a copy, so later changes to the
        // passed list would still show through.
        return list == null ? Collections.<SubmoduleEntry>emptyList() : Collections.unmodifiableList(list);
    }
}
