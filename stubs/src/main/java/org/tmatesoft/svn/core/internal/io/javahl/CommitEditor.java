// Stands in for nothing of the org.tmatesoft.svn library: the stand-in's commit editor. It gathers a delta-editor drive
// and, on closeEdit, makes the commit through JavaHL's commit editor (or, for a local repository with hooks off, a load).
package org.tmatesoft.svn.core.internal.io.javahl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.subversion.javahl.ClientException;
import org.apache.subversion.javahl.CommitInfo;
import org.apache.subversion.javahl.ISVNRemote;
import org.apache.subversion.javahl.types.Checksum;
import org.apache.subversion.javahl.types.Lock;
import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.diff.SVNDeltaProcessor;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

public class CommitEditor implements ISVNEditor {

    /** One node the edit touches, in the order the drive reached it. */
    static final class Node {
        final String path;
        final SVNNodeKind kind;
        final boolean added;
        final long revision;
        final String copyFromPath;
        final long copyFromRevision;
        long replacesRevision = -1;
        final Map<String, SVNPropertyValue> propertyChanges = new LinkedHashMap<>();
        final List<String> addedChildren = new ArrayList<>();
        Spool text;
        String textMd5;

        Node(String path, SVNNodeKind kind, boolean added, long revision, String copyFromPath, long copyFromRevision) {
            this.path = path;
            this.kind = kind;
            this.added = added;
            this.revision = revision;
            this.copyFromPath = copyFromPath;
            this.copyFromRevision = copyFromRevision;
        }
    }

    private final ISVNRemote session;
    private final String basePath;
    private final SVNProperties revisionProperties;
    private final Map<String, String> lockTokens;
    private final boolean keepLocks;
    /** The local repository to load the commit into, bypassing its hooks; null to commit through JavaHL. */
    private final File hooklessRepository;
    private final String author;
    /** The nodes in drive order; deletions are nodes of kind NONE. */
    private final List<Node> nodes = new ArrayList<>();
    private final Map<String, Node> files = new HashMap<>();
    private final Deque<Node> directories = new ArrayDeque<>();
    private final SVNDeltaProcessor deltaProcessor = new SVNDeltaProcessor();

    public CommitEditor(ISVNRemote session, String basePath, SVNProperties revisionProperties,
                        Map<String, String> lockTokens, boolean keepLocks, File hooklessRepository, String author) {
        this.session = session;
        this.basePath = basePath;
        this.revisionProperties = revisionProperties;
        this.lockTokens = lockTokens;
        this.keepLocks = keepLocks;
        this.hooklessRepository = hooklessRepository;
        this.author = author;
    }

    private String full(String path) {
        if (path != null && path.startsWith("/")) {
            return JavaHL.relative(path);
        }
        return JavaHL.join(basePath, path);
    }

    private String copySource(String copyFromPath) {
        if (copyFromPath == null) {
            return null;
        }
        int scheme = copyFromPath.indexOf("://");
        if (scheme > 0) {
            throw new IllegalArgumentException("copy source must be a repository path: " + copyFromPath);
        }
        return full(copyFromPath);
    }

    public void targetRevision(long revision) {
    }

    public void openRoot(long revision) {
        Node root = new Node(basePath, SVNNodeKind.DIR, false, revision, null, -1);
        nodes.add(root);
        directories.push(root);
    }

    public void deleteEntry(String path, long revision) {
        nodes.add(new Node(full(path), SVNNodeKind.NONE, false, revision, null, -1));
    }

    public void absentDir(String path) {
    }

    public void absentFile(String path) {
    }

    public void addDir(String path, String copyFromPath, long copyFromRevision) {
        Node node = added(full(path), SVNNodeKind.DIR, copySource(copyFromPath), copyFromRevision);
        directories.push(node);
    }

    public void openDir(String path, long revision) {
        Node node = new Node(full(path), SVNNodeKind.DIR, false, revision, null, -1);
        nodes.add(node);
        directories.push(node);
    }

    public void changeDirProperty(String name, SVNPropertyValue value) {
        directories.peek().propertyChanges.put(name, value);
    }

    public void closeDir() {
        directories.pop();
    }

    public void addFile(String path, String copyFromPath, long copyFromRevision) {
        files.put(path, added(full(path), SVNNodeKind.FILE, copySource(copyFromPath), copyFromRevision));
    }

