/*
 * Supplies a list of SVNKit authentications made of fixed entries plus user/password pairs parsed
 * from a passwords file, and re-parses the file when its modification time changes. The current
 * PasswordSnapshot holds the list and the time the file was read. getAuthentications asks that
 * snapshot whether it is stale and, if it is, swaps in a freshly loaded one. A load that fails
 * keeps the previous snapshot.
 */
package org.tmatesoft.translator.config;

import com.miratra.svngitkit.core.fetch.RepositoryLocation;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.tmatesoft.svn.core.auth.SVNPasswordAuthentication;
import org.tmatesoft.svn.core.auth.SVNSSHAuthentication;
import org.tmatesoft.translator.log.Log;
import org.tmatesoft.translator.auth.SvnAuthProvider;
import org.tmatesoft.translator.util.TranslatorException;

public class PasswordFileCache {
    private final List passwordFiles;
    final File passwordsFile;
    private final List extraAuths;
    private final RepositoryLocation context;
    private PasswordSnapshot cache;

    public PasswordFileCache(List passwordFiles, File passwordsFile, List extraAuths, RepositoryLocation context) {
        this.passwordFiles = passwordFiles;
        this.passwordsFile = passwordsFile;
        this.extraAuths = extraAuths;
        this.context = context;
        List all = new ArrayList(passwordFiles.size() + extraAuths.size());
        all.addAll(passwordFiles);
        all.addAll(extraAuths);
        // The combined list with load time 0 is the fallback when no passwords file is set or the
        // first load fails. loadSnapshot runs immediately, so a readable file is parsed during
        // construction.
        this.cache = loadSnapshot(new PasswordSnapshot(this, all, 0), passwordFiles, extraAuths);
    }

    public List getAuthentications() {
        PasswordSnapshot snapshot = refreshed();
        return snapshot.auths;
    }

    public boolean isStale() {
        return cache.isStale();
    }

    private PasswordSnapshot refreshed() {
        PasswordSnapshot current = cache;
        if (current.isStale()) {
            PasswordSnapshot next = loadSnapshot(current, passwordFiles, extraAuths);
            cache = next;
            return next;
        }
        return current;
    }

    private PasswordSnapshot loadSnapshot(PasswordSnapshot previous, List files, List extra) {
        if (passwordsFile == null) {
            return previous;
        }
        // The time is taken before parsing, so an edit made during the parse leaves a newer time
        // on disk and the next check reloads. A missing file reports 0 here, which isStale treats
        // as stale, so the load is retried on every call.
        long lastModified = passwordsFile.lastModified();
        try {
            List auths = new ArrayList();
            auths.addAll(files);
            addPasswordAuths(auths);
            // Entries are ordered as fixed password files first, then entries from the passwords
            // file, then the extra authentications.
            auths.addAll(extra);
            return new PasswordSnapshot(this, auths, lastModified);
        } catch (TranslatorException e) {
            // A FileNotFoundException cause is not logged, because the file can disappear between
            // the isFile check and the read.
            if (!(e.getCause() instanceof FileNotFoundException)) {
                Log.getInstance().log(e, "Failed to load passwords file at '%s'", passwordsFile);
            }
            return previous;
        }
    }

    private void addPasswordAuths(List auths) throws TranslatorException {
        if (passwordsFile == null || !passwordsFile.isFile()) {
            return;
        }
        Map map = SvnAuthProvider.parseConfigFile(passwordsFile);
        for (Iterator iterator = map.keySet().iterator(); iterator.hasNext();) {
            String username = (String) iterator.next();
            char[] password = (char[]) map.get(username);
            if (password != null) {
                auths.add(new SVNPasswordAuthentication(username, new String(password), false, context.getSvnUrl(), false));
                // Each user with a password yields two entries, a password one and an SSH one,
                // both for the context's SVN URL. The SSH entry is given -1 as its port.
                auths.add(new SVNSSHAuthentication(username, new String(password), -1, false, context.getSvnUrl(), false));
            }
        }
    }
}
