/*
 * Builds SVNKit authentication managers from a text file that pairs realm names with values. The
 * file is read once, at creation, into AuthEntry objects. getAuthManager then finds the entry for
 * a realm and combines its value with an optional certificate file and password from the
 * PathResolver into a fixed set of credentials. resolveName returns the default realm given at
 * construction.
 */
package org.tmatesoft.translator.auth;

import com.miratra.svngitkit.core.internal.IoUtil;
import com.miratra.svngitkit.core.repository.RepositoryInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.auth.BasicAuthenticationManager;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.auth.SVNAuthentication;
import org.tmatesoft.svn.core.auth.SVNPasswordAuthentication;
import org.tmatesoft.svn.core.auth.SVNSSHAuthentication;
import org.tmatesoft.svn.core.auth.SVNSSLAuthentication;
import org.tmatesoft.svn.core.auth.SVNUserNameAuthentication;
import org.tmatesoft.translator.util.TranslatorException;

public class FileAuthenticationFactory implements AuthProvider {

    @NotNull
    private final List<AuthEntry> entries;

    @Nullable
    private final String defaultRealm;
    @Nullable
    private final PathResolver certificateStore;

    public FileAuthenticationFactory(@NotNull List<AuthEntry> entries, @Nullable String defaultRealm, @Nullable PathResolver certificateStore) {
        this.entries = entries;
        this.defaultRealm = defaultRealm;
        this.certificateStore = certificateStore;
    }

    @NotNull
    public static FileAuthenticationFactory create(@NotNull File authFile,  @Nullable String defaultRealm, @Nullable PathResolver certificateStore) {
        return new FileAuthenticationFactory(readEntries(authFile), defaultRealm, certificateStore);
    }

    public ISVNAuthenticationManager getAuthManager(@Nullable String realm) {
        // Returns null rather than a manager when there is no realm, or no matching entry with a
        // value.
        if (realm == null) {
            return null;
        }
        String realmValue = findEntryValue(realm);
        if (realmValue == null) {
            return null;
        }
        return createAuthManager(
            realm,
            realmValue,
            findCertificateFile(realm),
            findCertificatePassword(realm)
        );
    }

    @Nullable
    public String resolveName(@NotNull RepositoryInfo repository) {
        return defaultRealm;
    }

    @Nullable
    private String findEntryValue(@NotNull String realm) {
        // Scans in file order, so when a realm appears more than once the first line wins; an
        // entry read without a value also yields null.
        for (AuthEntry entry : entries) {
            if (entry.realm.equals(realm)) {
                return entry.value;
            }
        }
        return null;
    }

    @Nullable
    private File findCertificateFile(@NotNull String realm) {
        // Without a certificate store, the SSL credential gets a null file and a null password.
        if (certificateStore == null) {
            return null;
        }
        return certificateStore.resolveFile(realm);
    }

    @Nullable
    private String findCertificatePassword(@NotNull String realm) {
        if (certificateStore == null) {
            return null;
        }
        return certificateStore.mapPath(realm);
    }

    // Each non-empty line is split at the first space into a key and a value.
    @SneakyThrows
    @NotNull
    private static List<AuthEntry> readEntries(@NotNull File authFile) {
        final List<AuthEntry> result;
        FileReader r = null;
        BufferedReader reader = null;
        try {
            // A missing file is not an error and gives an empty list, so no realm then gets a
            // manager.
            r = new FileReader(authFile);
            reader = new BufferedReader(r);
            result = new ArrayList<>();
            String l;
            while ((l = reader.readLine()) != null) {
                // Trimming first keeps leading spaces from producing an empty realm; e.g. "  ci
                // secret word" becomes realm "ci" with value "secret word", and "ci" alone gets a
                // null value.
                String line = l.trim();
                if (line.length() == 0) {
                    continue;
                }
                String[] parts = line.split(" ", 2);
                String realm = parts.length < 1 ? null : parts[0];
                String value = parts.length < 2 ? null : parts[1];
                result.add(new AuthEntry(realm, value));
            }
        } catch (FileNotFoundException e) {
            return new ArrayList<>();
        } catch (IOException e) {
            // Other read errors are rethrown wrapped in a TranslatorException.
            throw TranslatorException.wrapCause(e);
        } finally {
            // Both readers are closed in finally, whichever way the method exits.
            IoUtil.closeQuietly(reader);
            IoUtil.closeQuietly(r);
        }
        return result;
    }

    @NotNull
    private BasicAuthenticationManager createAuthManager(@NotNull String realm, @NotNull String value, @Nullable File certificateFile, @Nullable String password) {
        // Offers the realm as user name and the entry value as password for password and SSH
        // logins, with SSH on port -1. It also adds a user-name-only credential and an SSL
        // credential built from the certificate file and password, and none of these may be
        // stored.
        return new BasicAuthenticationManager(
            new SVNAuthentication[]{
                new SVNPasswordAuthentication(realm, value, false, null, false),
                new SVNSSHAuthentication(realm, value, -1, false, null, false),
                new SVNUserNameAuthentication(realm, false, null, false),
                new SVNSSLAuthentication(certificateFile, password, false, null, false)
            }
        );
    }
}