    private Node added(String path, SVNNodeKind kind, String copyFromPath, long copyFromRevision) {
        Node node = new Node(path, kind, true, -1, copyFromPath, copyFromRevision);
        for (Node earlier : nodes) {
            if (earlier.kind == SVNNodeKind.NONE && earlier.path.equals(path)) {
                node.replacesRevision = earlier.revision;
            }
        }
        Node parent = directories.peek();
        if (parent != null && parent.added) {
            parent.addedChildren.add(path.substring(path.lastIndexOf('/') + 1));
        }
        nodes.add(node);
        return node;
    }

    public void openFile(String path, long revision) {
        Node node = new Node(full(path), SVNNodeKind.FILE, false, revision, null, -1);
        nodes.add(node);
        files.put(path, node);
    }

    public void changeFileProperty(String path, String propertyName, SVNPropertyValue propertyValue) {
        file(path).propertyChanges.put(propertyName, propertyValue);
    }

    private Node file(String path) {
        Node node = files.get(path);
        if (node == null) {
            throw JavaHL.sneaky(JavaHL.error(SVNErrorCode.UNKNOWN, "File '" + path + "' is not open in this commit"));
        }
        return node;
    }

    public void applyTextDelta(String path, String baseChecksum) {
        Node node = file(path);
        node.text = new Spool();
        // The delta is applied to an empty source and baseChecksum is not checked, so only
        // self-contained deltas give the right text. The library's commit editors apply it to the
        // node's base text.
        deltaProcessor.applyTextDelta(null, node.text.output(), true);
    }

    public OutputStream textDeltaChunk(String path, SVNDiffWindow diffWindow) {
        return deltaProcessor.textDeltaChunk(diffWindow);
    }

    public void textDeltaEnd(String path) {
        file(path).textMd5 = deltaProcessor.textDeltaEnd();
    }

    public void closeFile(String path, String textChecksum) {
        Node node = file(path);
        if (textChecksum != null && node.textMd5 != null && !textChecksum.equalsIgnoreCase(node.textMd5)) {
            throw JavaHL.sneaky(JavaHL.error(SVNErrorCode.CHECKSUM_MISMATCH, "Checksum mismatch for '" + node.path + "': expected "
                    + textChecksum + ", actual " + node.textMd5));
        }
        files.remove(path);
    }

    public SVNCommitInfo closeEdit() {
        try {
            if (hooklessRepository != null) {
                return load();
            }
            return commit();
        } catch (SVNException e) {
            throw JavaHL.sneaky(e);
        } finally {
            dispose();
        }
    }

    public void abortEdit() {
        dispose();
    }

    private void dispose() {
        for (Node node : nodes) {
            if (node.text != null) {
                node.text.delete();
            }
        }
        nodes.clear();
        files.clear();
        directories.clear();
        // The session is the editor's own (SVNRepository.getCommitEditor opens it for this edit).
        session.dispose();
    }

