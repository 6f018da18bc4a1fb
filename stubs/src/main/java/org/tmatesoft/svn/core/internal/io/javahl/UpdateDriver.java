// Stands in for nothing of the org.tmatesoft.svn library: drives an update (or switch, or status) editor. JavaHL's status
// report finds what changed between the reported state and the target; the texts and properties are then read from JavaHL.
package org.tmatesoft.svn.core.internal.io.javahl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.subversion.javahl.ClientException;
import org.apache.subversion.javahl.ISVNRemote;
import org.apache.subversion.javahl.callback.RemoteStatus;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.ISVNReporter;
import org.tmatesoft.svn.core.io.ISVNReporterBaton;
import org.tmatesoft.svn.core.io.diff.SVNDeltaGenerator;

public class UpdateDriver {

    private enum Change { ADDED_DIR, ADDED_FILE, MODIFIED_DIR, MODIFIED_FILE, DELETED }

    private static final class Event {
        final Change change;
        final boolean textModified;
        final boolean propsModified;

        Event(Change change, boolean textModified, boolean propsModified) {
            this.change = change;
            this.textModified = textModified;
            this.propsModified = propsModified;
        }
    }

    /** One call of the report: a path at a revision (set or linked to another location), or a deleted path. */
    private static final class Reported {
        final String path;
        final String sourcePath;
        final long revision;
        final boolean deleted;
        final boolean startEmpty;

        Reported(String path, String sourcePath, long revision, boolean deleted, boolean startEmpty) {
            this.path = path;
            this.sourcePath = sourcePath;
            this.revision = revision;
            this.deleted = deleted;
            this.startEmpty = startEmpty;
        }
    }

    private final ISVNRemote session;
    private final java.util.function.Supplier<org.apache.subversion.javahl.ISVNClient> client;
    private final String anchor;
    private final String switchPath;
    private final long revision;
    private final String target;
    private final SVNDepth depth;
    private final boolean texts;
    private final List<Reported> report = new ArrayList<>();
    private final Map<String, Event> events = new TreeMap<>(UpdateDriver::comparePaths);

    /**
     * anchor is the session's location from the repository root; switchPath, when given, the
     * location whose tree the editor receives in place of the anchor's.
     */
    public UpdateDriver(ISVNRemote session, java.util.function.Supplier<org.apache.subversion.javahl.ISVNClient> client, String anchor, String switchPath, long revision, String target,
                        SVNDepth depth, boolean texts) {
        this.session = session;
        this.client = client;
        this.anchor = anchor;
        this.switchPath = switchPath;
        this.revision = revision;
        this.target = target == null ? "" : JavaHL.relative(target);
        this.depth = depth;
        this.texts = texts;
    }

    public void run(ISVNReporterBaton baton, ISVNEditor editor) throws SVNException {
        String root;
        long targetRevision;
        try {
            root = session.getReposRootUrl();
            targetRevision = revision >= 0 ? revision : session.getLatestRevision();
        } catch (ClientException e) {
            throw JavaHL.convert(e);
        }
        String targetBase = switchPath != null ? switchPath : anchor;
        if (switchPath == null) {
            // JavaHL's status report finds the changes of the paths set or deleted; linked paths are
            // reported as missing to it and compared below.
            try {
                session.reparent(url(root, anchor));
                org.apache.subversion.javahl.ISVNReporter reporter = session.status(target, targetRevision, JavaHL.depth(depth), receiver());
                baton.report(new Forwarder(reporter, root));
            } catch (ClientException e) {
                throw JavaHL.convert(e);
            } finally {
                try {
                    session.reparent(root);
                } catch (ClientException e) {
                    // the session goes on at its last location
                }
            }
        } else {
            // A switch compares the reported tree of the anchor with the new location's.
            baton.report(new Forwarder(null, root));
        }
        boolean first = true;
        for (Reported reported : new ArrayList<>(report)) {
            boolean switchRoot = switchPath != null && first;
            first = false;
            if (reported.sourcePath == null && !switchRoot && (switchPath == null || !reported.deleted && reported.revision < 0)) {
                continue;
            }
            replace(reported, root, targetBase, targetRevision);
        }
        drive(editor, targetRevision, targetBase);
    }

