// Stands in for the org.tmatesoft.svn library: the diff of one file in a patch file (JGit's FileHeader).
package org.tmatesoft.svn.core.internal.wc2.patch;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.patch.FileHeader;
import org.eclipse.jgit.patch.HunkHeader;
import org.tmatesoft.svn.core.internal.wc2.ng.SvnDiffCallback;

public class SvnPatch {

    private static final String DEV_NULL = "/dev/null";

    private final FileHeader header;
    private final boolean gitFormat;
    private final String oldName;
    private final String newName;

    private SvnPatch(FileHeader header) {
        this.header = header;
        String text = new String(header.getBuffer(), header.getStartOffset(),
                Math.max(0, Math.min(header.getEndOffset(), header.getBuffer().length) - header.getStartOffset()), StandardCharsets.UTF_8);
        this.gitFormat = text.startsWith("diff --git ");
        if (gitFormat) {
            oldName = header.getOldPath();
            newName = header.getNewPath();
        } else {
            // JGit strips a leading folder from the names of a plain unified diff; Subversion's diffs keep them
            oldName = name(text, "--- ");
            newName = name(text, "+++ ");
        }
    }

    private static String name(String text, String prefix) {
        for (String line : text.split("\n")) {
            if (line.startsWith(prefix)) {
                String name = line.substring(prefix.length());
                int tab = name.indexOf('\t');
                return (tab >= 0 ? name.substring(0, tab) : name).trim();
            }
        }
        return DEV_NULL;
    }

    /** The next file's diff of the patch file, or null after the last. */
    public static SvnPatch parseNextPatch(SvnPatchFile patchFile, boolean loadMergeInfo, boolean forceGitPatchFormat) {
        FileHeader header = patchFile.nextHeader();
        return header == null ? null : new SvnPatch(header);
    }

    public SvnDiffCallback.OperationKind getOperation() {
        if (gitFormat) {
            switch (header.getChangeType()) {
                case ADD:
                    return SvnDiffCallback.OperationKind.Added;
                case DELETE:
                    return SvnDiffCallback.OperationKind.Deleted;
                case RENAME:
                    return SvnDiffCallback.OperationKind.Moved;
                case COPY:
                    return SvnDiffCallback.OperationKind.Copied;
                default:
                    return getHunks().isEmpty() && header.getOldMode() == header.getNewMode()
                            ? SvnDiffCallback.OperationKind.Unchanged : SvnDiffCallback.OperationKind.Modified;
            }
        }
        if (DEV_NULL.equals(oldName)) {
            return SvnDiffCallback.OperationKind.Added;
        } else if (DEV_NULL.equals(newName)) {
            return SvnDiffCallback.OperationKind.Deleted;
        }
        return getHunks().isEmpty() ? SvnDiffCallback.OperationKind.Unchanged : SvnDiffCallback.OperationKind.Modified;
    }

    public File getOldFileName() {
        return new File(DEV_NULL.equals(oldName) ? newName : oldName);
    }

    public File getNewFileName() {
        return new File(DEV_NULL.equals(newName) ? oldName : newName);
    }

    public boolean isGitPatchFormat() {
        return gitFormat;
    }

    public List<? extends HunkHeader> getHunks() {
        return header.getHunks();
    }

    /** The file mode the patch gives (git diffs only), or null when it names none. */
    FileMode getNewMode() {
        return gitFormat && header.getChangeType() != DiffEntry.ChangeType.DELETE ? header.getNewMode() : null;
    }

    FileMode getOldMode() {
        return gitFormat ? header.getOldMode() : null;
    }
}
