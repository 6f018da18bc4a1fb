package org.tmatesoft.translator.hook;

import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.fetch.Ref2;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.hooks.GitLayoutChange;

/**
 * One ref update: the ref, the commit it pointed at before and the one it points at after, a zero
 * id standing for an absent ref. Written and read as "old new ref" lines, the form git hands to
 * receive hooks.
 */
public class CommitRecord extends GitLayoutChange {

    public CommitRecord(@NotNull Ref2 ref, @NotNull CommitId oldCommit, @NotNull CommitId newCommit) {
        super(ref, oldCommit, newCommit);
    }

    @NotNull
    private static CommitRecord of(@NotNull GitLayoutChange change) {
        // An existing CommitRecord is returned as it is, not copied.
        if (change instanceof CommitRecord) {
            return (CommitRecord) change;
        }
        return new CommitRecord(change.getRef(), change.getOldId(), change.getNewId());
    }

    @NotNull
    private static List<CommitRecord> ofAll(@NotNull List<?> changes) {
        // Every element must be a GitLayoutChange; anything else fails the cast with
        // ClassCastException.
        List<CommitRecord> records = new ArrayList<CommitRecord>(changes.size());
        for (Object change : changes) {
            records.add(of((GitLayoutChange) change));
        }
        return records;
    }

    /**
     * Lines that do not parse are left out.
     */
    @NotNull
    public static List<CommitRecord> parseList(@Nullable String lines) {
        // Null input gives an empty, modifiable list instead of failing.
        if (lines == null) {
            return new ArrayList<CommitRecord>();
        }
        return ofAll(parseLines(lines));
    }

    @NotNull
    public static List<CommitRecord> parseAll(@NotNull List<String> lines) {
        return ofAll(parseLineList(lines));
    }

    @NotNull
    public static String formatList(@NotNull List<CommitRecord> records) {
        return toLines(records);
    }

    @NotNull
    public static String formatRecords(@NotNull List<CommitRecord> records) {
        return formatList(records);
    }

    /**
     * Names of the refs in the given hook input lines that hold characters outside ASCII.
     */
    @NotNull
    public static List<String> findInvalid(@NotNull List<String> lines) {
        List<String> invalid = new ArrayList<String>();
        for (String line : lines) {
            // The line is split into at most three fields, so the ref name keeps any inner spaces:
            // "a b refs/heads/x y" gives "refs/heads/x y". With fewer fields, the last field is
            // taken as the ref. An empty line gives "", which is never listed.
            String[] fields = line.trim().split("\\s+", 3);
            String refName = fields[fields.length - 1];
            for (int i = 0; i < refName.length(); i++) {
                // A ref is listed once, however many non-ASCII chars it holds. Chars of a
                // surrogate pair also count, as each is above 127.
                if (refName.charAt(i) > 127) {
                    invalid.add(refName);
                    break;
                }
            }
        }
        return invalid;
    }

    @NotNull
    public static List<String> namesOf(@NotNull List<CommitRecord> records) {
        List<String> names = new ArrayList<String>(records.size());
        for (CommitRecord record : records) {
            names.add(record.getRefName());
        }
        return names;
    }

    @NotNull
    public String getRefName() {
        return getRef().getName();
    }

    @NotNull
    public Ref2 getName() {
        return getRef();
    }

    @NotNull
    public String getRefLabel() {
        return getRefName();
    }

    @NotNull
    public CommitId getOldCommit() {
        return getOldId();
    }

    @NotNull
    public CommitId getOldValue() {
        return getOldId();
    }

    @NotNull
    public CommitId getNewValue() {
        return getNewId();
    }

    @NotNull
    public CommitId getCommitId() {
        return getNewId();
    }

    /**
     * The names the daemon's REST poll report uses for the two ends of the update.
     */
    @NotNull
    public CommitId getOldObjectId() {
        return getOldId();
    }

    @NotNull
    public CommitId getNewObjectId() {
        return getNewId();
    }

    public boolean isCreation() {
        return isCreate();
    }

    public boolean isDeleted() {
        return isDelete();
    }

    /**
     * The ref existed before and exists after.
     */
    public boolean isUpdate() {
        // Both ends must be non-zero, so creations and deletions are not updates. An update that
        // keeps the same commit still counts.
        return !CommitId.zero().equals(getOldId()) && !CommitId.zero().equals(getNewId());
    }

    public boolean isEmpty() {
        return isUnchanged();
    }
}