    private SVNCommitInfo commit() throws SVNException {
        final CommitInfo[] result = new CommitInfo[1];
        Set<Lock> locks = new HashSet<>();
        for (Map.Entry<String, String> token : lockTokens.entrySet()) {
            locks.add(new Lock(null, token.getKey(), token.getValue(), null, 0, 0));
        }
        // What the commit needs of the repository is read first: a session can't answer while its commit editor is open.
        Map<Node, Map<String, byte[]>> properties = new HashMap<>();
        long latest = -1;
        try {
            for (Node node : nodes) {
                boolean altered = !node.added && node.kind != SVNNodeKind.NONE;
                if ((node.kind == SVNNodeKind.NONE || altered) && node.revision < 0 && latest < 0) {
                    latest = session.getLatestRevision();
                }
                if (!node.propertyChanges.isEmpty() && (altered || node.copyFromPath != null)) {
                    properties.put(node, baseProperties(node, altered ? basePath(node) : node.copyFromPath,
                            altered ? (node.revision >= 0 ? node.revision : latest) : node.copyFromRevision));
                }
            }
        } catch (ClientException e) {
            throw JavaHL.convert(e);
        }
        org.apache.subversion.javahl.ISVNEditor editor;
        try {
            editor = session.getCommitEditor(JavaHL.map(revisionProperties), info -> result[0] = info, locks, keepLocks);
        } catch (ClientException e) {
            throw JavaHL.convert(e);
        }
        try {
            Set<String> replaced = new HashSet<>();
            for (Node node : nodes) {
                if (node.added && node.replacesRevision >= 0) {
                    replaced.add(node.path);
                }
            }
            for (Node node : nodes) {
                if (node.kind == SVNNodeKind.NONE) {
                    if (!replaced.contains(node.path)) {
                        editor.delete(node.path, baseRevision(node, latest));
                    }
                } else if (node.added && node.copyFromPath != null) {
                    editor.copy(node.copyFromPath, node.copyFromRevision, node.path, node.replacesRevision);
                    alter(editor, node, node.copyFromRevision, properties.get(node));
                } else if (node.added && node.kind == SVNNodeKind.DIR) {
                    editor.addDirectory(node.path, node.addedChildren, JavaHL.map(apply(new SVNProperties(), node.propertyChanges)),
                            node.replacesRevision);
                } else if (node.added) {
                    Spool text = node.text != null ? node.text : new Spool();
                    try (InputStream in = text.input()) {
                        editor.addFile(node.path, text.sha1(), in, JavaHL.map(apply(new SVNProperties(), node.propertyChanges)),
                                node.replacesRevision);
                    }
                } else {
                    alter(editor, node, baseRevision(node, latest), properties.get(node));
                }
            }
        } catch (ClientException e) {
            dispose(editor);
            throw JavaHL.convert(e);
        } catch (IOException e) {
            dispose(editor);
            throw new SVNException(SVNErrorMessage.create(SVNErrorCode.IO_ERROR, e), e);
        } catch (RuntimeException e) {
            dispose(editor);
            throw e;
        }
        try {
            // a commit that failed to complete is over: it is not aborted (ra_svn refuses that)
            editor.complete();
        } catch (ClientException e) {
            throw JavaHL.convert(e);
        } finally {
            dispose(editor);
        }
        CommitInfo info = result[0];
        if (info == null) {
            throw JavaHL.error(SVNErrorCode.UNKNOWN, "The commit reported no revision");
        }
        SVNErrorMessage postCommitError = info.getPostCommitError() == null ? null
                : SVNErrorMessage.create(SVNErrorCode.UNKNOWN, info.getPostCommitError(), (Object[]) null);
        // Subversion stamps its commit time over the svn:date given: a local repository gets that date back, hooks bypassed (as a load keeps it)
        String date = revisionProperties.getStringValue("svn:date");
        try {
            SVNURL root = date == null ? null : SVNURL.parseURIEncoded(session.getReposRootUrl());
            if (root != null && "file".equals(root.getProtocol())) {
                JavaHL.setRevProp(new File(root.getPath()), info.getRevision(), "svn:date", date);
                return new SVNCommitInfo(info.getRevision(), info.getAuthor(), org.tmatesoft.svn.core.internal.util.SVNDate.parseDate(date), postCommitError);
            }
        } catch (ClientException e) {
            throw JavaHL.convert(e);
        }
        return new SVNCommitInfo(info.getRevision(), info.getAuthor(), info.getDate(), postCommitError);
    }

    /** Where an opened node's base lies: below a directory copied in this edit, at the copy's source. */
    private String basePath(Node node) {
        String base = node.path;
        for (Node copy : nodes) {
            // drive order: the last copy above the node is the nearest
            if (copy.added && copy.copyFromPath != null && node.path.startsWith(copy.path + "/")) {
                base = copy.copyFromPath + node.path.substring(copy.path.length());
            }
        }
        return base;
    }

    /** The revision JavaHL expects for a changed or deleted node: none below a directory copied in this edit, where it has no history yet. */
    private long baseRevision(Node node, long latest) {
        if (!basePath(node).equals(node.path)) {
            return -1;
        }
        return node.revision >= 0 ? node.revision : latest;
    }

    /** The whole property list a changed node gets: its base's, with the edit's changes. */
    private Map<String, byte[]> baseProperties(Node node, String basePath, long baseRevision) throws ClientException {
        Map<String, byte[]> props = new HashMap<>();
        if (node.kind == SVNNodeKind.DIR) {
            session.getDirectory(baseRevision, basePath, 0, null, props);
        } else {
            session.getFile(baseRevision, basePath, null, props);
        }
        props.keySet().removeIf(name -> name.startsWith("svn:entry:") || name.startsWith("svn:wc:"));
        for (Map.Entry<String, SVNPropertyValue> change : node.propertyChanges.entrySet()) {
            if (change.getValue() == null) {
                props.remove(change.getKey());
            } else {
                props.put(change.getKey(), JavaHL.bytes(change.getValue()));
            }
        }
        return props;
    }

