/*
 * Copies one credential section's values into a new credentials builder obtained from the
 * RepositoryConfigBuilder under the section's id.
 */
package org.tmatesoft.translator.config;

public class SectionCopier
{
    private RepositoryConfigBuilder store;

    private CredentialSettings source;

    private String name;

    public SectionCopier(final RepositoryConfigBuilder store, final CredentialSettings source, final String name)
    {
        this.store = store;
        this.source = source;
        this.name = name;
    }

    public void copy()
    {
        final CredentialBuilder target = this.store.addSetting(this.name);

        // Values pass through as the source returns them, nulls included, and no defaults or
        // checks are applied here. Each copy call asks the store for another builder.
        target.setLabel(this.source.getUserName());
        target.setSecret(this.source.getPassword());
        target.setKeyFile(this.source.getSshKeyFile());
        target.setPassphrase(this.source.getSshKeyPassphrase());
        target.setWorkDir(this.source.getSslClientCertFile());
        target.setToken(this.source.getSslClientCertPassphrase());
        target.setCacheDir(this.source.getPasswordsFile());
        target.setRepoDir(this.source.getSubversionConfigDirectory());
        target.setAuthorsSource(this.source.getCredentialHelper());
        target.setEnabled(this.source.isUseDefaultSubversionConfigDirectory());
    }

}
