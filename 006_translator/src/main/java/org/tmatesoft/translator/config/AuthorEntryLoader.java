package org.tmatesoft.translator.config;

import org.jetbrains.annotations.NotNull;

/**
 * Copies one [auth "name"] section into a credentials builder of the settings being loaded (twin
 * of 002 SectionCopier).
 */
public class AuthorEntryLoader {

    @NotNull
    private final SettingsBuilder builder;
    @NotNull
    private final AuthorEntry entry;
    @NotNull
    private final String name;

    public AuthorEntryLoader(@NotNull SettingsBuilder builder, @NotNull AuthorEntry entry, @NotNull String name) {
        this.builder = builder;
        this.entry = entry;
        this.name = name;
    }

    public void load() {
        // A new builder is appended on every call, so loading the same entry twice leaves two
        // credential builders under the same name.
        final CredentialBuilder target = builder.addCredentials(name);

        // Each value is copied as the entry returns it, with no defaulting, so an option the
        // section leaves unset reaches the builder unchanged.
        target.setLabel(entry.getUserName());
        target.setSecret(entry.getPassword());
        target.setKeyFile(entry.getSshKeyFile());
        target.setPassphrase(entry.getSshKeyPassphrase());
        target.setWorkDir(entry.getSslClientCertFile());
        target.setToken(entry.getSslClientCertPassphrase());
        target.setCacheDir(entry.getPasswordsFile());
        target.setRepoDir(entry.getSubversionConfigurationDirectory());
        target.setAuthorsSource(entry.getCredentialHelper());
        target.setEnabled(entry.isUseDefaultSubversionConfigurationDirectory());
    }
}
