// Stands in for the org.tmatesoft.svn library: the files of a local FSFS repository (JavaHL has no access to them).
package org.tmatesoft.svn.core.internal.io.fs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;

public class FSFS {

    private final File repositoryRoot;
    private long maxFilesPerDirectory;

    public FSFS(File repositoryRoot) {
        this.repositoryRoot = repositoryRoot;
    }

    /** The repository directory (the one with "format" and "db") that holds the path, or null. host names a UNC share. */
    public static String findRepositoryRoot(String host, String path) {
        if (path == null) {
            return null;
        }
        File current = new File(host != null ? "//" + host + "/" + path : path).getAbsoluteFile();
        while (current != null) {
            if (new File(current, "format").isFile() && new File(current, "db").isDirectory()) {
                return current.getPath();
            }
            current = current.getParentFile();
        }
        return null;
    }

    /** Reads db/format: its shard size ("layout sharded N"; 0 when linear). */
    public void readDBFormat() throws SVNException {
        List<String> lines = read(new File(getDBRoot(), "format"));
        maxFilesPerDirectory = 0;
        // Only the layout line is read. Unlike the library's FSFS, the format number on the first
        // line is not checked, so an unsupported format is not refused here.
        for (String line : lines) {
            String[] words = line.trim().split("\\s+");
            if (words.length == 3 && "layout".equals(words[0]) && "sharded".equals(words[1])) {
                maxFilesPerDirectory = Long.parseLong(words[2]);
            }
        }
    }

    public long getMaxFilesPerDirectory() {
        return maxFilesPerDirectory;
    }

    /** The latest revision, from db/current. */
    public long getYoungestRevision() throws SVNException {
        List<String> lines = read(new File(getDBRoot(), "current"));
        try {
            return Long.parseLong(lines.get(0).trim().split("\\s+")[0]);
        } catch (RuntimeException e) {
            throw new SVNException(SVNErrorMessage.create(SVNErrorCode.IO_ERROR, "Corrupt 'current' file in " + getDBRoot()), e);
        }
    }

    /** Where the revision's file goes (db/revs, in its shard); the shard folder is made when missing. */
    public File getNewRevisionFile(long revision) {
        return newFile(getDBRevsDir(), revision);
    }

    /** Where the revision's properties go (db/revprops, in its shard); the shard folder is made when missing. */
    public File getNewRevisionPropertiesFile(long revision) {
        return newFile(getRevisionPropertiesRoot(), revision);
    }

    public File getTransactionDir(String transaction) {
        return new File(new File(getDBRoot(), "transactions"), transaction + ".txn");
    }

    public File getDBRevsDir() {
        return new File(getDBRoot(), "revs");
    }

    public File getRevisionPropertiesRoot() {
        return new File(getDBRoot(), "revprops");
    }

    private File getDBRoot() {
        return new File(repositoryRoot, "db");
    }

    /** Failures are thrown as the SVNException they are, though undeclared (as the callers have it). */
    private File newFile(File root, long revision) {
        if (maxFilesPerDirectory == 0) {
            try {
                readDBFormat();
            } catch (SVNException e) {
                throw org.tmatesoft.svn.core.internal.io.javahl.JavaHL.sneaky(e);
            }
        }
        if (maxFilesPerDirectory <= 0) {
            return new File(root, String.valueOf(revision));
        }
        File shard = new File(root, String.valueOf(revision / maxFilesPerDirectory));
        if (!shard.isDirectory() && !shard.mkdirs() && !shard.isDirectory()) {
            throw org.tmatesoft.svn.core.internal.io.javahl.JavaHL.sneaky(
                    new SVNException(SVNErrorMessage.create(SVNErrorCode.IO_ERROR, "Can't create directory '" + shard + "'")));
        }
        return new File(shard, String.valueOf(revision));
    }

    private static List<String> read(File file) throws SVNException {
        try {
            return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new SVNException(SVNErrorMessage.create(SVNErrorCode.IO_ERROR, "Can't read '" + file + "': " + e.getMessage()), e);
        }
    }
}
