/*
 * Looks up a certificate file and its password in a loaded configuration store, under a
 * "certificate" section. Each lookup first tries a subsection named after the realm and falls back
 * to the section-wide key if that yields nothing, so per-realm settings override shared ones.
 */
package org.tmatesoft.translator.auth;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.config.ConfigEntry;
import org.tmatesoft.translator.config.ConfigFile;
import org.tmatesoft.translator.config.OptionValue;

public class CertificateCredentials implements PathResolver {
    private static final OptionValue CERTIFICATE_NAMESPACE = OptionValue.create("certificate");
    private static final ConfigEntry fileKey = ConfigEntry.create(CERTIFICATE_NAMESPACE, null , "file");
    private static final ConfigEntry passwordKey = ConfigEntry.create(CERTIFICATE_NAMESPACE, null, "password");
    @NotNull
    private final ConfigFile store;

    @NotNull
    public static CertificateCredentials fromFile(@NotNull File ownerLocation) {
        return fromFiles(ownerLocation, ownerLocation.getParentFile());
    }

    @NotNull
    public static CertificateCredentials fromFiles(@NotNull File ownerLocation, @NotNull File defaultLocation) {
        // Loads eagerly so that later lookups read values that are already parsed.
        ConfigFile store = ConfigFile.create(ownerLocation, defaultLocation);
        store.load();
        return new CertificateCredentials(store);
    }

    public CertificateCredentials(@NotNull ConfigFile store) {
        this.store = store;
    }

    @Nullable
    public File resolveFile(@Nullable String realm) {
        // A null realm goes straight to the shared key; e.g. realm "build" with no file in its
        // subsection returns the top-level file, or null if neither is set.
        if (realm != null) {
            File file = store.getFile(fileKey.forSubsection(realm));
            if (file != null) {
                return file;
            }
        }
        return store.getFile(fileKey);
    }

    @Nullable
    public String mapPath(@Nullable String realm) {
        if (realm != null) {
            // Same realm-then-shared lookup as resolveFile, but for the password key.
            String password = store.getString(passwordKey.forSubsection(realm));
            if (password != null) {
                return password;
            }
        }
        return store.getString(passwordKey);
    }
}
