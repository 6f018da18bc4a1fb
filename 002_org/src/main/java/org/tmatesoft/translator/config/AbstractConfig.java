/*
 * Gives typed read and write access to the options of one TranslatorConfig store, bound to a
 * repository location. Subclasses supply the candidate translation paths and turn each one into
 * TranslationSettings through toEntry. Each typed getter and setter delegates to a small set of
 * protected helpers, which forward to the store. The helpers that take an object remove the key
 * when given null instead of writing a value, so clearing a setting deletes it. load, reload and
 * save pass straight through to the store, and setters change it only in memory until save runs.
 */
package org.tmatesoft.translator.config;


import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.tmatesoft.translator.repository.RepositoryLocation;
import org.tmatesoft.translator.chook.SyncDirection;

/**
 * Base class giving typed access to the options stored in a {@link TranslatorConfig}.
 */
public abstract class AbstractConfig {

  protected final static boolean ENABLED = true;

  private final TranslatorConfig config;
  private final RepositoryLocation repository;

  /**
   * Picks the SVN group when it has at least one subsection and the GIT group otherwise. For
   * example, zero SVN subsections gives GIT.
   */
  public static SettingGroup detectLayout(TranslatorConfig config) {
    List<String> branches = config.getSubsections(SettingGroup.SVN);
    return branches.size() > 0 ? SettingGroup.SVN : SettingGroup.GIT;
  }

  protected AbstractConfig(RepositoryLocation repository, TranslatorConfig config) {
    this.config = config;
    this.repository = repository;
  }

  public RepositoryLocation getRepository() {
    return repository;
  }

  public TranslatorConfig getConfig() {
    return config;
  }

  public abstract List<String> getCandidatePaths();

  public abstract TranslationSettings toEntry(String entry);

  /**
   * Lists the subsection names under the AUTH group. createSource below builds the
   * CredentialSettings for one of those names.
   */
  public List<String> getFileList() {
    return listGroup(SettingGroup.AUTH);
  }

  public CredentialSettings createSource(String path) {
    return new CredentialSettings(getConfig(), null, SettingGroup.AUTH, path);
  }

  /**
   * Converts only the first candidate path through the subclass's toEntry. Returns null when the
   * subclass reports a null or empty list.
   */
  public TranslationSettings getFirstPath() {
    List<String> paths = getCandidatePaths();
    if (paths != null && !paths.isEmpty()) {
      return toEntry(paths.get(0));
    }
    return null;
  }

  public boolean isShared() {
    return getBooleanOption(Setting.coreShared, false);
  }

  public File getGitDir() {
    return getConfig().getBaseDir();
  }

  public File getLogDir() {
    // The relative default and the normalize flag are handed to the store's resolvePath, which
    // decides how the path is resolved.
    return getPathOption(Setting.coreLogs, "subgit/logs", true);
  }

  /**
   * Matches the stored text against the Level names without regard to case. "finest" gives FINEST
   * and "Finer" gives FINER. Anything else, including an unset option or "FINE", falls back to
   * INFO.
   */
  public Level getLogLevel() {
    String level = getStringOptionOrDefault(Setting.coreLogLevel, (String) null);
    if (Level.FINEST.getName().equalsIgnoreCase(level)) {
      return Level.FINEST;
    }
    if (Level.FINER.getName().equalsIgnoreCase(level)) {
      return Level.FINER;
    }
    return Level.INFO;
  }

  public File getErrorDir() {
    return getPathOption(Setting.coreErrorReport, "subgit/error", true);
  }

  public List<String> getTestHooks() {
    return getConfig().getStringList(Setting.coreTestHook);
  }

  /**
   * An unset option means AUTO. Otherwise each SafeMode value is compared without regard to case.
   * Text that matches none of them gives null, so callers must handle a null result as well as the
   * known modes.
   */
  public SafeMode getFailSafe() {
    String raw = getStringOption(Setting.coreFailSafe);
    if (raw == null) {
      return SafeMode.AUTO;
    }
    for (SafeMode mode : SafeMode.values()) {
      if (mode.getValue().toLowerCase().equals(raw.toLowerCase())) {
        return mode;
      }
    }
    return null;
  }

  /**
   * AUTO is stored as the absence of the key. Setting AUTO or null unsets the option, and
   * getFailSafe then reads it back as AUTO.
   */
  public void setFailSafe(SafeMode mode) {
    if (mode == null || mode == SafeMode.AUTO) {
      unsetOption(Setting.coreFailSafe);
    } else {
      setStringOption(Setting.coreFailSafe, mode.getValue());
    }
  }

  /**
   * Tests the presence of the option as a single string. getJavaOptionsList reads the same key as
   * a list.
   */
  public boolean hasJavaOptions() {
    String javaOptions = getConfig().getString(Setting.hooksJavaOptions);
    return javaOptions != null;
  }

