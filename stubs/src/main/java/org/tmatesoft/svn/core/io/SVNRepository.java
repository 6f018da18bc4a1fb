// Stands in for the org.tmatesoft.svn library: a session to one repository location, handed on to Debian's JavaHL (ISVNRemote).
package org.tmatesoft.svn.core.io;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.subversion.javahl.ClientException;
import org.apache.subversion.javahl.ISVNRemote;
import org.apache.subversion.javahl.SubversionException;
import org.apache.subversion.javahl.callback.LogMessageCallback;
import org.apache.subversion.javahl.remote.RemoteFactory;
import org.apache.subversion.javahl.types.ChangePath;
import org.apache.subversion.javahl.types.DirEntry;
import org.apache.subversion.javahl.types.NodeKind;
import org.tmatesoft.svn.core.ISVNCanceller;
import org.tmatesoft.svn.core.ISVNDirEntryHandler;
import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.internal.io.javahl.CommitEditor;
import org.tmatesoft.svn.core.internal.io.javahl.JavaHL;
import org.tmatesoft.svn.core.internal.io.javahl.UpdateDriver;

/**
 * Concrete here, whereas SVNKit's SVNRepository is abstract, with one subclass per access
 * protocol.
 */
public class SVNRepository {

    /** The "no revision" value. */
    public static final long INVALID_REVISION = -1;


    private SVNURL location;
    private SVNURL repositoryRoot;
    private String repositoryUUID;
    private ISVNAuthenticationManager authenticationManager;
    private ISVNTunnelProvider tunnelProvider;
    private ISVNCanceller canceller;
    /** The JavaHL session, kept at the repository root: every path handed to it is root-relative. */
    private ISVNRemote session;

    protected SVNRepository(SVNURL location) {
        this.location = location;
    }

    public SVNURL getLocation() {
        return location;
    }

    /** Moves the session to another location; a location of another repository closes it. */
    public void setLocation(SVNURL url, boolean forceReconnect) throws SVNException {
        if (url == null) {
            return;
        }
        if (forceReconnect || repositoryRoot == null || !isAncestor(repositoryRoot, url)) {
            closeSession();
            repositoryRoot = null;
            repositoryUUID = null;
        }
        location = url;
    }

    public SVNURL getRepositoryRoot(boolean forceConnection) throws SVNException {
        if (forceConnection || repositoryRoot == null) {
            remote();
        }
        return repositoryRoot;
    }

    public String getRepositoryUUID(boolean forceConnection) throws SVNException {
        if (forceConnection || repositoryUUID == null) {
            remote();
        }
        return repositoryUUID;
    }

    public void setAuthenticationManager(ISVNAuthenticationManager authenticationManager) {
        if (authenticationManager != this.authenticationManager) {
            closeSession();
        }
        this.authenticationManager = authenticationManager;
    }

    public ISVNAuthenticationManager getAuthenticationManager() {
        return authenticationManager;
    }

    /** The provider of svn+NAME tunnels; its options' configuration directory is the one JavaHL reads (see JavaHL.factory). */
    public void setTunnelProvider(ISVNTunnelProvider tunnelProvider) {
        if (tunnelProvider != this.tunnelProvider) {
            closeSession();
        }
        this.tunnelProvider = tunnelProvider;
    }

    public ISVNTunnelProvider getTunnelProvider() {
        return tunnelProvider;
    }

    public void setCanceller(ISVNCanceller canceller) {
        this.canceller = canceller;
    }

    public void testConnection() throws SVNException {
        getLatestRevision();
    }

    public void closeSession() {
        if (session != null) {
            session.dispose();
            session = null;
        }
    }

    public long getLatestRevision() throws SVNException {
        try {
            return remote().getLatestRevision();
        } catch (ClientException e) {
            throw JavaHL.convert(e);
        }
    }

    public SVNNodeKind checkPath(String path, long revision) throws SVNException {
        try {
            return JavaHL.kind(remote().checkPath(pathBelowRoot(path), revision));
        } catch (ClientException e) {
            throw JavaHL.convert(e);
        }
    }

