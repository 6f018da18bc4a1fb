/*
 * Reads and writes credential values (user name, password, SSH key and SSL client certificate
 * files with their passphrases, a passwords file, a credential helper and a Subversion
 * configuration directory) through the configuration that BaseSettings supplies. Each key is a
 * Setting built in RELATIVE_GROUP and passed through qualify on every access, so the same code
 * serves whatever group and section the constructor received. Secrets are returned as char arrays,
 * and toCharArray turns a null string into a null array.
 */
package org.tmatesoft.translator.config;

import java.io.File;

import org.tmatesoft.svn.core.wc.SVNWCUtil;

public class CredentialSettings extends BaseSettings {
    /**
     * Built with Setting.create, so none of these keys is added to the Setting registry, and
     * Setting.find never returns them.
     */
    private static final Setting USER_NAME = Setting.create(RELATIVE_GROUP, "userName");
    private static final Setting PASSWORD = Setting.create(RELATIVE_GROUP, "password");
    private static final Setting SSH_KEY_FILE = Setting.create(RELATIVE_GROUP, "sshKeyFile");
    private static final Setting SSH_KEY_PASSPHRASE = Setting.create(RELATIVE_GROUP, "sshKeyPassphrase");
    private static final Setting SSL_CLIENT_CERT_FILE = Setting.create(RELATIVE_GROUP, "sslClientCertFile");
    private static final Setting SSL_CLIENT_CERT_PASSPHRASE = Setting.create(RELATIVE_GROUP, "sslClientCertPassphrase");
    private static final Setting PASSWORDS_FILE = Setting.create(RELATIVE_GROUP, "passwords");
    public static final Setting CREDENTIAL_HELPER = Setting.create(RELATIVE_GROUP, "credentialHelper");
    private static final Setting SUBVERSION_CONFIG_DIRECTORY = Setting.create(RELATIVE_GROUP, "subversionConfigurationDirectory");
    private static final Setting USE_DEFAULT_SUBVERSION_CONFIG_DIRECTORY = Setting.create(RELATIVE_GROUP, "useDefaultSubversionConfigurationDirectory");
    /**
     * A subversionConfigurationDirectory value equal to this exact, case-sensitive string selects
     * SVNKit's default configuration directory instead of a configured path.
     */
    public static final String DEFAULT_PLACEHOLDER = "@default@";

    public CredentialSettings(TranslatorConfig ctx, SettingGroup group, SettingGroup legacyGroup, String section) {
        super(ctx, group, legacyGroup, section);
    }

    public String getUserName() {
        return getConfig().getString(qualify(USER_NAME));
    }

    public char[] getPassword() {
        return toCharArray(getConfig().getString(qualify(PASSWORD)));
    }

    /**
     * Keeps null distinct from an empty secret: null gives null, while "" gives an empty array.
     */
    private char[] toCharArray(String value) {
        if (value != null) {
            return value.toCharArray();
        }
        return null;
    }

    public void setUserName(String userName) {
        getConfig().setString(qualify(USER_NAME), userName);
    }

    public void setPassword(char[] password) {
        // password must be non-null, because new String(char[]) dereferences the array.
        getConfig().setString(qualify(PASSWORD), new String(password));
    }

    public void setPasswordsFile(File file) {
        getConfig().storeFile(qualify(PASSWORDS_FILE), file);
    }

    public void setSubversionConfigDirectory(File file) {
        getConfig().storeFile(qualify(SUBVERSION_CONFIG_DIRECTORY), file);
    }

    public File getSshKeyFile() {
        return getConfig().getPath(qualify(SSH_KEY_FILE));
    }

    public char[] getSshKeyPassphrase() {
        return toCharArray(getConfig().getString(qualify(SSH_KEY_PASSPHRASE)));
    }

    public File getSslClientCertFile() {
        return getConfig().getPath(qualify(SSL_CLIENT_CERT_FILE));
    }

    public char[] getSslClientCertPassphrase() {
        return toCharArray(getConfig().getString(qualify(SSL_CLIENT_CERT_PASSPHRASE)));
    }

    public File getPasswordsFile() {
        return getConfig().getPath(qualify(PASSWORDS_FILE));
    }

    public File getSubversionConfigDirectory() {
        // Reads the raw string first so the placeholder is caught before path resolution. For
        // example, "@default@" returns SVNWCUtil.getDefaultConfigurationDirectory(), while any
        // other value, such as "conf/svn", goes to getPath.
        String setting = getConfig().getString(qualify(SUBVERSION_CONFIG_DIRECTORY), (String) null);
        if (DEFAULT_PLACEHOLDER.equals(setting)) {
            return SVNWCUtil.getDefaultConfigurationDirectory();
        }
        return getConfig().getPath(qualify(SUBVERSION_CONFIG_DIRECTORY));
    }
    
    public boolean isUseDefaultSubversionConfigDirectory(){
        // Returns false when the key has no value, through the default passed to getBoolean.
        return getConfig().getBoolean(qualify(USE_DEFAULT_SUBVERSION_CONFIG_DIRECTORY), false);
    }

    public void setUseDefaultSubversionConfigDirectory(boolean value){
        getConfig().setBoolean(qualify(USE_DEFAULT_SUBVERSION_CONFIG_DIRECTORY), value);
    }

    public CredentialHelper getCredentialHelper() {
        return getConfig().getLocation(qualify(CREDENTIAL_HELPER));
    }

}