    /** Puts the changes from the reported state of a path (linked, switched or deleted) to the target in place of what was found for it. */
    private void replace(Reported reported, String root, String targetBase, long targetRevision) throws SVNException {
        String path = reported.path;
        events.keySet().removeIf(p -> covers(path, p));
        String targetPath = JavaHL.join(targetBase, path);
        org.apache.subversion.javahl.types.NodeKind targetKind;
        try {
            targetKind = session.checkPath(targetPath, targetRevision);
        } catch (ClientException e) {
            throw JavaHL.convert(e);
        }
        boolean exists = targetKind == org.apache.subversion.javahl.types.NodeKind.dir || targetKind == org.apache.subversion.javahl.types.NodeKind.file;
        if (reported.deleted || reported.startEmpty) {
            if (exists) {
                if (reported.deleted) {
                    addTree(path, targetPath, targetKind == org.apache.subversion.javahl.types.NodeKind.dir, targetRevision);
                } else {
                    events.put(path, new Event(Change.MODIFIED_DIR, false, true));
                    addChildren(path, targetPath, targetRevision);
                }
            }
            return;
        }
        if (!exists) {
            if (!path.isEmpty()) {
                events.put(path, new Event(Change.DELETED, false, false));
            }
            return;
        }
        String sourcePath = reported.sourcePath != null ? reported.sourcePath : JavaHL.join(anchor, path);
        org.apache.subversion.javahl.ISVNClient svn = client.get();
        try {
            svn.diffSummarize(url(root, sourcePath), org.apache.subversion.javahl.types.Revision.getInstance(reported.revision),
                    url(root, targetPath), org.apache.subversion.javahl.types.Revision.getInstance(targetRevision),
                    depth == null || depth == SVNDepth.UNKNOWN ? org.apache.subversion.javahl.types.Depth.infinity : JavaHL.depth(depth), null, false,
                    summary -> {
                        String changed = JavaHL.join(path, summary.getPath());
                        boolean dir = summary.getNodeKind() == org.apache.subversion.javahl.types.NodeKind.dir;
                        switch (summary.getDiffKind()) {
                            case added:
                                events.put(changed, new Event(dir ? Change.ADDED_DIR : Change.ADDED_FILE, !dir, true));
                                break;
                            case deleted:
                                events.put(changed, new Event(Change.DELETED, false, false));
                                break;
                            case modified:
                                events.put(changed, new Event(dir ? Change.MODIFIED_DIR : Change.MODIFIED_FILE, !dir, summary.propsChanged()));
                                break;
                            default:
                                if (summary.propsChanged()) {
                                    events.put(changed, new Event(dir ? Change.MODIFIED_DIR : Change.MODIFIED_FILE, false, true));
                                }
                        }
                    });
        } catch (ClientException e) {
            throw JavaHL.convert(e);
        } finally {
            svn.dispose();
        }
    }

    /** A node that the report does not have: it and all below it are added. */
    private void addTree(String path, String targetPath, boolean directory, long targetRevision) throws SVNException {
        events.put(path, new Event(directory ? Change.ADDED_DIR : Change.ADDED_FILE, !directory, true));
        if (directory) {
            addChildren(path, targetPath, targetRevision);
        }
    }

    private void addChildren(String path, String targetPath, long targetRevision) throws SVNException {
        Map<String, org.apache.subversion.javahl.types.DirEntry> entries = new TreeMap<>();
        try {
            session.getDirectory(targetRevision, targetPath, org.apache.subversion.javahl.types.DirEntry.Fields.nodeKind, entries, null);
        } catch (ClientException e) {
            throw JavaHL.convert(e);
        }
        for (Map.Entry<String, org.apache.subversion.javahl.types.DirEntry> entry : entries.entrySet()) {
            addTree(JavaHL.join(path, entry.getKey()), JavaHL.join(targetPath, entry.getKey()),
                    entry.getValue().getNodeKind() == org.apache.subversion.javahl.types.NodeKind.dir, targetRevision);
        }
    }