    /** The entry of the path (its last change, size, kind), or null when there is none at that revision. */
    public SVNDirEntry info(String path, long revision) throws SVNException {
        String full = pathBelowRoot(path);
        try {
            DirEntry entry = remote().stat(full, revision);
            if (entry == null || entry.getNodeKind() == NodeKind.none) {
                return null;
            }
            String name = full.substring(full.lastIndexOf('/') + 1);
            return entry(full, name, entry);
        } catch (ClientException e) {
            throw JavaHL.convert(e);
        }
    }

    /** Lists a directory to the handler, fills its properties; returns the revision listed. */
    public long getDir(String path, long revision, SVNProperties properties, ISVNDirEntryHandler handler) throws SVNException {
        String full = pathBelowRoot(path);
        Map<String, DirEntry> entries = new TreeMap<>();
        Map<String, byte[]> props = new HashMap<>();
        long fetched;
        try {
            fetched = remote().getDirectory(revision, full, DirEntry.Fields.all, entries, properties != null ? props : null);
        } catch (ClientException e) {
            throw JavaHL.convert(e);
        }
        JavaHL.properties(props, properties);
        if (handler != null) {
            for (Map.Entry<String, DirEntry> child : entries.entrySet()) {
                checkCancelled();
                handler.handleDirEntry(entry(JavaHL.join(full, child.getKey()), child.getKey(), child.getValue()));
            }
        }
        return fetched;
    }

    public Collection getDir(String path, long revision, SVNProperties properties, Collection dirEntries) throws SVNException {
        final Collection result = dirEntries != null ? dirEntries : new ArrayList<SVNDirEntry>();
        getDir(path, revision, properties, entry -> result.add(entry));
        return result;
    }

    /** Lists a directory into the collection and returns the directory's own entry (with its commit message when asked for). */
    public SVNDirEntry getDir(String path, long revision, boolean includeCommitMessages, Collection entries) throws SVNException {
        SVNDirEntry parent = info(path, revision);
        if (parent == null) {
            throw JavaHL.error(SVNErrorCode.FS_NOT_FOUND, "Path '" + getRepositoryPath(path) + "' not found");
        }
        Map<Long, String> messages = new HashMap<>();
        getDir(path, revision, null, entry -> {
            if (includeCommitMessages) {
                entry.setCommitMessage(message(messages, entry.getRevision()));
            }
            if (entries != null) {
                entries.add(entry);
            }
        });
        if (includeCommitMessages) {
            parent.setCommitMessage(message(messages, parent.getRevision()));
        }
        return parent;
    }

    private String message(Map<Long, String> messages, long revision) throws SVNException {
        if (!messages.containsKey(revision)) {
            SVNPropertyValue value = getRevisionPropertyValue(revision, "svn:log");
            messages.put(revision, value == null ? null : SVNPropertyValue.getPropertyAsString(value));
        }
        return messages.get(revision);
    }

    /** Writes the file's text to the stream and its properties into the set; returns the revision read. */
    public long getFile(String path, long revision, SVNProperties properties, OutputStream contents) throws SVNException {
        Map<String, byte[]> props = new HashMap<>();
        try {
            long fetched = remote().getFile(revision, pathBelowRoot(path), contents, properties != null ? props : null);
            JavaHL.properties(props, properties);
            return fetched;
        } catch (ClientException e) {
            throw JavaHL.convert(e);
        }
    }

    public long log(String[] targetPaths, long startRevision, long endRevision, boolean changedPath, boolean strictNode,
                    ISVNLogEntryHandler handler) throws SVNException {
        return log(targetPaths, startRevision, endRevision, changedPath, strictNode, 0, handler);
    }

    public long log(String[] targetPaths, long startRevision, long endRevision, boolean changedPath, boolean strictNode, long limit,
                    ISVNLogEntryHandler handler) throws SVNException {
        return log(targetPaths, startRevision, endRevision, changedPath, strictNode, limit, false, null, handler);
    }

