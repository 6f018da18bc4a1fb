// Stands in for the org.tmatesoft.svn library: a session pool with one authentication manager and tunnel provider;
// a reusable session is kept per thread and repository root.
package org.tmatesoft.svn.core.wc;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepository;
import org.tmatesoft.svn.core.io.ISVNTunnelProvider;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.util.ISVNDebugLog;
import org.tmatesoft.svn.util.SVNLogType;

public class DefaultSVNRepositoryPool implements ISVNRepositoryPool {

    private ISVNAuthenticationManager authManager;
    private final ISVNTunnelProvider tunnelProvider;
    private ISVNDebugLog debugLog;
    private File spoolLocation;
    /** The reusable sessions of each thread, by protocol and host. */
    private final Map<Thread, Map<String, SVNRepository>> reusable = new HashMap<>();
    private final List<SVNRepository> all = new ArrayList<>();

    public DefaultSVNRepositoryPool(ISVNAuthenticationManager authManager, ISVNTunnelProvider tunnelProvider) {
        this.authManager = authManager;
        this.tunnelProvider = tunnelProvider;
    }

    public synchronized SVNRepository createRepository(SVNURL url, boolean mayReuse) throws SVNException {
        String key = url.getProtocol() + "://" + url.getHost() + ":" + url.getPort();
        Map<String, SVNRepository> sessions = reusable.computeIfAbsent(Thread.currentThread(), t -> new HashMap<>());
        SVNRepository repository = mayReuse ? sessions.get(key) : null;
        if (repository != null) {
            repository.setLocation(url, false);
        } else {
            repository = SVNRepositoryFactory.create(url);
            if (debugLog != null) {
                debugLog.log(SVNLogType.NETWORK, "new session to " + url, Level.FINE);
            }
            all.add(repository);
            if (mayReuse) {
                sessions.put(key, repository);
            }
        }
        repository.setAuthenticationManager(authManager);
        repository.setTunnelProvider(tunnelProvider);
        if (repository instanceof DAVRepository) {
            ((DAVRepository) repository).setSpoolLocation(spoolLocation);
        }
        return repository;
    }

    public synchronized void setAuthenticationManager(ISVNAuthenticationManager authManager) {
        this.authManager = authManager;
        for (SVNRepository repository : all) {
            repository.setAuthenticationManager(authManager);
        }
    }

    public void setDebugLog(ISVNDebugLog debugLog) {
        this.debugLog = debugLog;
    }

    public synchronized void setSpoolLocation(File spoolLocation) {
        this.spoolLocation = spoolLocation;
        for (SVNRepository repository : all) {
            if (repository instanceof DAVRepository) {
                ((DAVRepository) repository).setSpoolLocation(spoolLocation);
            }
        }
    }

    /** Closes every session the pool handed out. */
    public synchronized void dispose() {
        // Sessions are closed only here; SVNKit's pool also closes reusable sessions that stay
        // idle past its timeout.
        for (SVNRepository repository : all) {
            repository.closeSession();
        }
        all.clear();
        reusable.clear();
    }
}
