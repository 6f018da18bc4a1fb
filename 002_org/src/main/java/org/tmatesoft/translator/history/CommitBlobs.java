/*
 * Stores Subversion history facts as Git objects and reads them back. The facts are a branch
 * origin (path plus revision), a repository location (URL, UUID and path), a commit's changed
 * directories, and a layout of path records of three types. Each format is UTF-8 text with one
 * value per line. A write method produces each format and the matching read method parses it line
 * by line, so the field order of each pair must change together. writeCommit puts the revision in
 * the commit message as "r<number>", which getRevision parses back. Checked exceptions are
 * rethrown undeclared through sneakyThrow.
 */
package org.tmatesoft.translator.history;

import com.miratra.svngitkit.core.internal.Resources;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.TreeFormatter;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNURL;

public class CommitBlobs {

    /**
     * Ends every field of every blob; the readers split fields with BufferedReader.readLine.
     */
    private static final char NEWLINE = '\n';
    /**
     * Name of the single file in the tree that writeCommit builds; readChangedPaths looks the file
     * up by this same name, so both sides depend on it.
     */
    private static final String PATHS_NAME = "paths";
    /**
     * Commit identities are stamped in UTC, so the time zone recorded does not depend on the host.
     */
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    /**
     * Type words that end each node record; readNodeChanges ignores a record with any other word.
     */
    private static final String ADDED = "added";
    private static final String DELETED = "deleted";
    private static final String NORMAL = "normal";