    /**
     * Commits by loading a one-revision dump stream (format 3: property deltas, full texts) into
     * the local repository with its pre- and post-commit hooks off. Out-of-date checks are made
     * first against the latest revision, as a commit would make them.
     */
    private SVNCommitInfo load() throws SVNException {
        long youngest;
        try {
            youngest = session.getLatestRevision();
            for (Node node : nodes) {
                boolean checked = node.kind == SVNNodeKind.NONE || (!node.added && (node.text != null || !node.propertyChanges.isEmpty()));
                if (checked && node.revision >= 0) {
                    org.apache.subversion.javahl.types.DirEntry entry = session.stat(basePath(node), youngest);
                    if (entry == null || entry.getLastChangedRevisionNumber() > node.revision) {
                        throw JavaHL.error(SVNErrorCode.FS_TXN_OUT_OF_DATE, "File or directory '" + node.path + "' is out of date; try updating");
                    }
                }
            }
        } catch (ClientException e) {
            throw JavaHL.convert(e);
        }
        SVNProperties revprops = new SVNProperties(revisionProperties);
        if (!revprops.containsName("svn:author") && author != null) {
            revprops.put("svn:author", author);
        }
        if (!revprops.containsName("svn:date")) {
            revprops.put("svn:date", org.tmatesoft.svn.core.internal.util.SVNDate.formatDate(new java.util.Date()));
        }
        File dump = null;
        final long[] committed = {-1};
        try {
            dump = File.createTempFile("svn-load", ".dump");
            try (OutputStream out = new java.io.BufferedOutputStream(new FileOutputStream(dump))) {
                out.write(("SVN-fs-dump-format-version: 3\n\nRevision-number: " + (youngest + 1) + "\n").getBytes(StandardCharsets.UTF_8));
                byte[] props = properties(revprops.asMap(), false);
                out.write(("Prop-content-length: " + props.length + "\nContent-length: " + props.length + "\n\n").getBytes(StandardCharsets.UTF_8));
                out.write(props);
                out.write('\n');
                Set<String> replaced = new HashSet<>();
                for (Node node : nodes) {
                    if (node.added && node.replacesRevision >= 0) {
                        replaced.add(node.path);
                    }
                }
                for (Node node : nodes) {
                    if (node.kind == SVNNodeKind.NONE && replaced.contains(node.path)) {
                        continue;
                    }
                    writeNode(out, node);
                }
            }
            JavaHL.load();
            try (InputStream in = new FileInputStream(dump)) {
                new org.apache.subversion.javahl.SVNRepos().load(hooklessRepository, in, true, false, false, false, null, notification -> {
                    // only the committed-revision notice carries a new revision (JavaHL's names of the load notices are shifted)
                    if (notification.getNewRevision() > committed[0]) {
                        committed[0] = notification.getNewRevision();
                    }
                });
            }
        } catch (ClientException e) {
            throw JavaHL.convert(e);
        } catch (IOException e) {
            throw new SVNException(SVNErrorMessage.create(SVNErrorCode.IO_ERROR, e), e);
        } finally {
            if (dump != null && !dump.delete()) {
                dump.deleteOnExit();
            }
        }
        if (committed[0] < 0) {
            throw JavaHL.error(SVNErrorCode.UNKNOWN, "The load into '" + hooklessRepository + "' committed no revision");
        }
        return new SVNCommitInfo(committed[0], revprops.getStringValue("svn:author"),
                org.tmatesoft.svn.core.internal.util.SVNDate.parseDate(revprops.getStringValue("svn:date")));
    }

