package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.commit.CommitId;
import com.miratra.svngitkit.core.commit.RefName;
import com.miratra.svngitkit.core.commit.RefSpec2;
import com.miratra.svngitkit.core.error.GitKitException2;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.jgit.lib.RefUpdate;

public class RefLocks
{
    /**
     * Takes the repository lock first, then one lock per ref in set iteration order. If any ref
     * lock is already held, the ref locks taken so far and the repository lock are released and
     * false is returned, so nothing stays locked on failure; for example, for {A, B} with B.lock
     * present, A.lock and the packed-refs lock are deleted again. On success the caller must
     * release with unlockAll and the same set.
     */
    public static boolean lockAll(GitContext context, Set<RefSpec2> refs) throws GitKitException2
    {
        if (!tryLockRepository(context))
            return false;
        Set<RefSpec2> usedRefs = new HashSet<RefSpec2>();
        for (RefSpec2 refName : refs) {
            if (tryLockRef(context, refName)) {
                usedRefs.add(refName);
            } else {
                unlockAll(context, usedRefs);
                unlockRepository(context);
                return false;
            }
        }
        return true;
    }

    /**
     * Deletes the lock files without checking who created them, so it belongs only after a
     * successful lockAll on the same set; it also releases the repository lock.
     */
    public static void unlockAll(GitContext context, Set<RefSpec2> usedRefs) throws GitKitException2
    {
        for (RefSpec2 refName : usedRefs) {
            unlockRef(context, refName);
        }
        unlockRepository(context);
    }

    public static boolean tryLockRepository(GitContext context) throws GitKitException2
    {
        return createLockFile(packedRefsLockFile(context));
    }

    public static void unlockRepository(GitContext context)
    {
        packedRefsLockFile(context).delete();
    }

    public static boolean tryLockRef(
            GitContext context,
            RefSpec2 refSpec) throws GitKitException2
    {
        final File lockFile = lockFileForRef(context, refSpec);
        if (lockFile == null)
            throw new GitKitException2("Unable to lock reference " + refSpec);
        return createLockFile(lockFile);
    }

    public static void unlockRef(GitContext context, RefSpec2 refSpec) throws GitKitException2
    {
        final File lockFile = lockFileForRef(context, refSpec);
        if (lockFile == null)
            throw new GitKitException2("Unable to unlock reference " + refSpec);
        lockFile.delete();
    }

    /**
     * Writes the text of commitId.toString() into the loose ref file, with no trailing newline and
     * no comparison against an old value, and always reports FORCED. It does not take a lock
     * itself.
     */
    public static RefUpdate.Result updateRef(GitContext context, RefSpec2 refName, CommitId commitId) throws GitKitException2
    {
        final File refFile = refFile(context, refName);
        if (refFile == null)
            throw new GitKitException2("Unable to update reference " + refName);
        FileUtil.ensureDirectory(refFile.getParentFile());
        FileUtil.writeBytes(refFile, commitId.toString().getBytes());
        return RefUpdate.Result.FORCED;
    }

    /**
     * The loose file is deleted first, then any packed-refs entry is removed, so the ref
     * disappears from both places; the result is always FORCED.
     */
    public static RefUpdate.Result deleteRef(GitContext context, RefSpec2 refName) throws GitKitException2
    {
        final File refFile = refFile(context, refName);
        if (refFile == null)
            throw new GitKitException2("Unable to delete reference " + refName);
        FileUtil.deleteFile(refFile);
        // An attempt to delete this ref from the packed-refs file
        removeRefFromPacked(context, refName);
        return RefUpdate.Result.FORCED;
    }

    /**
     * The ref name is resolved relative to the git directory; for example, refs/heads/m maps to
     * <gitDir>/refs/heads/m.
     */
    private static File refFile(GitContext context, RefSpec2 refName)
    {
        return new File(context.getRepoLocation().getGitDir(), refName.getName());
    }

    private static File packedRefsFile(GitContext context)
    {
        return context.getRepoLocation().getPackedRefsFile();
    }

    private static File lockFileOf(File refFile)
    {
        return new File(refFile.getAbsolutePath() + ".lock");
    }

    private static File lockFileForRef(GitContext context, RefSpec2 refSpec)
    {
        File refFile = refFile(context, refSpec);
        if (refFile == null)
            return null;
        return lockFileOf(refFile);
    }

    private static File packedRefsLockFile(GitContext context)
    {
        return lockFileOf(packedRefsFile(context));
    }

    /**
     * Creates the parent directory first so that refs in new namespaces can be locked.
     * createNewFile returns false when the lock already exists, and an IOException is wrapped in a
     * GitKitException2.
     */
    private static boolean createLockFile(File lockFile) throws GitKitException2
    {
        FileUtil.ensureDirectory(lockFile.getParentFile());
        try {
            return lockFile.createNewFile();
        } catch (IOException e) {
            throw GitKitException2.wrap(e);
        }
    }

    /**
     * Reads the whole packed-refs file and rewrites it only when some line was removed.
     */
    private static void removeRefFromPacked(GitContext context, RefSpec2 refName)
    {
        final RefName refNameObj = refName.toRefName();
        final File packedRefsFile = packedRefsFile(context);
        final String packedRefs = new String(FileUtil.readFully(packedRefsFile));
        final String newPartOfRefs = removeLinesFor(refNameObj, packedRefs);
        if (newPartOfRefs == null)
            return; // nothing to update
        FileUtil.writeBytes(packedRefsFile, newPartOfRefs.getBytes());
    }

    /**
     * Drops each line that names the ref, plus a "^" peeled line immediately after it, and keeps
     * every other line with a "\n" appended. For example, removing refs/tags/v1 from "<sha>
     * refs/tags/v1", "^<sha>", "<sha> refs/heads/m" leaves only the third line. A "^" line that
     * does not directly follow a removed line is kept.
     */
    private static String removeLinesFor(RefName refNameObj, String packedRefs)
    {
        final String[] lines = packedRefs.split("\n");
        boolean removed = false;
        boolean lastRemoved = false;
        StringBuilder result = new StringBuilder();
        for (String line : lines) {
            if (matchesLine(line, refNameObj)) {
                removed = true;
                lastRemoved = true;
            } else if (lastRemoved && line.startsWith("^")) {
                // peeled line belonging to the removed ref
                lastRemoved = false;
            } else {
                lastRemoved = false;
                result.append(line).append('\n');
            }
        }
        if (!removed)
            return null;
        return result.toString();
    }

    /**
     * Header lines starting with "#" never match. The ref name is whatever follows the first 41
     * characters: a 40-character sha plus a space, then refs/heads/m, yields refs/heads/m. A
     * peeled line of "^" plus 40 characters is exactly 41 long, so it is rejected by the length
     * check.
     */
    private static boolean matchesLine(String line, RefName refNameObj)
    {
        if (line.startsWith("#"))
            return false;
        // 40 is the length of a hex sha1
        final int skipAllowed = 40 + " ".length();
        if (line.length() <= skipAllowed)
            return false;
        line = line.substring(skipAllowed).trim();
        return line.equals(refNameObj.getName());
    }

}