    public Collection log(String[] targetPaths, Collection entries, long startRevision, long endRevision, boolean changedPath,
                          boolean strictNode) throws SVNException {
        final Collection result = entries != null ? entries : new ArrayList<SVNLogEntry>();
        log(targetPaths, startRevision, endRevision, changedPath, strictNode, 0, false, null, entry -> result.add(entry));
        return result;
    }

    /**
     * Hands the revisions between start and end (either way round; a negative one is the latest)
     * that changed the paths to the handler, at most limit of them (0: all). Returns how many.
     */
    public long log(String[] targetPaths, long startRevision, long endRevision, boolean changedPath, boolean strictNode, long limit,
                    boolean includeMergedRevisions, String[] revisionProperties, ISVNLogEntryHandler handler) throws SVNException {
        List<String> paths = new ArrayList<>();
        for (String path : targetPaths == null || targetPaths.length == 0 ? new String[]{""} : targetPaths) {
            paths.add(pathBelowRoot(path));
        }
        final long[] count = new long[1];
        final SVNException[] failure = new SVNException[1];
        LogMessageCallback callback = new LogMessageCallback() {
            public void singleMessage(Set<ChangePath> changedPaths, long revision, Map<String, byte[]> revprops, boolean hasChildren) {
                if (failure[0] != null || revision < 0) {
                    return;
                }
                Map<String, SVNLogEntryPath> changes = new TreeMap<>();
                if (changedPaths != null) {
                    for (ChangePath change : changedPaths) {
                        changes.put(change.getPath(), new SVNLogEntryPath(change.getPath(), action(change.getAction()),
                                change.getCopySrcPath(), change.getCopySrcRevision(), JavaHL.kind(change.getNodeKind())));
                    }
                }
                try {
                    checkCancelled();
                    if (handler != null) {
                        handler.handleLogEntry(new SVNLogEntry(changes, revision, JavaHL.properties(revprops, null), hasChildren));
                    }
                    count[0]++;
                } catch (SVNException e) {
                    failure[0] = e;
                    throw new IllegalStateException(e);
                }
            }
        };
        try {
            remote().getLog(paths, startRevision, endRevision, (int) Math.max(0, Math.min(limit, Integer.MAX_VALUE)), strictNode, changedPath,
                    includeMergedRevisions, revisionProperties == null ? null : Arrays.asList(revisionProperties), callback);
        } catch (ClientException e) {
            throw failure[0] != null ? failure[0] : JavaHL.convert(e);
        } catch (RuntimeException e) {
            if (failure[0] != null) {
                throw failure[0];
            }
            throw e;
        }
        if (failure[0] != null) {
            throw failure[0];
        }
        return count[0];
    }

    private static char action(ChangePath.Action action) {
        switch (action) {
            case add:
                return SVNLogEntryPath.TYPE_ADDED;
            case delete:
                return SVNLogEntryPath.TYPE_DELETED;
            case replace:
                return 'R';
            default:
                return SVNLogEntryPath.TYPE_MODIFIED;
        }
    }

    /**
     * The first revision after pegRevision, up to endRevision, that deleted the path (or a parent
     * of it); -1 when it was not deleted in that range.
     */
    public long getDeletedRevision(String path, long pegRevision, long endRevision) throws SVNException {
        final String full = getRepositoryPath(path);
        final long[] deleted = {-1};
        long end = endRevision < 0 ? getLatestRevision() : endRevision;
        if (pegRevision + 1 > end) {
            return -1;
        }
        log(new String[]{"/"}, pegRevision + 1, end, true, false, 0, entry -> {
            if (deleted[0] >= 0) {
                return;
            }
            for (SVNLogEntryPath change : entry.getChangedPaths().values()) {
                String changed = change.getPath();
                boolean covers = full.equals(changed) || full.startsWith(changed.endsWith("/") ? changed : changed + "/");
                if (covers && (change.getType() == SVNLogEntryPath.TYPE_DELETED || change.getType() == 'R')) {
                    deleted[0] = entry.getRevision();
                    return;
                }
            }
        });
        return deleted[0];
    }

