/*
 * Builds authentication managers from credentials listed in a file, which is read once at creation
 * into an in-memory list. For a requested id, the first line whose user name equals the id
 * supplies the password. An optional CredentialStore adds a client certificate and its password
 * for that same id. The result is a basic manager that offers password, SSH, user-name and SSL
 * credentials together.
 */
package org.tmatesoft.translator.auth;

import com.miratra.svngitkit.core.internal.FileUtil;
import com.miratra.svngitkit.core.fetch.RepositoryLocation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.tmatesoft.svn.core.auth.BasicAuthenticationManager;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.auth.SVNAuthentication;
import org.tmatesoft.svn.core.auth.SVNPasswordAuthentication;
import org.tmatesoft.svn.core.auth.SVNSSHAuthentication;
import org.tmatesoft.svn.core.auth.SVNSSLAuthentication;
import org.tmatesoft.svn.core.auth.SVNUserNameAuthentication;
import org.tmatesoft.translator.util.TranslatorException;

// Reads a file whose non-empty lines have the form "<user name> <password>".
public class FileBackedAuthenticationFactory implements AuthProvider {

    /**
     * AuthEntry items in file order, searched linearly, so with duplicate user names the first
     * line wins.
     */
    private final List entries;
    private final String userName;
    private final CredentialStore credentialStore;

    public static FileBackedAuthenticationFactory create(File file, String userName, CredentialStore credentialStore) {
        return new FileBackedAuthenticationFactory(readEntries(file), userName, credentialStore);
    }

    public FileBackedAuthenticationFactory(List entries, String userName, CredentialStore credentialStore) {
        this.entries = entries;
        this.userName = userName;
        this.credentialStore = credentialStore;
    }

    @Override
    public ISVNAuthenticationManager getAuthManager(String id) {
        if (id == null)
            return null;

        final String entry = findEntryValue(id);
        // Also null when the matching line had no password part.
        if (entry == null)
            return null;

        // The id doubles as the user name and as the key into the credential store.
        return createAuthenticationManager(id, entry, resolveCertificate(id), resolvePassword(id));
    }

    @Override
    public String resolveName(RepositoryLocation context) {
        return userName;
    }

    private String findEntryValue(String id) {
        for (Iterator i = entries.iterator(); i.hasNext();) {
            final AuthEntry entry = (AuthEntry) i.next();

            if (entry.key.equals(id))
                return entry.value;
        }

        return null;
    }

    /**
     * Without a credential store no certificate is offered, and the SSL credential then carries a
     * null file.
     */
    private File resolveCertificate(String uuid) {
        if (credentialStore == null)
            return null;

        return credentialStore.getCertificateFile(uuid);
    }

    private String resolvePassword(String uuid) {
        if (credentialStore == null)
            return null;

        return credentialStore.getPassword(uuid);
    }

    private static List readEntries(File f) {
        FileReader fr = null;
        BufferedReader br = null;
        try {
            fr = new FileReader(f);
            br = new BufferedReader(fr);

            final List entries = new ArrayList();
            for (; ; ) {
                final String line = br.readLine();
                if (line == null)
                    break;

                if (line.trim().length() == 0)
                    continue;

                // Splits at the first space only. "user1 pass word" gives key "user1" and value
                // "pass word", "user1  x" gives value " x" with its leading space kept, and
                // "user1" alone gives a null value. Trimming first means the key is never empty.
                final String[] parts = line.trim().split(" ", 2);
                final String key = parts.length < 1 ? null : parts[0];
                final String value = parts.length < 2 ? null : parts[1];
                entries.add(new AuthEntry(key, value));
            }

            return entries;
        } catch (FileNotFoundException e) {
            return new ArrayList();
        } catch (IOException e) {
            // Other read errors are rethrown as TranslatorException, an unchecked type, since
            // readEntries declares nothing.
            throw TranslatorException.wrap(e);
        } finally {
            FileUtil.closeQuietly(br);
            FileUtil.closeQuietly(fr);
        }
    }

    private BasicAuthenticationManager createAuthenticationManager(String userName, String password, File certificate, String certificatePassword) {
        // The same password serves both the password and the SSH credential. The parameter
        // userName here is the requested id, not the field.
        return new BasicAuthenticationManager(new SVNAuthentication[]{
                new SVNPasswordAuthentication(userName, password, false, null, false),
                new SVNSSHAuthentication(userName, password, -1, false, null, false),
                new SVNUserNameAuthentication(userName, false, null, false),
                new SVNSSLAuthentication(certificate, certificatePassword, false, null, false)
        });
    }
}