    private static String url(String root, String path) {
        return path.isEmpty() ? root : root + "/" + JavaHL.encode(path);
    }

    /** JavaHL reports paths from the repository root; the editor gets them below the status anchor. */
    private String local(String path) {
        String relative = JavaHL.relative(path);
        String anchorPath = anchor;
        if (anchorPath.isEmpty()) {
            return relative;
        }
        return relative.equals(anchorPath) ? "" : relative.startsWith(anchorPath + "/") ? relative.substring(anchorPath.length() + 1) : relative;
    }

    private RemoteStatus receiver() {
        return new RemoteStatus() {
            public void addedDirectory(String path) {
                events.put(local(path), new Event(Change.ADDED_DIR, false, true));
            }

            public void addedFile(String path) {
                events.put(local(path), new Event(Change.ADDED_FILE, true, true));
            }

            public void addedSymlink(String path) {
                addedFile(path);
            }

            public void modifiedDirectory(String path, boolean childrenModified, boolean propsModified, Entry nodeInfo) {
                events.put(local(path), new Event(Change.MODIFIED_DIR, false, propsModified));
            }

            public void modifiedFile(String path, boolean textModified, boolean propsModified, Entry nodeInfo) {
                events.put(local(path), new Event(Change.MODIFIED_FILE, textModified, propsModified));
            }

            public void modifiedSymlink(String path, boolean targetModified, boolean propsModified, Entry nodeInfo) {
                modifiedFile(path, targetModified, propsModified, nodeInfo);
            }

            public void deleted(String path) {
                events.put(local(path), new Event(Change.DELETED, false, false));
            }
        };
    }

    /** Hands the caller's report on to JavaHL (when there is a status report) and keeps it, to know where each path came from. */
    private final class Forwarder implements ISVNReporter {
        private final org.apache.subversion.javahl.ISVNReporter reporter;
        private final String root;

        Forwarder(org.apache.subversion.javahl.ISVNReporter reporter, String root) {
            this.reporter = reporter;
            this.root = root;
        }

        public void setPath(String path, String lockToken, long rev, SVNDepth pathDepth, boolean startEmpty) {
            String relative = JavaHL.relative(path);
            try {
                if (reporter != null) {
                    reporter.setPath(relative, rev, JavaHL.depth(pathDepth), startEmpty, lockToken);
                }
            } catch (ClientException e) {
                throw JavaHL.sneaky(JavaHL.convert(e));
            }
            report.add(new Reported(relative, null, rev, false, startEmpty));
        }

        public void deletePath(String path) {
            try {
                if (reporter != null) {
                    reporter.deletePath(JavaHL.relative(path));
                }
            } catch (ClientException e) {
                throw JavaHL.sneaky(JavaHL.convert(e));
            }
            report.add(new Reported(JavaHL.relative(path), null, -1, true, false));
        }

        public void linkPath(SVNURL url, String path, String lockToken, long rev, SVNDepth pathDepth, boolean startEmpty) {
            String relative = JavaHL.relative(path);
            SVNURL rootUrl;
            try {
                rootUrl = SVNURL.parseURIEncoded(root);
            } catch (SVNException e) {
                throw JavaHL.sneaky(e);
            }
            String sourcePath = url.getPath().startsWith(rootUrl.getPath()) ? JavaHL.relative(url.getPath().substring(rootUrl.getPath().length())) : null;
            if (sourcePath == null || !url.getProtocol().equals(rootUrl.getProtocol())) {
                throw JavaHL.sneaky(JavaHL.error(SVNErrorCode.RA_ILLEGAL_URL, "'" + url + "' is not in the repository at '" + root + "'"));
            }
            try {
                if (reporter != null) {
                    // JavaHL's status report does not follow links: the path is missing to it and compared afterwards
                    reporter.deletePath(relative);
                }
            } catch (ClientException e) {
                throw JavaHL.sneaky(JavaHL.convert(e));
            }
            report.add(new Reported(relative, sourcePath, rev, false, startEmpty));
        }

