/*
 * Finds commit ids stored as paths of hex digits, with '/' separators, in a notes-style tree, and
 * passes each to a CommitVisitor along with the working directory and the upper commit's time.
 * With no lower commit, every note in the upper tree is visited. Otherwise the lower and upper
 * trees are walked side by side, and changed blob paths from the upper tree are queued in a sorted
 * set. Each queued path is visited once a lower-tree entry sorts past it, dropped when a
 * lower-tree entry matches it, or visited at the end if still queued.
 */
package org.tmatesoft.translator.chook;

import java.io.File;
import java.io.IOException;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.jgit.errors.InvalidObjectIdException;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.notes.Note;
import org.eclipse.jgit.notes.NoteMap;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.TreeFilter;
import org.eclipse.jgit.util.RawParseUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.logging.Log2;

class LicenseScanner {

    private static final byte[] EMPTY_PATH = {};
    /**
     * Sorts queued paths as regular-file names, which is plain unsigned byte order with a prefix
     * before its extensions. processEntry relies on this order to stop at the first path beyond
     * the current entry.
     */
    private static final Comparator<byte[]> PATH_ORDER = new Comparator<byte[]>() {
            @Override
            public int compare(byte[] left, byte[] right) {
                return compareEntries(left, FileMode.REGULAR_FILE.getBits(), right, FileMode.REGULAR_FILE.getBits());
            }
        };

    /* orders names like tree entries: a tree sorts as if followed by '/' */
    static int compareEntries(final byte[] name1, final int mode1, final byte[] name2, final int mode2) {
        // When one name is a prefix of the other, a tree name acts as if it ended with '/'. So
        // tree "a" sorts after file "a.b" ('/' is 0x2F, '.' is 0x2E) but before file "a0" ('0' is
        // 0x30).
        return compareRaw(name1, 0, name1.length, mode1, name2, 0, name2.length, mode2);
    }

    private static int compareRaw(final byte[] name1, int pos1, final int end1, final int mode1, final byte[] name2, int pos2, final int end2, final int mode2) {

        for (; pos1 < end1 && pos2 < end2; pos1++, pos2++) {
            final int a = name1[pos1] & 0xff;
            final int b = name2[pos2] & 0xff;
            final int cmp = a - b;
            if (cmp != 0) {
                return cmp;
            }
        }

        if (pos1 < end1) {
            int xn = name1[pos1] & 0xff;
            return xn - modeOrder(mode2);
        }

        if (pos2 < end2) {
            int xn = name2[pos2] & 0xff;
            return modeOrder(mode1) - xn;
        }

        return modeOrder(mode1) - modeOrder(mode2);
    }

    private static int modeOrder(final int mode) {
        return FileMode.TREE.equals(mode) ? (byte)'/' : 0;
    }

    @Nullable
    private final RevTree parentTree;
    @NotNull
    private final RevTree commitTree;
    private final RevWalk walk;
    private final File workDir;
    private final Date commitDate;
    private final CommitVisitor checker;
    private final Set<byte[]> pendingPaths;

    public LicenseScanner(@Nullable RevCommit parentCommit, @NotNull RevCommit commitLeaf, RevWalk walk, File workDir, CommitVisitor checker) {
        this.parentTree = parentCommit == null ? null : parentCommit.getTree();
        this.commitTree = commitLeaf.getTree();
        this.walk = walk;
        this.workDir = workDir;
        this.commitDate = new Date(commitLeaf.getCommitTime() * 1000L);
        this.checker = checker;
        this.pendingPaths = new TreeSet<byte[]>(PATH_ORDER);
    }

    /**
     * Scans through changes between the top ({@link #commitTree}) and the
     * bottom ({@link #parentTree}) of the current walking context. Calls the
     * visitor ({@link #checker}) for each commit in the given range.
     */
    public void scan() throws IOException {
        // A null lower bound leaves the range open at the bottom, so every note is visited.
        // Identical trees are skipped entirely, because no note can have changed between them.
        if (parentTree == null) {
            scanNotes();
        } else if (!commitTree.copy().equals(parentTree.copy())) {
            scanTree();
        }
    }

    /**
     * Does a {@link org.tmatesoft.translator.chook.CommitVisitor#visit} call for every note
     * in the notes tree. Used when the range has no lower bound.
     */
    private void scanNotes() throws IOException {
        NoteMap map = NoteMap.read(walk.getObjectReader(), commitTree);
        for (Note note : map) {
            checkCommit(note.copy());
        }
    }

    private void scanTree() throws IOException {
        TreeWalk walk = new TreeWalk(this.walk.getObjectReader());
        // The walk is non-recursive, so unchanged subtrees come back as single entries and only
        // changed subtrees are entered. Index 0 is the lower tree and index 1 the upper.
        walk.setRecursive(false);
        walk.setFilter(TreeFilter.ALL);
        walk.reset(parentTree, commitTree);

        while (walk.next()) {
            ObjectId oldId = walk.getObjectId(0);
            ObjectId newId = walk.getObjectId(1);

            boolean updated = !oldId.equals(newId);

            boolean validPath = isValidPath(walk.getRawPath());

            // Unchanged or non-hex entries are never queued, but they still go through
            // processEntry because they can settle queued paths that sort before them.
            if (!updated || !validPath) {
                processEntry(walk);
                continue;
            }

            FileMode newMode = walk.getFileMode(1);

            if (newMode == FileMode.TREE) {
                processEntry(walk);
                walk.enterSubtree();
            } else if (newMode.getObjectType() == Constants.OBJ_BLOB) {
                // The path is queued before processEntry runs on the same entry. If the lower tree
                // has a file at that same path, the comparison is equal and the path is dropped
                // without a visit.
                pendingPaths.add(walk.getRawPath());
                processEntry(walk);
            } else {
                processEntry(walk);
            }
        }

        flushPending();
    }