    public SVNProperties getRevisionProperties(long revision, SVNProperties properties) throws SVNException {
        try {
            return JavaHL.properties(remote().getRevisionProperties(revision), properties);
        } catch (ClientException e) {
            throw JavaHL.convert(e);
        }
    }

    private SVNPropertyValue getRevisionPropertyValue(long revision, String propertyName) throws SVNException {
        try {
            return JavaHL.value(propertyName, remote().getRevisionProperty(revision, propertyName));
        } catch (ClientException e) {
            throw JavaHL.convert(e);
        }
    }

    /** Changes a revision property; the repository's pre-revprop-change hook decides whether that is allowed. */
    public void setRevisionPropertyValue(long revision, String propertyName, SVNPropertyValue propertyValue) throws SVNException {
        try {
            remote().changeRevisionProperty(revision, propertyName, null, JavaHL.bytes(propertyValue));
        } catch (ClientException e) {
            throw JavaHL.convert(e);
        }
    }

    public boolean hasCapability(SVNCapability capability) throws SVNException {
        try {
            return remote().hasCapability(capability.toJavaHL());
        } catch (ClientException e) {
            throw JavaHL.convert(e);
        }
    }

    /**
     * An editor that makes one commit below this location: it gathers the edit and hands it to
     * JavaHL's commit editor on closeEdit. locks maps paths to lock tokens; the mediator is not used.
     */
    public ISVNEditor getCommitEditor(String logMessage, Map locks, boolean keepLocks, SVNProperties revisionProperties, Object mediator)
            throws SVNException {
        SVNProperties revprops = new SVNProperties();
        if (revisionProperties != null) {
            revprops.putAll(revisionProperties);
        }
        if (logMessage != null) {
            revprops.put("svn:log", logMessage);
        }
        Map<String, String> tokens = new LinkedHashMap<>();
        if (locks != null) {
            for (Object entry : locks.entrySet()) {
                Map.Entry<?, ?> lock = (Map.Entry<?, ?>) entry;
                tokens.put(pathBelowRoot(String.valueOf(lock.getKey())), String.valueOf(lock.getValue()));
            }
        }
        File hookless = getHooklessRepository();
        checkCancelled();
        return new CommitEditor(openRemote(), pathBelowRoot(""), revprops, tokens, keepLocks, hookless, hookless == null ? null : userName());
    }

    /** The local repository that commits are loaded into with its hooks off (see FSRepository); null to commit normally. */
    protected File getHooklessRepository() throws SVNException {
        return null;
    }

    /** How many times a session may follow a redirect to open (see DAVRepository). */
    protected int getRedirectAttempts() {
        return 1;
    }

    /** The user name the authentication manager gives (the author of a local commit), or null. */
    private String userName() {
        if (authenticationManager == null) {
            return null;
        }
        try {
            org.tmatesoft.svn.core.auth.SVNAuthentication user = authenticationManager.getFirstAuthentication(
                    ISVNAuthenticationManager.USERNAME, location.toString(), location);
            return user == null ? null : user.getUserName();
        } catch (SVNException e) {
            return null;
        }
    }

    /** Drives the editor from the reported state to the revision (negative: the latest), with the files' texts. */
    public void update(long revision, String target, SVNDepth depth, boolean sendCopyFromArgs, ISVNReporterBaton reporter, ISVNEditor editor)
            throws SVNException {
        // sendCopyFromArgs is ignored here. SVNKit passes it on, so the server sends copy-from
        // arguments for added items.
        new UpdateDriver(remote(), this::client, pathBelowRoot(""), null, revision, target, depth, true).run(reporter, editor);
    }

    /** Drives the editor from the reported state below this location to the given URL at the revision (a switch). */
    public void update(SVNURL url, long revision, String target, SVNDepth depth, ISVNReporterBaton reporter, ISVNEditor editor)
            throws SVNException {
        ISVNRemote remote = remote();
        String switchPath = relativeToRoot(url);
        if (switchPath == null) {
            throw JavaHL.error(SVNErrorCode.RA_ILLEGAL_URL, "'" + url + "' is not in the same repository as '" + location + "'");
        }
        new UpdateDriver(remote, this::client, pathBelowRoot(""), switchPath, revision, target, depth, true).run(reporter, editor);
    }