        public void finishReport() {
            if (reporter == null) {
                return;
            }
            try {
                reporter.finishReport();
            } catch (ClientException e) {
                throw JavaHL.sneaky(JavaHL.convert(e));
            } finally {
                reporter.dispose();
            }
        }

        public void abortReport() {
            if (reporter == null) {
                return;
            }
            try {
                reporter.abortReport();
            } catch (ClientException e) {
                throw JavaHL.sneaky(JavaHL.convert(e));
            } finally {
                reporter.dispose();
            }
        }
    }

    /** The deepest report call that covers a path (of two on the same path, the later), or null. */
    private Reported covering(String path) {
        Reported best = null;
        for (Reported reported : report) {
            if (covers(reported.path, path) && (best == null || reported.path.length() >= best.path.length())) {
                best = reported;
            }
        }
        return best;
    }

    /** Where the reported state of a path lies: its path from the root and its revision (the last report call that covers it). */
    private Reported source(String path) {
        Reported best = covering(path);
        if (best == null || best.deleted) {
            return null;
        }
        String rest = path.substring(best.path.length());
        String base = best.sourcePath != null ? best.sourcePath : JavaHL.join(anchor, best.path);
        // a path reported as empty has no properties (nor entries) to compare with
        boolean empty = best.startEmpty && path.equals(best.path);
        return new Reported(path, JavaHL.join(base, rest), best.revision, false, empty);
    }

    private static boolean covers(String parent, String path) {
        return parent.isEmpty() || path.equals(parent) || path.startsWith(parent + "/");
    }

    private long baseRevision(String path) {
        Reported source = source(path);
        return source == null ? -1 : source.revision;
    }

    /**
     * Whether an added path stands in the reported state already: the status report gives a replaced
     * node (deleted and added again in the same change) as added only, so the old node is deleted first.
     */
    private boolean replaces(String path, String parent) throws SVNException {
        Event parentEvent = events.get(parent);
        if (parentEvent != null && parentEvent.change == Change.ADDED_DIR) {
            return false;
        }
        Reported best = covering(path);
        if (best == null || best.deleted || best.revision < 0 || best.startEmpty && !best.path.equals(path)) {
            return false;
        }
        Reported source = source(path);
        try {
            return session.checkPath(source.sourcePath, source.revision) != org.apache.subversion.javahl.types.NodeKind.none;
        } catch (ClientException e) {
            throw JavaHL.convert(e);
        }
    }

    private void drive(ISVNEditor editor, long targetRevision, String targetBase) throws SVNException {
        editor.targetRevision(targetRevision);
        editor.openRoot(baseRevision(""));
        Event rootEvent = events.get("");
        if (rootEvent != null && rootEvent.propsModified) {
            sendPropertyChanges(editor, "", true, targetBase, targetRevision, false);
        }
        Deque<String> open = new ArrayDeque<>();
        open.push("");
        for (Map.Entry<String, Event> entry : events.entrySet()) {
            String path = entry.getKey();
            if (path.isEmpty()) {
                continue;
            }
            String parent = path.contains("/") ? path.substring(0, path.lastIndexOf('/')) : "";
            while (!covers(open.peek(), parent)) {
                editor.closeDir();
                open.pop();
            }
            for (String dir : between(open.peek(), parent)) {
                editor.openDir(dir, baseRevision(dir));
                open.push(dir);
            }
            Event event = entry.getValue();
            switch (event.change) {
                case DELETED:
                    editor.deleteEntry(path, baseRevision(path));
                    break;
                case ADDED_DIR:
                    if (replaces(path, parent)) {
                        editor.deleteEntry(path, baseRevision(path));
                    }
                    editor.addDir(path, null, -1);
                    open.push(path);
                    sendPropertyChanges(editor, path, true, targetBase, targetRevision, true);
                    break;
                case MODIFIED_DIR:
                    editor.openDir(path, baseRevision(path));
                    open.push(path);
                    if (event.propsModified) {
                        sendPropertyChanges(editor, path, true, targetBase, targetRevision, false);
                    }
                    break;
                default:
                    boolean added = event.change == Change.ADDED_FILE;
                    if (added && replaces(path, parent)) {
                        editor.deleteEntry(path, baseRevision(path));
                    }
                    if (added) {
                        editor.addFile(path, null, -1);
                    } else {
                        editor.openFile(path, baseRevision(path));
                    }
                    String checksum = null;
                    if (event.textModified) {
                        checksum = sendText(editor, path, targetBase, targetRevision);
                    }
                    if (event.propsModified) {
                        sendPropertyChanges(editor, path, false, targetBase, targetRevision, added);
                    }
                    editor.closeFile(path, checksum);
            }
        }
        while (!open.isEmpty()) {
            editor.closeDir();
            open.pop();
        }
        editor.closeEdit();
    }