    /**
     * Merges the sorted queue against the current lower-tree entry. Queued paths sorting before it
     * are visited and removed, an equal one is removed without a visit, and the loop stops at the
     * first greater path.
     */
    private void processEntry(TreeWalk walk) {
        /*
            if there are no pending paths,
            we can safely skip the entry
         */
        if (pendingPaths.isEmpty()) {
            return;
        }

        FileMode oldMode = walk.getFileMode(0);

        if (oldMode == FileMode.MISSING) {
            // entry does not exist in the parent tree
            return;
        }

        byte[] entry = walk.getRawPath();

        // removes all paths from the schedule that when extended with the given tree
        // entry will be smaller than the given one, because there is no way that
        // this or any super-ordinate tree will contain them
        Iterator<byte[]> pathIterator = pendingPaths.iterator();
        while (pathIterator.hasNext()) {
            byte[] path = pathIterator.next();

            // Slashes in the queued path beyond the directory it shares with the entry are
            // removed, so notes stored at different fan-out depths still match. For path ab/cd/ef
            // and entry ab/cdef, the shared prefix is ab/, the adjusted path is ab/cdef, and the
            // comparison gives 0.
            byte[] commonPrefix = commonPrefix(path, entry);
            byte[] adjustedPath = joinPath(commonPrefix, path);
            int cmp = compareEntries(adjustedPath, FileMode.REGULAR_FILE.getBits(), entry, oldMode.getBits());

            if (cmp < 0) {
                // path is definitelly lower in the stack
                checkCommit(toObjectId(path));
                pathIterator.remove();
            } else if (cmp == 0) {
                pathIterator.remove();
            } else {
                break;
            }
        }
    }

    /**
     * Returns the bytes up to and including the last '/' within the leading run where both arrays
     * agree, or an empty array when that run has no '/' after position 0. For ab/cd/ef and ab/cdef
     * it returns ab/.
     */
    private byte[] commonPrefix(byte[] path, byte[] entry) {
        int commonPrefixEnd = 0;

        for (int pos = 0; pos < Math.min(path.length, entry.length) && path[pos] == entry[pos]; ++pos) {
            if (path[pos] == '/') {
                commonPrefixEnd = pos;
            }
        }

        if (commonPrefixEnd == 0) {
            return EMPTY_PATH;
        }

        byte[] prefix = new byte[commonPrefixEnd + 1];
        System.arraycopy(path, 0, prefix, 0, prefix.length);

        return prefix;
    }

    private byte[] joinPath(byte[] prefix, byte[] entry) {
        int numSlashes = 0;
        for (int pos = prefix.length; pos < entry.length; ++pos) {
            if (entry[pos] == '/') {
                ++numSlashes;
            }
        }
        if (numSlashes == 0) {
            return entry;
        }

        byte[] result = new byte[entry.length - numSlashes];

        System.arraycopy(prefix, 0, result, 0, prefix.length);
        int resultPos = prefix.length;
        for (int pos = prefix.length/*beginIndex after the common prefix*/; pos < entry.length; ++pos) {
            if (entry[pos] != '/') {
                result[resultPos++] = entry[pos];
            }
        }

        return result;
    }

    /**
     * Paths still queued after the walk never met a lower-tree entry at or after them, so each one
     * is visited here.
     */
    private void flushPending() {
        for (byte[] path : pendingPaths) {
            checkCommit(toObjectId(path));
        }
    }

    /**
     * A path is accepted only if every byte other than '/' is a hex digit, which is detected by
     * parseHexInt4 throwing ArrayIndexOutOfBoundsException. An empty path passes.
     */
    private boolean isValidPath(byte[] path) {
        for (byte ch : path) {
            if (ch !=  '/') {
                try {
                    RawParseUtils.parseHexInt4((byte)(ch & 0xff));
                } catch (ArrayIndexOutOfBoundsException e) {
                    return false;
                }
            }
        }
        return true;
    }

    @Nullable
    private ObjectId toObjectId(byte[] path) {
        int numSlashes = 0;
        for (byte ch : path) {
            if (ch == '/') {
                ++numSlashes;
            }
        }

        byte[] hex;

        if (numSlashes == 0) {
            hex = path;
        } else {
            hex = new byte[path.length - numSlashes];
            int pos = 0;
            for (byte ch : path) {
                if (ch != '/') {
                    hex[pos++] = ch;
                }
            }
        }

        try {
            return ObjectId.fromString(hex, 0);
        } catch (InvalidObjectIdException e) {
            return null;
        }
    }

    /**
     * Any Throwable from the visitor, errors included, is logged with the commit name and
     * swallowed, so one failing commit does not end the scan.
     */
    private void checkCommit(@Nullable ObjectId commit) {
        if (commit == null) {
            return;
        }

        try {
            checker.visit(workDir, commitDate, commit);
        } catch (Throwable e) {
            Log2.getInstance().logWithCause(e, "License check: skip commit %s", commit.name());
        }
    }
}
