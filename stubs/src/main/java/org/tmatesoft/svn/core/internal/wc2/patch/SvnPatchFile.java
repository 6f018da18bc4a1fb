// Stands in for the org.tmatesoft.svn library: a patch file being read, patch by patch (parsed by JGit's patch parser).
package org.tmatesoft.svn.core.internal.wc2.patch;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

import org.eclipse.jgit.patch.FileHeader;
import org.eclipse.jgit.patch.FormatError;
import org.eclipse.jgit.patch.Patch;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;

public class SvnPatchFile {

    private final File file;
    private final List<? extends FileHeader> headers;
    private int next;

    private SvnPatchFile(File file, List<? extends FileHeader> headers) {
        this.file = file;
        this.headers = headers;
    }

    /**
     * Reads and parses the whole file (unified or git diffs); fails when JGit finds errors in it.
     * Warnings do not fail it: the "Index:" and "====" lines that "svn diff" writes between the
     * files of a patch are such warnings ("Unexpected hunk trailer").
     */
    public static SvnPatchFile openReadOnly(File file) throws IOException, SVNException {
        Patch patch = new Patch();
        try (InputStream in = Files.newInputStream(file.toPath())) {
            patch.parse(in);
        }
        for (FormatError error : patch.getErrors()) {
            if (error.getSeverity() == FormatError.Severity.ERROR) {
                throw new SVNException(SVNErrorMessage.create(SVNErrorCode.UNKNOWN, "Can''t parse patch file ''{0}'': {1}", file,
                        error.getMessage()));
            }
        }
        return new SvnPatchFile(file, patch.getFiles());
    }

    /** The next file's diff, or null after the last. */
    FileHeader nextHeader() {
        return next < headers.size() ? headers.get(next++) : null;
    }

    File getFile() {
        return file;
    }

    public void close() {
        next = headers.size();
    }
}
