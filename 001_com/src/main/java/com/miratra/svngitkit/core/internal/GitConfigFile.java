/*
 * Keeps one JGit Config bound to a file: load reads the whole file into a fresh Config, save
 * writes its text back, and the typed accessors read or change the in-memory copy in between.
 * Settings are spread over the sections "core", "detached", "branch", "svn-remote-settings" and
 * "misc". load must run before any accessor, since config is null until then. Only the tracking
 * setters and removers save on their own, while getRemote, getTracks, findTrackedRef and
 * findRemoteName reload first and so drop unsaved in-memory edits. Getters that take a default
 * swallow parse errors and return that default.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.fetch.BranchBinding;
import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.fetch.ConfigHandle;
import com.miratra.svngitkit.core.fetch.DetachedState;
import com.miratra.svngitkit.core.fetch.GitSvnSettings;
import com.miratra.svngitkit.core.fetch.Location;
import com.miratra.svngitkit.core.fetch.Ref2;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import lombok.SneakyThrows;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.lib.Config;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GitConfigFile implements GitConfigStore {
  private static final String CORE_SECTION = "core";
  private static final String DETACHED_SECTION = "detached";
  private final File file;
  /**
   * Replaced by every load; null before the first one.
   */
  private Config config;

  public GitConfigFile(File file, GitSvnRepository parent) {
    this.file = file;
  }

  @Override
  public File getFile() {
    return file;
  }

  @Override
  public Set<String> getSections() {
    return config.getSections();
  }

  @Override
  @SneakyThrows
  public void load() {
    // A fresh Config means a reload drops earlier in-memory changes. When the file does not exist,
    // it stays empty, so every setting reads as its default.
    config = new Config();

    FileReader reader = null;

    try {
      reader = new FileReader(file);
      final StringBuilder configFileFullText = new StringBuilder();

      // Reads the file in chunks of up to 8192 chars until the reader reports end of stream, then
      // parses the joined text in one go. FileReader decodes with the platform default charset.
      final char[] cbuf = new char[8192];
      int len;

      while ((len = reader.read(cbuf, 0, cbuf.length)) > 0) {
        configFileFullText.append(cbuf, 0, len);
      }

      final String text = configFileFullText.toString();

      config.fromText(text);
    } catch (final FileNotFoundException f) {
      // never mind
    } catch (final IOException e) {
      throw GitKitException2.wrap(e);
    } catch (final ConfigInvalidException e) {
      throw GitKitException2.wrap(e);
    } finally {
      // Runs on every path, including a missing file, where reader is still null.
      FileUtil.closeQuietly(reader);
    }
  }

  @Override
  @SneakyThrows
  public void save() {
    FileWriter writer = null;
    try {
      // The text is built before the writer opens, because opening a FileWriter truncates the
      // file. A failure inside toText therefore leaves the old file intact.
      String fullConfigText = config.toText();

      // Creates the parent directory so a config in a directory that does not exist yet can still
      // be written.
      FileUtil.mkdirs(file.getParentFile());

      writer = new FileWriter(file);
      writer.write(fullConfigText);
      // Closing inside the try means a flush failure is wrapped like any other IOException. The
      // quiet close in finally only matters when an earlier step failed.
      writer.close();
    } catch (IOException e) {
      throw GitKitException2.wrap(e);
    } finally {
      FileUtil.closeQuietly(writer);
    }
  }

  @Override
  public int getInt(String section, String name, int defaultValue) {
    try {
      // A value that does not parse, for example "abc", returns defaultValue instead of throwing.
      return config.getInt(section, name, defaultValue);
    } catch (Exception e) {
      return defaultValue;
    }
  }

  @Override
  public int getInt(String section, String subsection, String name, int defaultValue) {
    try {
      return config.getInt(section, subsection, name, defaultValue);
    } catch (Exception e) {
      return defaultValue;
    }
  }

  @Override
  public long getLong(String section, @Nullable String subsection, String name, long defaultValue) {
    try {
      return config.getLong(section, subsection, name, defaultValue);
    } catch (Exception e1) {
      return defaultValue;
    }
  }

  @Override
  public boolean getBoolean(String section, String subsection, boolean defaultValue) {
    try {
      // This uses JGit's overload without a subsection, so the parameter named subsection is used
      // as the key name inside the section.
      return config.getBoolean(section, subsection, defaultValue);
    } catch (Exception e) {
      return defaultValue;
    }
  }

  @Override
  public boolean getBoolean(String section, @Nullable String subsection, String name, boolean defaultValue) {
    try {
      return config.getBoolean(section, subsection, name, defaultValue);
    } catch (Exception e) {
      return defaultValue;
    }
  }

  @Override
  public String getString(String section, @Nullable String subsection, String name) {
    // Returns null when the key is absent, and many callers below turn that null into a null
    // result.
    return config.getString(section, subsection, name);
  }

  @Override
  public Set<String> getSubsections(String section) {
    return config.getSubsections(section);
  }

  @Override
  public void setInt(String section, @Nullable String subsection, String name, int value) {
    config.setInt(section, subsection, name, value);
  }

  @Override
  public void setLong(String section, @Nullable String subsection, String name, long value) {
    config.setLong(section, subsection, name, value);
  }

  @Override
  public void setBoolean(String section, @Nullable String subsection, String name, boolean boolValue) {
    config.setBoolean(section, subsection, name, boolValue);
  }

  @Override
  public void setString(String section, @Nullable String subsection, String name, String value) {
    config.setString(section, subsection, name, value);
  }

  @Override
  public void unset(String section, String subsection, String name) {
    config.unset(section, subsection, name);
  }

  @Override
  public void unsetSection(String section, @Nullable String subsection) {
    config.unsetSection(section, subsection);
  }

  @Override
  public void setStringList(String section, String subsection, String name, List<String> values) {
    config.setStringList(section, subsection, name, values);
  }

  @Override
  public String[] getStringList(String section, String subsection, String name) {
    return config.getStringList(section, subsection, name);
  }

  @Override
  public String toText() {
    return config.toText();
  }

  @Override
  public void fromText(String text) throws ConfigInvalidException {
    config.fromText(text);
  }

  @Override
  public String toString() {
    return config.toString();
  }

  /**
   * Writes the six core keys to memory only; a separate save call is needed to persist them.
   */
  public void saveSettings(@NotNull final GitSvnSettings settings) {

    setBoolean(CORE_SECTION, null, "processExternals", settings.isProcessExternals());
    setBoolean(CORE_SECTION, null, "processIgnores", settings.isProcessIgnores());
    setBoolean(CORE_SECTION, null, "processEols", settings.isProcessEols());
    setBoolean(CORE_SECTION, null, "processTags", settings.isProcessTags());
    setBoolean(CORE_SECTION, null, "processOtherProperties", settings.isProcessOtherProperties());
    setInt(CORE_SECTION, null, "gitSvnAttributesThreshold", settings.getAttributesThreshold());
  }

  public boolean isProcessExternals() {
    return getBoolean(CORE_SECTION, null, "processExternals", false);
  }

  public boolean isProcessIgnores() {
    return getBoolean(CORE_SECTION, null, "processIgnores", false);
  }

  /**
   * Mirror of saveSettings: missing boolean keys read as false, and a missing threshold takes the
   * value from GitSvnSettings.DEFAULT.
   */
  public GitSvnSettings getSettings() {
    return new GitSvnSettings(
        isProcessExternals(),
        isProcessIgnores(),
        isProcessEols(),
        isProcessTags(),
        isProcessOtherProperties(),
        getAttributesThreshold()
    );
  }

  public boolean isProcessEols() {
    return getBoolean(CORE_SECTION, null, "processEols", false);
  }

  public boolean isProcessTags() {
    return getBoolean(CORE_SECTION, null, "processTags", false);
  }

  public boolean isProcessOtherProperties() {
    return getBoolean(CORE_SECTION, null, "processOtherProperties", false);
  }

  public int getAttributesThreshold() {
    return getInt(CORE_SECTION, null, "gitSvnAttributesThreshold", GitSvnSettings.DEFAULT.getAttributesThreshold());
  }

  public boolean isDetached() {
    // True as soon as the detached section exists, whatever keys it holds.
    return getSections().contains(DETACHED_SECTION);
  }

  public void setDetachedCommit(final CommitId commit) {
    setString(DETACHED_SECTION, null, "detachedCommit", commit.toString());
  }

  public void setDetachedState(final DetachedState state) {
    setString(DETACHED_SECTION, null, "detachedState", state.toString());
  }

  @Nullable
  public Location getDetachedRemote() {
    String result = getString(DETACHED_SECTION, null, "detachedRemote");
    return result == null ? null : new Location(result);
  }

  public long getDetachedRevision() {
    // Returns -1 when no detached revision is stored.
    return getLong(DETACHED_SECTION, null, "detachedRevision", -1L);
  }

  @Nullable
  public DetachedState getDetachedState() {
    final String state = getString(DETACHED_SECTION, null, "detachedState");
    return state == null ? null : DetachedState.fromValue(state);
  }

  @Nullable
  public CommitId getDetachedCommit() {
    final String commit = getString(DETACHED_SECTION, null, "detachedCommit");
    return commit == null ? null : CommitId.parse(commit);
  }

  public Collection<Ref2> getBranches() {
    // Each subsection of "branch" becomes one Ref2; for example, [branch "main"] yields
    // Ref2.branch("main").
    final Set<String> subsections = getSubsections("branch");
    Collection<Ref2> ret = new ArrayList<Ref2>();
    for (String subsection : subsections) {
      ret.add(Ref2.branch(subsection));
    }
    return ret;
  }

  public Set<String> getNames(String section, String name) {
    return config.getNames(section, name);
  }

  public long getMinimalRevision(Location remote) {
    // Per-remote settings use the remote's string form as the subsection of "svn-remote-settings",
    // and -1 means unset.
    return getLong("svn-remote-settings", remote.toString(), "minimalRevision", -1L);
  }

  public void setMinimalRevision(Location remote, long minimalRevision) {
    setLong("svn-remote-settings", remote.toString(), "minimalRevision", minimalRevision);
  }

  public void removeDetached() {
    unsetSection(DETACHED_SECTION, null);
  }

  public void setDetachedHead(Location currentLocation, BranchBinding currentBranch, long stopRev) {
    // Writes the branch, remote and revision in memory only, with no save.
    setString(DETACHED_SECTION, null, "detachedBranch", currentBranch.toString());
    setString(DETACHED_SECTION, null, "detachedRemote", currentLocation.toString());
    setLong(DETACHED_SECTION, null, "detachedRevision", stopRev);
  }

  public void applyDetached(ConfigHandle conf) {
    conf.save(config, DETACHED_SECTION, null);
  }

  /**
   * Loads the detached section of this config into the given config handle.
   *
   * @param conf the config handle to fill.
   * @return the config handle.
   */
  public ConfigHandle readDetached(ConfigHandle conf) {
    conf.load(config, DETACHED_SECTION, null);
    return conf;
  }

  @Nullable
  public BranchBinding getDetachedBranch(Location location) {
    final String branchName = getString(DETACHED_SECTION, null, "detachedBranch");

    return BranchBinding.parse(branchName);
  }

  public String toDisplayString(boolean resolveConflicts) {
    final String s = toString();
    // Escaping applies only when resolveConflicts is true; otherwise the raw Config text is
    // returned.
    return resolveConflicts ? StringCodec.escape(s) : s;
  }

  public void setTracking(Ref2 local, Location location, Ref2 remote) {
    final String name = local.getShortName();
    // Stores the full name of the remote ref under the local branch's short name, then saves at
    // once.
    setString("branch", name, "tracks", remote.getName());
    setString("branch", name, "remote", location.toString());
    save();
  }

  public void removeBranch(@NotNull Ref2 spec) {
    final String name = spec.getName();
    final Set<String> branches = getSubsections("branch");
    // Every local branch whose "tracks" equals the ref's full name loses its tracking keys, then
    // one save persists them all.
    for (String branch : branches) {
      final String remote = getString("branch", branch, "tracks");
      if (name.equals(remote)) {
        removeBranchSettings(branch);
      }
    }
    save();
  }

  public void deleteBranch(Ref2 spec) {
    removeBranchSettings(spec.getShortName());
    save();
  }

  @Nullable
  public Location getRemote(Ref2 name) {
    // Reloads from disk first, so the answer reflects the saved file rather than unsaved edits in
    // this instance.
    load();
    final String remote = getString("branch", name.getShortName(), "remote");
    if (remote == null) {
      return null;
    } else {
      return new Location(remote);
    }
  }

  @Nullable
  public Ref2 getTracks(Ref2 name) {
    load();
    final String branch = getString("branch", name.getShortName(), "tracks");
    return branch == null ? null : Ref2.fromName(branch);
  }

  public boolean isSnapshot(Location location) {
    return getBoolean("svn-remote-settings", location.toString(), "snapshot", false);
  }

  public void setSnapshot(Location location, boolean value) {
    setBoolean("svn-remote-settings", location.toString(), "snapshot", value);
  }

  public List<String> getSkipPaths(Location location) {
    // JGit returns an empty array for a missing key, so this yields an empty list, never null. The
    // list from Arrays.asList has a fixed size.
    return Arrays.asList(getStringList("svn-remote-settings", location.toString(), "skip"));
  }

  public void setSkipPaths(Location location, List<String> svnPaths) {
    setStringList("svn-remote-settings", location.toString(), "skip", svnPaths);
  }

  public List<String> getIncludePaths(Location forLocation) {
    return Arrays.asList(getStringList("svn-remote-settings", forLocation.toString(), "includePath"));
  }

  public void setIncludePaths(Location forLocation, List<String> includePaths) {
    setStringList("svn-remote-settings", forLocation.toString(), "includePath", includePaths);
  }

  public List<String> getExcludePaths(Location forLocation) {
    return Arrays.asList(getStringList("svn-remote-settings", forLocation.toString(), "excludePath"));
  }

  public void setExcludePaths(Location forLocation, List<String> excludePaths) {
    setStringList("svn-remote-settings", forLocation.toString(), "excludePath", excludePaths);
  }

  public String getProgramCreationVersion() {
    return getString("misc", null, "program-creation-version");
  }

  public void setProgramCreationVersion(String value) {
    setString("misc", null, "program-creation-version", value);
  }

  public int getSmartgitFormat() {
    return getInt("misc", null, "smartgitFormat", 0);
  }

  public void setSmartgitFormat(int value) {
    setInt("misc", null, "smartgitFormat", value);
  }

  public int getSubgitFormat() {
    return getInt("misc", null, "subgitFormat", 0);
  }

  public void setSubgitFormat(int value) {
    setInt("misc", null, "subgitFormat", value);
  }

  public String getGitPath() {
    return getString("misc", null, "gitPath");
  }

  public void setGitPath(String value) {
    setString("misc", null, "gitPath", value);
  }

  @Nullable
  public String getRefWhitespaceReplacement() {
    return getString("misc", null, "refWhitespaceReplacement");
  }

  public void setRefWhitespaceReplacement(String replacement) {
    setString("misc", null, "refWhitespaceReplacement", replacement);
  }

  private void removeBranchSettings(String branch) {
    // Drops only the two tracking keys. The branch subsection is removed only if no other keys
    // remain, so unrelated branch settings survive.
    unset("branch", branch, "tracks");
    unset("branch", branch, "remote");
    final Set<String> left = getNames("branch", branch);
    if (left == null || left.size() == 0) {
      unsetSection("branch", branch);
    }
  }

  // The settings above under the other names their callers use.

  public int getFormatVersion() {
    return getSmartgitFormat();
  }

  public int getSecondaryFormatVersion() {
    return getSubgitFormat();
  }

  public boolean isProcessKeywords() {
    // Reads the same "processExternals" key as includeExternals.
    return isProcessExternals();
  }

  public boolean includeLabels() {
    return isProcessIgnores();
  }

  public boolean includeProperties() {
    return isProcessEols();
  }

  public boolean includeExternals() {
    return isProcessExternals();
  }

  public boolean includeMergeInfo() {
    return isProcessTags();
  }

  public boolean includeAll() {
    return isProcessOtherProperties();
  }

  /**
   * The first svn remote kept in this file, or null when it keeps none.
   */
  @Nullable
  public Location getSvnRemote() {
    // Returns on the first subsection it visits, so only one remote is ever reported.
    for (String name : getSubsections(RemoteConfig.SVN_GIT_REMOTE)) {
      return new Location(name);
    }
    return null;
  }

  /**
   * The regular expressions of paths a remote ignores ("skip" of its settings).
   */
  public List<String> getIgnoreRegex(Location location) {
    // Reads the same "skip" key as getSkipPaths.
    return Arrays.asList(getStringList("svn-remote-settings", location.toString(), "skip"));
  }

  /**
   * For callers that have no GitSvnRepository (003 GitContext): the parent is not kept anyway.
   */
  public GitConfigFile(File file) {
    this.file = file;
  }

  /**
   * The path lists of a remote's settings, keyed by the name the properties manager passes.
   */
  public List<String> getAdminDirs(String key) {
    // The key is read as a Location. The three lookups map to the "skip", "includePath" and
    // "excludePath" lists of that remote.
    return getSkipPaths(new Location(key));
  }

  public List<String> getIgnoredPaths(String key) {
    return getIncludePaths(new Location(key));
  }

  public List<String> getSvnModulePaths(String key) {
    return getExcludePaths(new Location(key));
  }

  // Branch tracking on the ref and remote-name types of a GitContext (003 BranchTracker); the
  // same keys as getTracks/getRemote/setTracking/removeBranch/deleteBranch.

  @Nullable
  public com.miratra.svngitkit.core.commit.RefSpec2 findTrackedRef(com.miratra.svngitkit.core.commit.RefSpec2 local) {
    // Reloads like getTracks, and reads the same "tracks" key under the branch name.
    load();
    final String tracks = getString("branch", local.getBranchName(), "tracks");
    return tracks == null ? null : com.miratra.svngitkit.core.commit.RefSpec2.of(tracks);
  }

  @Nullable
  public com.miratra.svngitkit.core.commit.NamePrefix findRemoteName(com.miratra.svngitkit.core.commit.RefSpec2 local) {
    load();
    final String remote = getString("branch", local.getBranchName(), "remote");
    return remote == null ? null : new com.miratra.svngitkit.core.commit.NamePrefix(remote);
  }

  /**
   * Saves right away.
   */
  public void setTracking(com.miratra.svngitkit.core.commit.RefSpec2 local, com.miratra.svngitkit.core.commit.NamePrefix remote, com.miratra.svngitkit.core.commit.RefSpec2 tracked) {
    final String name = local.getBranchName();
    // Uses the same keys as the Ref2 variant of setTracking, and saves immediately.
    setString("branch", name, "tracks", tracked.getName());
    setString("branch", name, "remote", remote.toString());
    save();
  }

  /**
   * Takes the tracking settings off every local branch that tracks the ref, and saves.
   */
  public void clearTracking(com.miratra.svngitkit.core.commit.RefSpec2 tracked) {
    final String name = tracked.getName();
    // Matches on the full name of the tracked ref, like removeBranch.
    for (String branch : getSubsections("branch")) {
      if (name.equals(getString("branch", branch, "tracks"))) {
        removeBranchSettings(branch);
      }
    }
    save();
  }

  public void removeTracking(com.miratra.svngitkit.core.commit.RefSpec2 local) {
    removeBranchSettings(local.getBranchName());
    save();
  }

  /**
   * getDetachedBranch on the remote-name and binding types of a GitContext (003).
   */
  @Nullable
  public com.miratra.svngitkit.core.commit.Branch getDetachedBranch(com.miratra.svngitkit.core.commit.NamePrefix remote) {
    return com.miratra.svngitkit.core.commit.Branch.parse(getString(DETACHED_SECTION, null, "detachedBranch"));
  }
}
