/*
 * Implements the aD callbacks for an SVN edit; only a and d do work, and the other callbacks are
 * empty. When the owning RepositoryUpdater has lock properties enabled, d rewrites the lock
 * directory property at the edited path through the editor. The single-argument a looks up the
 * target at HEAD and passes it to RepositoryUpdater.updateLockProperties. Both share one
 * SVNRepository that is created lazily from the owner's factory and then reused.
 */
package org.tmatesoft.translator.lockprops;

import lombok.SneakyThrows;
import com.miratra.svngitkit.core.c.N;
import com.miratra.svngitkit.core.c.aD;
import com.miratra.svngitkit.core.internal.d.M;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.tmatesoft.svn.core.ISVNDirEntryHandler;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.SVNCapability;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.translator.util.Version;

class LockPropertyWriter implements aD {
    private final String lockPropertyName;
    private final N lockOwner;
    private final com.miratra.svngitkit.core.c.a target;
    private final long revision;

    private SVNRepository repository;

    final RepositoryUpdater owner;

    LockPropertyWriter(RepositoryUpdater owner, N lockOwner, com.miratra.svngitkit.core.c.a target, long revision) {
        this.owner = owner;
        // The product name from Version followed by ":lock"; per-owner entries add ':' and the
        // owner.
        this.lockPropertyName = Version.getInstance().getName() + ':' + "lock";
        this.lockOwner = lockOwner;
        this.target = target;
        this.revision = revision;
    }

    /**
     * Created on first use and kept; a closes the session after its lookup but leaves this
     * instance in place.
     */
    private SVNRepository getRepository() {
        if (repository == null) {
            repository = owner.repositoryFactory.createRepository();
        }
        return repository;
    }

    /**
     * On file repositories, or on servers without inherited-property support, the plain lock
     * property is deleted and nothing else happens. Otherwise, with force, every property read at
     * this revision that is named exactly lockPropertyName or starts with it plus ':' is deleted.
     * Then lockPropertyName:owner is set to the current time. Because the set follows the deletes,
     * the current owner's entry survives while other owners' entries are removed.
     */
    private void updateDirProperties(M editor, String entryPath, SVNRepository repository, boolean force) throws SVNException {
        if (isFileRepository(repository) || !hasInheritedProps(repository)) {
            editor.changeDirProperty(lockPropertyName, /* delete */null);
        } else {
            if (force) {
                SVNProperties props = new SVNProperties();
                repository.getDir(entryPath, revision, props, (ISVNDirEntryHandler) null);
                for (Map.Entry<String, SVNPropertyValue> entry : props.asMap().entrySet()) {
                    String propName = entry.getKey();
                    if (propName.startsWith(lockPropertyName + ':') || propName.equals(lockPropertyName)) {
                        editor.changeDirProperty(propName, /* delete */null);
                    }
                }
            }
            // Local time with millisecond precision and no zone offset, in the form year-month-day
            // 'T' hour:minute:second.millis.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
            String timeStamp = dateFormat.format(new Date());
            editor.changeDirProperty(lockPropertyName + ':' + lockOwner, SVNPropertyValue.create(timeStamp));
        }
    }

    private boolean isFileRepository(SVNRepository repository) {
        String protocol = repository.getLocation().getProtocol();
        return "file".equals(protocol);
    }

    /**
     * Lombok's SneakyThrows lets the SVNException from hasCapability propagate without a throws
     * clause.
     */
    @SneakyThrows
    private boolean hasInheritedProps(SVNRepository repository) {
        return repository.hasCapability(SVNCapability.INHERITED_PROPS);
    }

    @Override
    public boolean a(M editor) throws SVNException {
        SVNRepository repository = getRepository();
        try {
            // Reads the target's entry at the HEAD revision number, not at this writer's revision.
            SVNDirEntry info = repository.info(target.a(), SVNRevision.HEAD.getNumber());
            RepositoryUpdater.updateLockProperties(owner, info, target, revision);
            return true;
        } finally {
            repository.closeSession();
        }
    }

    @Override
    public void a(M editor, String path) {

    }

    @Override
    public void b(M editor, String path) {

    }

    @Override
    public void c(M editor, String path) {

    }

    @Override
    public void d(M editor, String path) throws SVNException {
        // d always passes force, so existing lock entries are cleared before the new timestamp is
        // written.
        if (owner.lockPropertiesEnabled) {
            SVNRepository repository = getRepository();
            updateDirProperties(editor, path, repository, true);
        }
    }

    @Override
    public void e(M editor, String path) {

    }

    @Override
    public void f(M editor, String path) {

    }

    @Override
    public void g(M editor, String path) {

    }

    @Override
    public void h(M editor, String path) {

    }
}