    private void writeNode(OutputStream out, Node node) throws IOException {
        StringBuilder header = new StringBuilder("Node-path: ").append(node.path).append('\n');
        if (node.kind == SVNNodeKind.NONE) {
            out.write(header.append("Node-action: delete\n\n\n").toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        header.append("Node-kind: ").append(node.kind == SVNNodeKind.DIR ? "dir" : "file").append('\n');
        header.append("Node-action: ").append(!node.added ? "change" : node.replacesRevision >= 0 ? "replace" : "add").append('\n');
        if (node.copyFromPath != null) {
            header.append("Node-copyfrom-rev: ").append(node.copyFromRevision).append('\n');
            header.append("Node-copyfrom-path: ").append(node.copyFromPath).append('\n');
        }
        byte[] props = null;
        if (!node.propertyChanges.isEmpty() || (node.added && node.copyFromPath == null)) {
            props = properties(node.propertyChanges, true);
            header.append("Prop-delta: true\n").append("Prop-content-length: ").append(props.length).append('\n');
        }
        Spool text = node.text != null ? node.text : node.added && node.copyFromPath == null && node.kind == SVNNodeKind.FILE ? new Spool() : null;
        if (text != null) {
            header.append("Text-content-length: ").append(text.length()).append('\n');
        }
        long length = (props == null ? 0 : props.length) + (text == null ? 0 : text.length());
        header.append("Content-length: ").append(length).append("\n\n");
        out.write(header.toString().getBytes(StandardCharsets.UTF_8));
        if (props != null) {
            out.write(props);
        }
        if (text != null) {
            try (InputStream in = text.input()) {
                in.transferTo(out);
            }
        }
        out.write("\n\n".getBytes(StandardCharsets.UTF_8));
    }

    /** A property list as a dump stream holds it (K/V records, D records for deletions in a delta), ending in PROPS-END. */
    private static byte[] properties(Map<String, SVNPropertyValue> properties, boolean delta) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Map.Entry<String, SVNPropertyValue> property : properties.entrySet()) {
            byte[] name = property.getKey().getBytes(StandardCharsets.UTF_8);
            if (property.getValue() == null) {
                if (delta) {
                    out.writeBytes(("D " + name.length + "\n").getBytes(StandardCharsets.UTF_8));
                    out.writeBytes(name);
                    out.write('\n');
                }
                continue;
            }
            byte[] value = JavaHL.bytes(property.getValue());
            out.writeBytes(("K " + name.length + "\n").getBytes(StandardCharsets.UTF_8));
            out.writeBytes(name);
            out.writeBytes(("\nV " + value.length + "\n").getBytes(StandardCharsets.UTF_8));
            out.writeBytes(value);
            out.write('\n');
        }
        out.writeBytes("PROPS-END\n".getBytes(StandardCharsets.UTF_8));
        return out.toByteArray();
    }

    private static void dispose(org.apache.subversion.javahl.ISVNEditor editor) {
        try {
            editor.dispose();
        } catch (Exception e) {
            // JavaHL reports the state of an editor it could not close; the commit's own outcome is what counts
        }
    }

    /** Changes an existing (or copied) node: its text, and its whole property list when that changes. */
    private static void alter(org.apache.subversion.javahl.ISVNEditor editor, Node node, long baseRevision, Map<String, byte[]> props)
            throws ClientException, IOException {
        if (node.kind == SVNNodeKind.DIR) {
            if (props != null) {
                editor.alterDirectory(node.path, baseRevision, null, props);
            }
        } else if (props != null || node.text != null) {
            if (node.text != null) {
                try (InputStream in = node.text.input()) {
                    editor.alterFile(node.path, baseRevision, node.text.sha1(), in, props);
                }
            } else {
                editor.alterFile(node.path, baseRevision, null, null, props);
            }
        }
    }

    static SVNProperties apply(SVNProperties base, Map<String, SVNPropertyValue> changes) {
        for (Map.Entry<String, SVNPropertyValue> change : changes.entrySet()) {
            if (change.getValue() == null) {
                base.remove(change.getKey());
            } else {
                base.put(change.getKey(), change.getValue());
            }
        }
        return base;
    }

    /** A file's new text: in memory while small, in a temporary file beyond that. */
    static final class Spool {
        private static final int IN_MEMORY = 1024 * 1024;

        private final ByteArrayOutputStream memory = new ByteArrayOutputStream();
        private File file;
        private long length;
        private final MessageDigest sha1;

        Spool() {
            try {
                sha1 = MessageDigest.getInstance("SHA-1");
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }

        OutputStream output() {
            return new OutputStream() {
                private OutputStream fileOut;

                @Override
                public void write(int b) throws IOException {
                    write(new byte[]{(byte) b}, 0, 1);
                }

                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    sha1.update(b, off, len);
                    length += len;
                    if (fileOut == null && memory.size() + len > IN_MEMORY) {
                        file = File.createTempFile("svn-commit", ".tmp");
                        file.deleteOnExit();
                        fileOut = new FileOutputStream(file);
                        memory.writeTo(fileOut);
                        memory.reset();
                    }
                    if (fileOut != null) {
                        fileOut.write(b, off, len);
                    } else {
                        memory.write(b, off, len);
                    }
                }

                @Override
                public void close() throws IOException {
                    if (fileOut != null) {
                        fileOut.close();
                    }
                }
            };
        }

        long length() {
            return length;
        }

        Checksum sha1() {
            return new Checksum(((MessageDigest) cloneDigest()).digest(), Checksum.Kind.SHA1);
        }

        private Object cloneDigest() {
            try {
                return sha1.clone();
            } catch (CloneNotSupportedException e) {
                throw new IllegalStateException(e);
            }
        }

        InputStream input() throws IOException {
            return file != null ? new FileInputStream(file) : new ByteArrayInputStream(memory.toByteArray());
        }

        void delete() {
            if (file != null && !file.delete()) {
                file.deleteOnExit();
            }
        }
    }
}
