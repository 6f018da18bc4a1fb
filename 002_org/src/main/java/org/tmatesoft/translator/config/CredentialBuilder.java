/*
 * Collects one named credential's values through setters. build, and getPath which calls it, copy
 * those values into a new CredentialEntry on each call, so entries built earlier keep the values
 * set before them.
 */
package org.tmatesoft.translator.config;

import java.io.File;

public class CredentialBuilder
{
    private String name;

    private String label;

    /**
     * Arrays are kept by reference, and entries built from this builder keep the same references,
     * so later changes to an array's contents show in all of them.
     */
    private char[] secret;

    private File keyFile;

    private char[] passphrase;

    private File workDir;

    private char[] token;

    private File cacheDir;

    private File repoDir;

    /**
     * False until setEnabled(true) is called.
     */
    private boolean enabled;

    private CredentialHelper authorsSource;

    /**
     * Only the name is set here; the other fields stay null, or false for enabled, until their
     * setters run.
     */
    public CredentialBuilder(final String name)
    {
        this.name = name;
    }

    public CredentialHelper getAuthorsSource()
    {
        return this.authorsSource;
    }

    public void setAuthorsSource(final CredentialHelper authorsSource)
    {
        this.authorsSource = authorsSource;
    }

    public void setEnabled(final boolean enabled)
    {
        this.enabled = enabled;
    }

    public boolean isEnabled()
    {
        return this.enabled;
    }

    public void setRepoDir(final File repoDir)
    {
        this.repoDir = repoDir;
    }

    public File getRepoDir()
    {
        return this.repoDir;
    }

    public void setCacheDir(final File cacheDir)
    {
        this.cacheDir = cacheDir;
    }

    public File getCacheDir()
    {
        return this.cacheDir;
    }

    public CredentialEntry build()
    {
        return new CredentialEntry(this);
    }

    public String getName()
    {
        return this.name;
    }

    public String getLabel()
    {
        return this.label;
    }

    public void setLabel(final String label)
    {
        this.label = label;
    }

    public char[] getSecret()
    {
        return this.secret;
    }

    public void setSecret(final char[] secret)
    {
        this.secret = secret;
    }

    public File getKeyFile()
    {
        return this.keyFile;
    }

    public void setKeyFile(final File keyFile)
    {
        this.keyFile = keyFile;
    }

    public char[] getPassphrase()
    {
        return this.passphrase;
    }

    public void setPassphrase(final char[] passphrase)
    {
        this.passphrase = passphrase;
    }

    public File getWorkDir()
    {
        return this.workDir;
    }

    public void setWorkDir(final File workDir)
    {
        this.workDir = workDir;
    }

    public char[] getToken()
    {
        return this.token;
    }

    public void setToken(final char[] token)
    {
        this.token = token;
    }

    /**
     * The name under which the 006 settings (SvnGitSettings) build the entry.
     */
    public CredentialEntry getPath()
    {
        // Returns a new entry on every call, like build.
        return build();
    }
}