    /** Drives the editor from the reported state to the revision, without the files' texts. */
    public void status(long revision, String target, SVNDepth depth, ISVNReporterBaton reporter, ISVNEditor editor) throws SVNException {
        new UpdateDriver(remote(), this::client, pathBelowRoot(""), null, revision, target, depth, false).run(reporter, editor);
    }

    private org.apache.subversion.javahl.ISVNClient client() {
        return JavaHL.client(authenticationManager, location, tunnelProvider);
    }

    /** The path from the repository root, with a leading '/': a path starting with '/' is one already, any other is below this location. */
    public String getRepositoryPath(String relativePath) throws SVNException {
        return "/" + pathBelowRoot(relativePath);
    }

    /** The path from the repository root as JavaHL takes it, without a leading '/'. */
    private String pathBelowRoot(String relativePath) throws SVNException {
        if (relativePath != null && relativePath.startsWith("/")) {
            return JavaHL.relative(relativePath);
        }
        remote();
        return JavaHL.join(relativeToRoot(location), relativePath);
    }

    /** The URL's path below the repository root, or null when it is not in this repository. */
    private String relativeToRoot(SVNURL url) {
        if (!isAncestor(repositoryRoot, url)) {
            return null;
        }
        return JavaHL.relative(url.getPath().substring(repositoryRoot.getPath().length()));
    }

    private static boolean isAncestor(SVNURL ancestor, SVNURL url) {
        if (ancestor == null || url == null || !ancestor.getProtocol().equals(url.getProtocol())
                || !String.valueOf(ancestor.getHost()).equals(String.valueOf(url.getHost())) || ancestor.getPort() != url.getPort()) {
            return false;
        }
        String root = ancestor.getPath();
        String path = url.getPath();
        return path.equals(root) || root.isEmpty() || root.equals("/") || path.startsWith(root.endsWith("/") ? root : root + "/");
    }

    protected void checkCancelled() throws SVNException {
        if (canceller != null) {
            canceller.checkCancelled();
        }
    }

    private SVNDirEntry entry(String fullPath, String name, DirEntry entry) throws SVNException {
        SVNURL url = repositoryRoot.appendPath(fullPath, false);
        return new SVNDirEntry(url, repositoryRoot, name, JavaHL.kind(entry.getNodeKind()), entry.getSize(), entry.getHasProps(),
                entry.getLastChangedRevisionNumber(), entry.getLastChanged(), entry.getLastAuthor());
    }

    /** The JavaHL session, opened at the location and then moved to the repository root. */
    private ISVNRemote remote() throws SVNException {
        checkCancelled();
        if (session != null) {
            return session;
        }
        session = openRemote();
        return session;
    }

    /**
     * A JavaHL session of its own, moved to the repository root: a commit editor keeps it until
     * closeEdit, so closing or moving this repository's session meanwhile does not end the commit.
     */
    private ISVNRemote openRemote() throws SVNException {
        JavaHL.load();
        try {
            RemoteFactory factory = JavaHL.factory(location, authenticationManager, tunnelProvider);
            ISVNRemote remote = factory.openRemoteSession(location.toString(), getRedirectAttempts());
            try {
                SVNURL root = SVNURL.parseURIEncoded(remote.getReposRootUrl());
                repositoryUUID = remote.getReposUUID();
                remote.reparent(root.toString());
                repositoryRoot = root;
            } catch (ClientException | SVNException | RuntimeException e) {
                remote.dispose();
                throw e;
            }
            return remote;
        } catch (ClientException e) {
            throw JavaHL.convert(e);
        } catch (SubversionException e) {
            throw JavaHL.error(SVNErrorCode.RA_ILLEGAL_URL, e.getMessage());
        }
    }
}