  public List<String> getJavaOptionsList() {
    return getConfig().getList(Setting.hooksJavaOptions);
  }

  public SyncDirection getFailOnTranslation() {
    // The raw value, which may be null when unset, goes to SyncDirection.fromName. The setter
    // stores getName() and unsets the option on null.
    return SyncDirection.fromName(getStringOption(Setting.testFailOnTranslation));
  }

  /**
   * Backed by the licenseAsyncCheck option, and true when that option is unset.
   */
  public boolean isEnabledByDefault() {
    return getBooleanOption(Setting.licenseAsyncCheck, true);
  }

  public void setEnabledByDefault(boolean value) {
    setBooleanOption(Setting.licenseAsyncCheck, value);
  }

  public void setFailOnTranslation(SyncDirection value) {
    if (value == null) {
      unsetOption(Setting.testFailOnTranslation);
    } else {
      setStringOption(Setting.testFailOnTranslation, value.getName());
    }
  }

  public void setJavaOptions(String value) {
    getConfig().setString(Setting.hooksJavaOptions, value);
  }

  public boolean isHooksDebug() {
    return getBooleanOption(Setting.hooksDebug, false);
  }

  public void setHooksDebug(boolean value) {
    setBooleanOption(Setting.hooksDebug, value);
  }

  public String getGitlabToken() {
    return getConfig().getString(Setting.gitlabToken);
  }

  public void setGitlabToken(String value) {
    getConfig().setString(Setting.gitlabToken, value);
  }

  /**
   * -1 when unset. The setter below stores any value, including -1, unlike setStreamFileThreshold.
   */
  public int getGitlabPort() {
    return getConfig().getInt(Setting.gitlabPort, -1);
  }

  public void setGitlabPort(int value) {
    getConfig().setInt(Setting.gitlabPort, value);
  }

  public File getWorkingDir() {
    return getConfig().getFile();
  }

  public void loadSettings() {
    getConfig().load();
  }

  public void reloadSettings() {
    getConfig().reload();
  }

  public void saveSettings() {
    getConfig().save();
  }

  /**
   * load and save are plain aliases for loadSettings and saveSettings.
   */
  public void load() {
    loadSettings();
  }

  public void save() {
    saveSettings();
  }

  public List<CredentialHelper> getFileOptions() {
    return getLocationListOption(Setting.coreAuthorsFile);
  }

  public String getAuthorsFileEncoding() {
    return getStringOption(Setting.coreAuthorsFileEncoding);
  }

  public void setAuthorsFileEncoding(String value) {
    setStringOption(Setting.coreAuthorsFileEncoding, value);
  }

  public String getDefaultDomain() {
    return getStringOption(Setting.coreDefaultDomain);
  }

  /**
   * Copies the current list, so the store's list is not changed in place, and writes the whole
   * list back. The path is made absolute with separators turned into '/'. For example, C:\a\b.txt
   * becomes C:/a/b.txt. When flag is true the path is placed first, otherwise last. An entry
   * already in the list is not checked for, so it can appear twice.
   */
  public void addAuthorsFile(File path, boolean flag) {
    List<String> currentPaths = getConfig().getStringList(Setting.coreAuthorsFile);
    List<String> expandedPath = new ArrayList<String>(currentPaths);

    String newPath = path.getAbsolutePath().replace(File.separatorChar, '/');
    if (flag) {
      expandedPath.add(0, newPath);
    } else {
      expandedPath.add(newPath);
    }
    getConfig().setStringList(Setting.coreAuthorsFile, expandedPath);
  }

  public String getGitPath() {
    return getStringOption(Setting.coreGitPath);
  }

  public int getStreamFileThreshold() {
    return getIntOption(Setting.coreStreamFileThreshold, -1);
  }

  public String getJavaHome() {
    return getStringOption(Setting.coreJavaHome);
  }

  /**
   * Writes one plain string to the same key that getFileOptions and addAuthorsFile read as a list.
   */
  public void setAuthorsFileName(String value) {
    setStringOption(Setting.coreAuthorsFile, value);
  }

  public void setAuthorsFile(File path) {
    setFile(Setting.coreAuthorsFile, path);
  }

  public void setDefaultDomain(String domain) {
    setStringOption(Setting.coreDefaultDomain, domain);
  }

  public void setPathEncoding(String encoding) {
    setStringOption(Setting.corePathEncoding, encoding);
  }

  public void setGitPath(String gitPath) {
    setStringOption(Setting.coreGitPath, gitPath);
  }

  public void setLogDir(File root) {
    setFile(Setting.coreLogs, root);
  }

  public void setErrorDir(File root) {
    setFile(Setting.coreErrorReport, root);
  }