    /**
     * Reads a blob of two lines, path then revision, as writePathRevision writes it. A blob with
     * fewer lines throws IOException and a non-numeric revision throws NumberFormatException, both
     * rethrown undeclared.
     */
    public static BranchOrigin readPathRevision(ObjectId id, ObjectReader reader) {
        try {
            ObjectLoader loader = reader.open(id);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try {
                // The whole blob is buffered in memory before any line is parsed.
                loader.copyTo(output);
            } finally {
                output.close();
            }
            BufferedReader input = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(output.toByteArray()), "UTF-8"));
            String pathText = input.readLine();
            String revisionText = input.readLine();
            if (pathText == null || revisionText == null) {
                throw new IOException("wrong origin blob format");
            }
            return new BranchOrigin(pathText, Long.parseLong(revisionText));
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Writes "path\nrevision\n"; for example path /branches/b at revision 12 gives
     * "/branches/b\n12\n". The returned blob id depends only on this content.
     */
    public static ObjectId writePathRevision(BranchOrigin revision, ObjectInserter inserter) {
        try {
            StringBuilder buffer = new StringBuilder();
            buffer.append(revision.getPathRevision().getPath());
            buffer.append(NEWLINE);
            buffer.append(revision.getRevision());
            buffer.append(NEWLINE);
            return inserter.insert(Constants.OBJ_BLOB, buffer.toString().getBytes("UTF-8"));
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Expects three lines: URL, UUID and path. The URL is parsed with parseURIEncoded, so it must
     * be in encoded form. Lines after the third are ignored.
     */
    public static SvnLocation readLocation(ObjectId id, ObjectReader reader) {
        try {
            ObjectLoader loader = reader.open(id);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try {
                loader.copyTo(output);
            } finally {
                output.close();
            }
            BufferedReader input = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(output.toByteArray()), "UTF-8"));
            String urlText = input.readLine();
            String uuid = input.readLine();
            String pathText = input.readLine();
            if (urlText == null || uuid == null || pathText == null) {
                throw new IOException("wrong location blob format");
            }
            try {
                return new SvnLocation(SVNURL.parseURIEncoded(urlText), uuid, pathText);
            } catch (SVNException error) {
                // Only the message of the SVNException survives the conversion to IOException.
                throw new IOException(error.getMessage());
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Writes URL, UUID and path on three lines, the order readLocation reads them in.
     */
    public static ObjectId writeLocation(SvnLocation location, ObjectInserter inserter) {
        try {
            StringBuilder buffer = new StringBuilder();
            buffer.append(location.getUrl().toString());
            buffer.append(NEWLINE);
            buffer.append(location.getUuid());
            buffer.append(NEWLINE);
            buffer.append(location.getPath());
            buffer.append(NEWLINE);
            return inserter.insert(Constants.OBJ_BLOB, buffer.toString().getBytes("UTF-8"));
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Inserts the paths blob and a one-entry tree, then returns a commit builder pointing at that
     * tree. The commit itself is not inserted and no parent is set, so both are left to the
     * caller.
     */
    public static CommitBuilder writeCommit(final SVNLogEntry svnCommit, final ObjectInserter inserter) {
        try {
            ObjectId pathsId = inserter.insert(Constants.OBJ_BLOB, formatChangedPaths(svnCommit).getBytes("UTF-8"));
            TreeFormatter treeFormatter = new TreeFormatter();
            treeFormatter.append(PATHS_NAME, FileMode.REGULAR_FILE, pathsId);
            ObjectId treeId = treeFormatter.insertTo(inserter);
            CommitBuilder commit = new CommitBuilder();
            // A missing author becomes an empty name and a missing date becomes the epoch, so
            // PersonIdent never gets null; the e-mail is always empty.
            PersonIdent person = new PersonIdent(svnCommit.getAuthor() == null ? "" : svnCommit.getAuthor(), "",
                    svnCommit.getDate() == null ? new Date(0) : svnCommit.getDate(), UTC);
            commit.setAuthor(person);
            commit.setCommitter(person);
            // The revision leads the message so getRevision can recover it: revision 42 with log
            // "fix" gives "r42 fix", and with no log just "r42".
            commit.setMessage("r" + svnCommit.getRevision());
            if (svnCommit.getMessage() != null) {
                commit.setMessage(commit.getMessage() + " " + svnCommit.getMessage());
            }
            commit.setTreeId(treeId);
            return commit;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Turns each non-file path into a seven-line record: action type, node kind, path, copy source
     * or empty, copy revision or empty, then two empty lines. One extra newline ends the list. For
     * example, directory /branches/b copied from /trunk at 40 gives type, kind, "/branches/b",
     * "/trunk", "40", "", "".
     */
    private static String formatChangedPaths(SVNLogEntry svnCommit) {
        Map svnPaths = svnCommit.getChangedPaths();
        StringBuilder buffer = new StringBuilder();
        // Records follow the iteration order of the entry's changed-path map.
        for (String pathName : (Set<String>) svnPaths.keySet()) {
            SVNLogEntryPath path = (SVNLogEntryPath) svnPaths.get(pathName);
            // file changes are not recorded
            if (path.getKind() == SVNNodeKind.FILE) {
                continue;
            }
            // The type is a single character, which lets readChangedPaths treat a line of any
            // other length, such as the final empty line, as the end.
            buffer.append(path.getType());
            buffer.append(NEWLINE);
            // A null kind is written as the UNKNOWN kind, which LogPathEntry later counts as
            // neither file nor directory.
            buffer.append(path.getKind() != null ? path.getKind().toString() : SVNNodeKind.UNKNOWN);
            buffer.append(NEWLINE);
            buffer.append(path.getPath());
            buffer.append(NEWLINE);
            buffer.append(path.getCopyPath() != null ? path.getCopyPath() : "");
            buffer.append(NEWLINE);
            // A negative copy revision is written as an empty line; parseRevision turns it back
            // into -1.
            buffer.append(path.getCopyRevision() >= 0 ? Long.toString(path.getCopyRevision()) : "");
            buffer.append(NEWLINE);
            buffer.append(NEWLINE);
            buffer.append(NEWLINE);
        }
        // A commit with no directory changes yields a blob holding just this newline.
        buffer.append(NEWLINE);
        return buffer.toString();
    }

    /**
     * Parses the digits after a leading 'r' up to the first space, so "r42 fix" and "r42" both
     * give 42. A message not starting with 'r' gives -1. One like "r x" or "r 5" throws
     * NumberFormatException.
     */
    public static long getRevision(RevCommit commit) {
        String message = commit.getShortMessage();
        if (message.length() > 0 && message.charAt(0) == 'r') {
            return Long.parseLong(message.substring(1, message.indexOf(' ') > 0 ? message.indexOf(' ') : message.length()));
        }
        return -1;
    }

    /**
     * Reads the paths file from the commit's tree and returns its records, in stored order, as
     * LogPathEntry objects in a raw List.
     */
    public static List readChangedPaths(RevCommit commit, ObjectReader reader) {
        try {
            List entries = new ArrayList();

            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // TreeWalk.forPath returns null when the tree has no paths entry, and the next step
            // then throws, so the commit's tree must be one built by writeCommit.
            final TreeWalk walk = TreeWalk.forPath(reader, PATHS_NAME, new AnyObjectId[]{ commit.getTree() });
            try {
                reader.open(walk.getObjectId(0)).copyTo(output);
            } finally {
                output.close();
                // The walk is released even when reading the blob fails.
                Resources.closeQuietly(walk);
            }

            BufferedReader input = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(output.toByteArray()), "UTF-8"));
            try {
                String typeString;
                while ((typeString = input.readLine()) != null) {
                    // The terminating empty line, or any line that is not a single character, ends
                    // the list.
                    if ((typeString.length() != 1)) {
                        break;
                    }

                    String kind = input.readLine();
                    String pathName = input.readLine();
                    String copyPathName = emptyToNull(input.readLine());
                    long copyRevision = parseRevision(input.readLine());
                    // Skips the two empty lines that close each record.
                    input.readLine();
                    input.readLine();

                    char type = typeString.charAt(0);
                    entries.add(new LogPathEntry(type, pathName, kind, copyPathName, copyRevision));
                }
            } finally {
                input.close();
            }
            return entries;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Turns the empty line written for a missing value back into null. A null argument, from a
     * truncated blob, throws NullPointerException.
     */
    private static String emptyToNull(String string) {
        return string.length() > 0 ? string : null;
    }

    /**
     * An empty line means no revision and gives -1, the value writers map to an empty line.
     */
    private static long parseRevision(String string) {
        return string.length() > 0 ? Long.parseLong(string) : -1;
    }

    /**
     * Parses four-line records until an empty path line or the end of data. Each record holds
     * path, copy source or empty, copy revision or empty, and a type word. The type word chooses
     * which of the layout's three sets receives the PathRevision.
     */
    public static RepositoryLayout readNodeChanges(ObjectId id, ObjectReader reader) {
        try {
            ObjectLoader loader = reader.open(id);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            loader.copyTo(output);
            RepositoryLayout layout = new RepositoryLayout();

            BufferedReader input = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(output.toByteArray()), "UTF-8"));
            try {
                String pathName;
                while ((pathName = input.readLine()) != null) {
                    if (pathName.length() == 0) {
                        break;
                    }
                    String copyPathName = emptyToNull(input.readLine());
                    long copyRevision = parseRevision(input.readLine());
                    String type = input.readLine();
                    if (ADDED.equals(type)) {
                        layout.addNewPath(new PathRevision(pathName, copyPathName, copyRevision));
                    } else if (NORMAL.equals(type)) {
                        layout.addAddedPath(new PathRevision(pathName, copyPathName, copyRevision));
                    } else if (DELETED.equals(type)) {
                        layout.addDeletedPath(new PathRevision(pathName, copyPathName, copyRevision));
                    }
                }
            } finally {
                input.close();
            }
            return layout;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Writes the layout's three sets in a fixed order. Each set is copied into a TreeSet so
     * entries come out in natural order, which makes equal layouts give equal bytes and so the
     * same blob id. This needs PathRevision to be comparable. The final newline is the empty line
     * that stops readNodeChanges.
     */
    public static ObjectId writeNodeChanges(RepositoryLayout layout, ObjectInserter inserter) {
        try {
            StringBuilder buffer = new StringBuilder();
            for (Iterator iterator = new TreeSet(layout.getAddedPaths()).iterator(); iterator.hasNext();) {
                PathRevision pathRevision = (PathRevision) iterator.next();
                appendNode(buffer, pathRevision, ADDED);
            }
            for (Iterator iterator = new TreeSet(layout.getNewPaths()).iterator(); iterator.hasNext();) {
                PathRevision pathRevision = (PathRevision) iterator.next();
                appendNode(buffer, pathRevision, NORMAL);
            }
            for (Iterator iterator = new TreeSet(layout.getDeletedPaths()).iterator(); iterator.hasNext();) {
                PathRevision pathRevision = (PathRevision) iterator.next();
                appendNode(buffer, pathRevision, DELETED);
            }
            buffer.append(NEWLINE);
            return inserter.insert(Constants.OBJ_BLOB, buffer.toString().getBytes("UTF-8"));
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Writes one record in the order readNodeChanges reads it: path, branch or empty, revision or
     * empty when negative, then the type word. For example /branches/b with no branch and revision
     * -1 gives "/branches/b", "", "", then the type.
     */
    private static void appendNode(StringBuilder buffer, PathRevision pathRevision, String type) {
        buffer.append(pathRevision.getPath());
        buffer.append(NEWLINE);
        buffer.append(pathRevision.getBranch() != null ? pathRevision.getBranch() : "");
        buffer.append(NEWLINE);
        buffer.append(pathRevision.getRevision() >= 0 ? Long.toString(pathRevision.getRevision()) : "");
        buffer.append(NEWLINE);
        buffer.append(type);
        buffer.append(NEWLINE);
    }

    // Rethrows the exception unchanged, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
