/*
 * Holds one credential's values read from a CredentialBuilder and offers them under two sets of
 * names: the builder's own getter names and the names its readers use. The constructor reads each
 * value through a private read method. Arrays and files are the builder's own references, so only
 * reassigning a builder field leaves this entry unchanged. Each alias getter forwards to a plain
 * getter, so the two names of a value always agree.
 */
package org.tmatesoft.translator.config;

import java.io.File;

/**
 * Snapshot of a CredentialBuilder taken at construction; later setter calls on the builder do not
 * show here.
 */
public class CredentialEntry
{
    /**
     * Not final like the others, but no code in this class assigns it after the constructor.
     */
    private String name;

    private final String label;

    private final char[] secret;

    private final File keyFile;

    private final char[] passphrase;

    private final File workDir;

    private final char[] token;

    private final File cacheDir;

    private final File repoDir;

    private final boolean enabled;

    private final CredentialHelper authorsSource;

    /**
     * Reads every builder value once, in field order; a null builder throws NullPointerException
     * at the first read.
     */
    public CredentialEntry(final CredentialBuilder builder)
    {
        this.name = this.readName(builder);
        this.label = this.readLabel(builder);
        // The array itself is kept, not a copy of its contents, so later writes into it through
        // the builder or a caller show here.
        this.secret = this.readSecret(builder);
        this.keyFile = this.readKeyFile(builder);
        this.passphrase = this.readPassphrase(builder);
        this.workDir = this.readWorkDir(builder);
        this.token = this.readToken(builder);
        this.cacheDir = this.readCacheDir(builder);
        this.repoDir = this.readRepoDir(builder);
        this.enabled = this.readEnabled(builder);
        this.authorsSource = this.readAuthorsSource(builder);
    }

    public String getName()
    {
        return this.name;
    }

    public String getLabel()
    {
        return this.label;
    }

    public char[] getSecret()
    {
        // Returns the stored array, the same one the builder holds. Clearing it therefore clears
        // it for the builder and for every entry built from that builder.
        return this.secret;
    }

    private String readName(final CredentialBuilder builder)
    {
        return builder.getName();

    }

    private String readLabel(final CredentialBuilder builder)
    {
        return builder.getLabel();

    }

    private char[] readSecret(final CredentialBuilder builder)
    {
        return builder.getSecret();
    }

    private File readKeyFile(final CredentialBuilder builder)
    {
        return builder.getKeyFile();
    }

    private char[] readPassphrase(final CredentialBuilder builder)
    {
        return builder.getPassphrase();
    }

    private File readWorkDir(final CredentialBuilder builder)
    {
        return builder.getWorkDir();
    }

    private char[] readToken(final CredentialBuilder builder)
    {
        return builder.getToken();
    }

    private File readCacheDir(final CredentialBuilder builder)
    {
        return builder.getCacheDir();
    }

    private File readRepoDir(final CredentialBuilder builder)
    {
        return builder.getRepoDir();
    }

    private boolean readEnabled(final CredentialBuilder builder)
    {
        return builder.isEnabled();
    }

    private CredentialHelper readAuthorsSource(final CredentialBuilder builder)
    {
        return builder.getAuthorsSource();
    }

    public File getKeyFile()
    {
        return this.keyFile;
    }

    /**
     * Like getSecret, returns the shared array rather than a copy.
     */
    public char[] getPassphrase()
    {
        return this.passphrase;
    }

    public File getWorkDir()
    {
        return this.workDir;
    }

    public char[] getToken()
    {
        return this.token;
    }

    public File getCacheDir()
    {
        return this.cacheDir;
    }

    public File getRepoDir()
    {
        return this.repoDir;
    }

    public boolean isEnabled()
    {
        return this.enabled;
    }

    public CredentialHelper getAuthorsSource()
    {
        return this.authorsSource;
    }

    // The names under which SvnAuthProvider and SpoolLocations read the entry (SectionCopier
    // fills label with the user name, secret with the password, keyFile with the SSH key, workDir
    // with the SSL client certificate, token with its passphrase, cacheDir with the passwords
    // file, repoDir with the Subversion config directory, enabled with the use-default flag).

    public String getId()
    {
        return getName();
    }

    public String getUsername()
    {
        return getLabel();
    }

    public char[] getPassword()
    {
        return getSecret();
    }

    public File getPrivateKey()
    {
        return getKeyFile();
    }

    public File getSslCertFile()
    {
        return getWorkDir();
    }

    public char[] getSslPassphrase()
    {
        return getToken();
    }

    public File getPasswordsFile()
    {
        return getCacheDir();
    }

    public File getConfigDir()
    {
        return getRepoDir();
    }

    public File getConfigDirectory()
    {
        return getRepoDir();
    }

    /**
     * isUseDefaultConfigDir and isDefaultConfigDirectory are two names for the enabled flag, just
     * as getConfigDir and getConfigDirectory are two names for repoDir, so a reader may use either
     * spelling.
     */
    public boolean isUseDefaultConfigDir()
    {
        return isEnabled();
    }

    public boolean isDefaultConfigDirectory()
    {
        return isEnabled();
    }

    /**
     * Null when the builder had no helper set when this entry was built.
     */
    public CredentialHelper getCredentialHelper()
    {
        return getAuthorsSource();
    }
}