  public void setShared(boolean value) {
    setBooleanOption(Setting.coreShared, value);
  }

  /**
   * -1 is the unset marker and removes the option, matching getStreamFileThreshold's default of -1.
   */
  public void setStreamFileThreshold(int threshold) {
    if (threshold == -1) {
      unsetOption(Setting.coreStreamFileThreshold);
    } else {
      getConfig().setInt(Setting.coreStreamFileThreshold, threshold);
    }
  }

  public void setJavaHome(String javaHome) {
    setStringOption(Setting.coreJavaHome, javaHome);
  }

  public File getLayoutUpdateSvnHook() {
    return getFileOption(Setting.layoutUpdateSvnHook);
  }

  public void setLayoutUpdateSvnHook(File root) {
    // Goes through setFileAlt, which stores the path with setFilePath rather than setFile. Null
    // unsets the option.
    setFileAlt(Setting.layoutUpdateSvnHook, root);
  }

  public File getLayoutUpdateGitHook() {
    return getFileOption(Setting.layoutUpdateGitHook);
  }

  public void setLayoutUpdateGitHook(File root) {
    setFileAlt(Setting.layoutUpdateGitHook, root);
  }

  protected List<String> listGroup(SettingGroup parent) {
    return getConfig().getSubsections(parent);
  }

  protected void unsetOption(Setting option) {
    getConfig().unset(option);
  }

  /**
   * A null path removes the key. setFileAlt and setUrlOption below follow the same null rule with
   * a different store writer.
   */
  protected void setFile(Setting option, File path) {
    if (path == null) {
      getConfig().unset(option);
    } else {
      getConfig().setFile(option, path);
    }
  }

  protected void setFileAlt(Setting option, File path) {
    if (path == null) {
      getConfig().unset(option);
    } else {
      getConfig().setFilePath(option, path);
    }
  }

  protected void setUrlOption(Setting option, com.miratra.svngitkit.core.fetch.RepositoryLocation url) {
    if (url == null) {
      getConfig().unset(option);
    } else {
      getConfig().setUrl(option, url);
    }
  }

  /**
   * A null value unsets the option rather than storing an empty string.
   */
  protected void setStringOption(Setting option, String value) {
    if (value == null) {
      getConfig().unset(option);
    } else {
      getConfig().setString(option, value);
    }
  }

  /**
   * Primitive values have no null case, so these setters always write.
   */
  protected void setLongOption(Setting option, long flag) {
    getConfig().setLong(option, flag);
  }

  protected void setBooleanOption(Setting option, boolean flag) {
    getConfig().setBoolean(option, flag);
  }

  protected boolean getBooleanOption(Setting option, boolean fallback) {
    return getConfig().getBoolean(option, fallback);
  }

  protected File getFileOption(Setting option) {
    return getConfig().getPath(option);
  }

  protected List<File> getFilesOption(Setting option) {
    return getConfig().getFiles(option);
  }

  /**
   * Same as getPathOption with no fallback, so the result depends only on what is stored.
   */
  protected File getPathOptionNoDefault(Setting option, boolean normalize) {
    return getPathOption(option, null, normalize);
  }

  protected File getPathOption(Setting option, String fallback, boolean normalize) {
    return getConfig().resolvePath(option, fallback, normalize);
  }

  protected List<CredentialHelper> getLocationListOption(Setting option) {
    return getConfig().getLocations(option);
  }

  protected String getStringOption(Setting option) {
    return getConfig().getString(option);
  }

  protected String getStringOptionOrDefault(Setting option, String fallback) {
    return getConfig().getStringOrDefault(option, fallback);
  }

  protected List<String> getStringListOption(Setting option) {
    return getConfig().getStringList(option);
  }

  protected long getLongOption(Setting option, long fallback) {
    return getConfig().getLong(option, fallback);
  }

  protected int getIntOption(Setting option, int fallback) {
    return getConfig().getInt(option, fallback);
  }

  protected com.miratra.svngitkit.core.fetch.RepositoryLocation getUrlOption(Setting option, boolean withIdentity) {
    return getConfig().getUrl(option, withIdentity);
  }

  /**
   * detectLayout for a 004 {@link ConfigFile}: the svn section as soon as it has one subsection,
   * otherwise the git section.
   */
  public static OptionValue sectionOf(ConfigFile config) {
    return config.getSubsections(OptionValue.SVN).size() > 0 ? OptionValue.SVN : OptionValue.GIT;
  }

  /**
   * The same configuration file read as a 004 {@link ConfigFile} (004 chook.ConfigLocator.fromLocator
   * reads the daemon options from it once the store is loaded).
   */
  public ConfigFile getGitConfig() {
    return ConfigFile.load(getConfig().getFile(), getConfig().getBaseDir());
  }
}
