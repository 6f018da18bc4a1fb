package org.tmatesoft.translator.config;

import java.io.File;

import org.tmatesoft.svn.core.wc.SVNWCUtil;

/**
 * Settings that provide credentials.
 */
public class AuthorEntry extends ConfigSection2 {


  /**
   * These keys are created unregistered, so OptionName.all() and lookup never return them. Every
   * read and write passes them through applyTo first.
   */
  private static final OptionName userName = OptionName.createUnregistered(DUMMY_SECTION, "userName");
  /**
   * The field name passwordsFile below differs from its key "passwords"; both getPasswordsFile and
   * getPasswdFile read that key.
   */
  private static final OptionName password = OptionName.createUnregistered(DUMMY_SECTION, "password");
  private static final OptionName sshKeyFile = OptionName.createUnregistered(DUMMY_SECTION, "sshKeyFile");
  private static final OptionName sshKeyPassphrase = OptionName.createUnregistered(DUMMY_SECTION,"sshKeyPassphrase");
  private static final OptionName sshKeyFilePassphrase = OptionName.createUnregistered(DUMMY_SECTION,"sshKeyFilePassphrase");
  private static final OptionName sslClientCertFile = OptionName.createUnregistered(DUMMY_SECTION, "sslClientCertFile");
  private static final OptionName sslClientCertPassphrase = OptionName.createUnregistered(DUMMY_SECTION,"sslClientCertPassphrase");
  private static final OptionName passwordsFile = OptionName.createUnregistered(DUMMY_SECTION, "passwords");

  /**
   * These keys are public for use elsewhere, but like the private ones they have to go through
   * applyTo before each read and write.
   */
  public static final OptionName credentialHelper = OptionName.createUnregistered(DUMMY_SECTION, "credentialHelper");

  public static final OptionName subversionConfigurationDirectory = OptionName.createUnregistered(DUMMY_SECTION, "subversionConfigurationDirectory");

  public static final OptionName useDefaultSubversionConfigurationDirectory = OptionName.createUnregistered(DUMMY_SECTION, "useDefaultSubversionConfigurationDirectory");

  // Value of the configuration directory option that selects the default Subversion location.
  public static final String defaultMarker = "@default@";

  public AuthorEntry(ProjectContext store, OptionValue defaultSection, OptionValue section, String subName) {
    super(store, defaultSection, section, subName);
  }

  /**
   * Returns value for the userName option.
   * @return user name.
   */
  public String getUserName() {
    return getSection().getString(applyTo(userName));
  }

  /**
   * Returns value for the password option.
   * @return password.
   */
  public char[] getPassword() {
    // Returns null when the option is unset and a new array on each call otherwise.
    return toChars(getSection().getString(applyTo(password)));
  }

  /**
   * An empty string gives an empty array, not null, so callers can tell an empty value from an
   * unset option.
   */
  private char[] toChars(String string) {
    if (string != null) {
      return string.toCharArray();
    } else {
      return null;
    }
  }

  /**
   * Sets user name in the configuration file.
   * @param userName user name
   */
  public void setUserName(String userName) {
    // Qualified with AuthorEntry because the parameter hides the static key of the same name.
    getSection().setString(applyTo(AuthorEntry.userName), userName);
  }

  /**
   * Sets user password in the configuration file.
   * @param password user password
   */
  public void setPassword(char[] password) {
    // password must not be null, since new String on a null char array throws
    // NullPointerException. This setter has no path that unsets the option.
    getSection().setString(applyTo(AuthorEntry.password), new String(password));
  }

  /**
   * Sets passwords file location in the configuration file.
   * @param file passwords file
   */
  public void setPasswordsFile(File file) {
    getSection().setPath(applyTo(passwordsFile), file);
  }

  /**
   * Sets Subversion configuration directory.
   * @param file Subversion configuration directory
   */
  public void setSubversionConfigurationDirectory(File file) {
    getSection().setPath(applyTo(subversionConfigurationDirectory), file);
  }

  public File getSshKeyFile() {
    // Unlike the passphrase, the key file has no second key to fall back on.
    return getSection().getFile(applyTo(sshKeyFile));
  }

  /**
   * sshKeyPassphrase wins, and sshKeyFilePassphrase is read only when the first is unset. An empty
   * first value gives an empty array rather than null, so it still wins.
   */
  public char[] getSshKeyPassphrase() {
    char[] result = toChars(getSection().getString(applyTo(sshKeyPassphrase)));

    if (result == null) {
      result = toChars(getSection().getString(applyTo(sshKeyFilePassphrase)));
    }

    return result;
  }

  public File getSslClientCertFile() {
    return getSection().getFile(applyTo(sslClientCertFile));
  }

  /**
   * Returns null when unset and a new array on each call otherwise.
   */
  public char[] getSslClientCertPassphrase() {
    return toChars(getSection().getString(applyTo(sslClientCertPassphrase)));
  }

  public File getPasswordsFile() {
    return getSection().getFile(applyTo(passwordsFile));
  }

  /**
   * Retrieves Subversion configuration directory; the default location is returned when the option holds the default marker.
   * @return Subversion configuration directory
   */
  public File getSubversionConfigurationDirectory() {
    // Exact, case-sensitive match on the marker. An unset option reads as null, fails the
    // comparison and falls through to getFile.
    if (defaultMarker.equals(getSection().getStringOr(applyTo(subversionConfigurationDirectory), null))) {
      // The marker wins over any stored path. The useDefaultSubversionConfigurationDirectory flag
      // is not consulted here, so the flag and the marker act independently.
      return SVNWCUtil.getDefaultConfigurationDirectory();
    }

    return getSection().getFile(applyTo(subversionConfigurationDirectory));
  }

  public boolean isUseDefaultSubversionConfigurationDirectory() {
    // Reads as false when the option is unset.
    return getSection().getBooleanOr(applyTo(useDefaultSubversionConfigurationDirectory), false);
  }

  public void setUseDefaultSubversionConfigurationDirectory(boolean value) {
    // false is written explicitly rather than removing the option; either way it reads back as
    // false.
    getSection().setBoolean(applyTo(useDefaultSubversionConfigurationDirectory), value);
  }

  public CredentialHelper getCredentialHelper() {
    return getSection().getPath(applyTo(credentialHelper));
  }

  /**
   * The name under which the configure report asks for the passwords file of a server section.
   */
  public File getPasswdFile() {
    return getPasswordsFile();
  }

  /**
   * True: the default Subversion configuration directory is used and no directory is written (the
   * name 006 sync.LinkConfig calls).
   */
  public void setSkipConfigDirectory(boolean value) {
    // Only the boolean option is written. The directory option keeps its value, so
    // getSubversionConfigurationDirectory still returns what that option holds.
    setUseDefaultSubversionConfigurationDirectory(value);
  }
}