    /** The directories strictly below the open one down to (and with) the parent. */
    private static List<String> between(String open, String parent) {
        List<String> result = new ArrayList<>();
        if (parent.equals(open)) {
            return result;
        }
        String rest = open.isEmpty() ? parent : parent.substring(open.length() + 1);
        String current = open;
        for (String name : rest.split("/")) {
            current = current.isEmpty() ? name : current + "/" + name;
            result.add(current);
        }
        return result;
    }

    private String sendText(ISVNEditor editor, String path, String targetBase, long targetRevision) throws SVNException {
        if (!texts) {
            editor.applyTextDelta(path, null);
            editor.textDeltaEnd(path);
            return null;
        }
        ByteArrayOutputStream contents = new ByteArrayOutputStream();
        try {
            session.getFile(targetRevision, JavaHL.join(targetBase, path), contents, null);
        } catch (ClientException e) {
            throw JavaHL.convert(e);
        }
        editor.applyTextDelta(path, null);
        return new SVNDeltaGenerator().sendDelta(path, null, 0, new ByteArrayInputStream(contents.toByteArray()), editor, true);
    }

    /** Sends the properties that differ between the reported state and the target (all of them for an added node). */
    private void sendPropertyChanges(ISVNEditor editor, String path, boolean directory, String targetBase, long targetRevision,
                                     boolean added) throws SVNException {
        Map<String, byte[]> now = properties(directory, JavaHL.join(targetBase, path), targetRevision);
        Map<String, byte[]> before = new HashMap<>();
        Reported source = added ? null : source(path);
        if (source != null && source.revision >= 0 && !source.startEmpty) {
            before = properties(directory, source.sourcePath, source.revision);
        }
        for (Map.Entry<String, byte[]> property : new TreeMap<>(now).entrySet()) {
            byte[] old = before.get(property.getKey());
            if (old == null || !java.util.Arrays.equals(old, property.getValue())) {
                change(editor, directory, path, property.getKey(), JavaHL.value(property.getKey(), property.getValue()));
            }
        }
        for (String name : new TreeMap<>(before).keySet()) {
            if (!now.containsKey(name)) {
                change(editor, directory, path, name, null);
            }
        }
    }

    private static void change(ISVNEditor editor, boolean directory, String path, String name,
                               org.tmatesoft.svn.core.SVNPropertyValue value) throws SVNException {
        if (directory) {
            editor.changeDirProperty(name, value);
        } else {
            editor.changeFileProperty(path, name, value);
        }
    }

    private Map<String, byte[]> properties(boolean directory, String fullPath, long rev) throws SVNException {
        Map<String, byte[]> props = new HashMap<>();
        try {
            if (directory) {
                session.getDirectory(rev, fullPath, 0, null, props);
            } else {
                session.getFile(rev, fullPath, null, props);
            }
        } catch (ClientException e) {
            throw JavaHL.convert(e);
        }
        props.keySet().removeIf(name -> name.startsWith("svn:entry:") || name.startsWith("svn:wc:"));
        return props;
    }

    /** Orders paths by their segments, so that a directory's subtree follows it without a break. */
    private static int comparePaths(String a, String b) {
        String[] left = a.isEmpty() ? new String[0] : a.split("/");
        String[] right = b.isEmpty() ? new String[0] : b.split("/");
        for (int i = 0; i < Math.min(left.length, right.length); i++) {
            int c = left[i].compareTo(right[i]);
            if (c != 0) {
                return c;
            }
        }
        return Integer.compare(left.length, right.length);
    }
}
