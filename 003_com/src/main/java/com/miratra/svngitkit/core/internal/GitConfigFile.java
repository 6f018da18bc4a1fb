/*
 * Keeps a JGit Config in memory and persists it to one file, with typed access plus helpers for
 * named settings in the core, detached, branch, svn-remote-settings and misc sections. load must
 * run before any accessor, because config stays null until then, and each load replaces the
 * in-memory state with the file's contents. Setters change only memory until save writes the whole
 * text back. The exceptions are the tracking mutators, which save on their own, and the tracking
 * readers, which reload first and so discard unsaved edits. Numeric and boolean getters fall back
 * to their default on any read error.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.commit.Attributes;
import com.miratra.svngitkit.core.commit.Branch;
import com.miratra.svngitkit.core.commit.CommitId;
import com.miratra.svngitkit.core.commit.DetachedState;
import com.miratra.svngitkit.core.commit.FetchRequest;
import com.miratra.svngitkit.core.commit.NamePrefix;
import com.miratra.svngitkit.core.commit.RefSpec2;
import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.text.TextUtil;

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

public class GitConfigFile implements ConfigStore {

  private static final String CORE_SECTION = "core";
  /**
   * isDetached tests only whether this section exists, and clearDetached removes the whole
   * section.
   */
  private static final String DETACHED_SECTION = "detached";

  private final File file;
  /**
   * Null until load; each load replaces it with a new Config, and save never replaces it.
   */
  private Config config;

  public GitConfigFile(final File file, final GitContext context) {
    this.file = file;
  }

  @Override
  public File getFile() {
    return file;
  }

  @Override
  public Set getSections() {
    return config.getSections();
  }

  @Override
  @SneakyThrows
  public void load() {
    // A fresh Config is built before reading, so a reload drops earlier in-memory edits, and a
    // missing file leaves an empty config rather than a null one.
    config = new Config();
    FileReader from = null;
    try {
      from = new FileReader(file);
      final StringBuilder b = new StringBuilder();
      final char[] buf = new char[8192];
      int cnt;
      // Reads the whole file in 8192-char chunks before parsing, because fromText needs the
      // complete text; FileReader decodes with the platform default charset.
      while ((cnt = from.read(buf, 0, buf.length)) > 0) {
        b.append(buf, 0, cnt);
      }
      final String fileText = b.toString();
      config.fromText(fileText);
    } catch (FileNotFoundException noFile) {
      // a missing file leaves the configuration empty
    } catch (IOException e) {
      // Both read failures and parse failures surface as GitKitException2 through wrap.
      throw GitKitException2.wrap(e);
    } catch (ConfigInvalidException e) {
      throw GitKitException2.wrap(e);
    } finally {
      // Runs on every path; from is still null when the file could not be opened.
      FileUtil.closeQuietly(from);
    }
  }

  @Override
  @SneakyThrows
  public void save() {
    FileWriter to = null;
    try {
      // The text is produced before any file is touched, and the parent directory is created next,
      // so saving into a new location works; FileWriter truncates an existing file.
      final String fileText = config.toText();
      FileUtil.mkdirs(file.getParentFile());
      to = new FileWriter(file);
      to.write(fileText);
    } catch (IOException e) {
      throw GitKitException2.wrap(e);
    } finally {
      FileUtil.closeQuietly(to);
    }
  }

  @Override
  public int getInt(final String section, final String name, final int defaultValue) {
    try {
      return config.getInt(section, name, defaultValue);
    } catch (Exception e) {
      return defaultValue;
    }
  }

  @Override
  public int getInt(final String section, final String subsection, final String name, final int defaultValue) {
    try {
      return config.getInt(section, subsection, name, defaultValue);
    } catch (Exception e) {
      return defaultValue;
    }
  }

  @Override
  public long getLong(final String section, final String subsection, final String name, final long defaultValue) {
    try {
      return   config.getLong(section, subsection, name, defaultValue);
    } catch (Exception e) {
      return defaultValue;
    }
  }

  @Override
  public boolean getBoolean(final String section, final String name, final boolean defaultValue) {
    try {
      return config.getBoolean(section, name, defaultValue);
    } catch (Exception e) {
      return defaultValue;
    }
  }

  @Override
  public boolean getBoolean(final String section, final String subsection, final String name, final boolean defaultValue) {
    try {
      return config.getBoolean(section, subsection, name, defaultValue);
    } catch (Exception e) {
      return defaultValue;
    }
  }

  @Override
  public String getString(final String section, final String subsection, final String name) {
    return config.getString(section, subsection, name);
  }

  @Override
  public Set getSubsections(final String section) {
    return config.getSubsections(section);
  }

  @Override
  public void setInt(final String section, final String subsection, final String name, final int value) {
    config.setInt(section, subsection, name, value);
  }

  @Override
  public void setLong(final String section, final String subsection, final String name, final long value) {
    config.setLong(section, subsection, name, value);
  }

  @Override
  public void setBoolean(final String section, final String subsection, final String name, final boolean value) {
    config.setBoolean(section, subsection, name, value);
  }

  @Override
  public void setString(final String section, final String subsection, final String name, final String value) {
    config.setString(section, subsection, name, value);
  }

  @Override
  public void unset(final String section, final String subsection, final String name) {
    config.unset(section, subsection, name);
  }

  @Override
  public void unsetSection(final String section, final String subsection) {
    config.unsetSection(section, subsection);
  }

  @Override
  public void setStringList(final String section, final String subsection, final String name, final List values) {
    config.setStringList(section, subsection, name, values);
  }

  @Override
  public String[] getStringList(final String section, final String subsection, final String name) {
    return config.getStringList(section, subsection, name);
  }

  @Override
  public String toText() {
    return config.toText();
  }

  @Override
  @SneakyThrows
  public void fromText(final String text) {
    config.fromText(text);
  }

  @Override
  public String toString() {
    return config.toString();
  }

  /**
   * Writes all six Attributes values under core in memory only, so the caller must save to persist
   * them. getAttributes reads the same keys back in constructor order.
   */
  public void writeAttributes(final Attributes attributes) {
    setBoolean(CORE_SECTION, null, "processExternals", attributes.isProcessExternals());
    setBoolean(CORE_SECTION, null, "processIgnores", attributes.isProcessIgnores());
    setBoolean(CORE_SECTION, null, "processEols", attributes.isProcessEols());
    setBoolean(CORE_SECTION, null, "processTags", attributes.isProcessTags());
    setBoolean(CORE_SECTION, null, "processOtherProperties", attributes.isProcessOtherProperties());
    setInt(CORE_SECTION, null, "gitSvnAttributesThreshold", attributes.getGitSvnAttributesThreshold());
  }

  public boolean processExternals() {
    return getBoolean(CORE_SECTION, null, "processExternals", false);
  }

  public boolean processIgnores() {
    return getBoolean(CORE_SECTION, null, "processIgnores", false);
  }

  public Attributes getAttributes() {
    // Missing keys read as false for the flags and as the threshold of Attributes.DEFAULT, so an
    // empty config gives all flags false plus the default threshold.
    return new Attributes(processExternals(), processIgnores(), processEols(), processTags(), processOtherProperties(), getGitSvnAttributesThreshold());
  }


  public boolean processEols() {
    return getBoolean(CORE_SECTION, null, "processEols", false);
  }

  public boolean processTags() {
    return getBoolean(CORE_SECTION, null, "processTags", false);
  }

  public boolean processOtherProperties() {
    return getBoolean(CORE_SECTION, null, "processOtherProperties", false);
  }

  public int getGitSvnAttributesThreshold() {
    return getInt(CORE_SECTION, null, "gitSvnAttributesThreshold", Attributes.DEFAULT.getGitSvnAttributesThreshold());
  }

  public boolean isDetached() {
    // Detached mode is signalled by the section existing at all, whatever keys it holds.
    return getSections().contains(DETACHED_SECTION);
  }

  public void setDetachedCommit(final CommitId commitId) {
    // Commit ids and states are stored as toString text and read back through CommitId.parse and
    // DetachedState.parse, so each pair must round-trip.
    setString(DETACHED_SECTION, null, "detachedCommit", commitId.toString());
  }

  public void setDetachedState(final DetachedState detachedState) {
    setString(DETACHED_SECTION, null, "detachedState", detachedState.toString());
  }

  public NamePrefix getDetachedRemote() {
    final String name = getString(DETACHED_SECTION, null, "detachedRemote");
    return name == null ? null : new NamePrefix(name);
  }

  public long getDetachedRevision() {
    // -1 marks a revision that is not stored or cannot be read; getMinimalRevision uses the same
    // value.
    return getLong(DETACHED_SECTION, null, "detachedRevision", -1);
  }

  public DetachedState getDetachedState() {
    final String name = getString(DETACHED_SECTION, null, "detachedState");
    // A missing key gives null here rather than a parsed default; getDetachedCommit does the same.
    return name == null ? null : DetachedState.parse(name);
  }

  public CommitId getDetachedCommit() {
    final String name = getString(DETACHED_SECTION, null, "detachedCommit");
    return name == null ? null : CommitId.parse(name);
  }

  public Collection getBranches() {
    // Every branch subsection becomes a ref, whether or not it holds tracking keys, in the
    // iteration order of the Set.
    final Set<String> localBranches = getSubsections("branch");
    final Collection refs = new ArrayList();

    for (String localBranch : localBranches) {
      refs.add(RefSpec2.ofBranch(localBranch));
    }

    return refs;
  }

  public Set getNames(final String section, final String subsection) {
    return config.getNames(section, subsection);
  }

  public long getMinimalRevision(final NamePrefix remote) {
    return getLong("svn-remote-settings", remote.toString(), "minimalRevision", -1);
  }

  public void setMinimalRevision(final NamePrefix remote, final long revision) {
    setLong("svn-remote-settings", remote.toString(), "minimalRevision", revision);
  }

  public void clearDetached() {
    unsetSection(DETACHED_SECTION, null);
  }

  /**
   * Stores the branch, remote and revision that getDetachedBranch, getDetachedRemote and
   * getDetachedRevision read back; the values stay in memory only until save.
   */
  public void setDetached(final NamePrefix remote, final Branch localBranch, final long revision) {
    setString(DETACHED_SECTION, null, "detachedBranch", localBranch.toString());
    setString(DETACHED_SECTION, null, "detachedRemote", remote.toString());
    setLong(DETACHED_SECTION, null, "detachedRevision", revision);
  }

  public void saveDetached(final FetchRequest gitRequest) {
    // FetchRequest writes itself straight into the detached section of the in-memory config.
    // loadDetached fills the given request from the same place and returns it.
    gitRequest.writeTo(config, DETACHED_SECTION, null);
  }

  public FetchRequest loadDetached(final FetchRequest newRequest) {
    newRequest.readFrom(config, DETACHED_SECTION, null);
    return newRequest;
  }

  public Branch getDetachedBranch(final NamePrefix detachedRemote) {
    return Branch.parse(getString(DETACHED_SECTION, null, "detachedBranch"));
  }

  public String toText(final boolean transformed) {
    final String text = toString();
    if (transformed) {
      return TextUtil.transform(text);
    }
    return text;
  }

  /**
   * Writes tracks as the upstream ref's full name and remote as the prefix under the local
   * branch's subsection, then saves at once, so the file also receives any other unsaved edits.
   */
  public void setTracking(final RefSpec2 localBranchName, final NamePrefix remoteName, final RefSpec2 upstreamBranch) {
    final String name = localBranchName.getBranchName();
    setString("branch", name, "tracks", upstreamBranch.getName());
    setString("branch", name, "remote", remoteName.toString());
    save();
  }

  /**
   * Scans every branch subsection and strips tracking from each one whose tracks equals the given
   * ref's full name, so several local branches can be untracked in one call; a single save follows
   * the loop.
   */
  public void removeTrackingFor(final RefSpec2 tracks) {
    final String name = tracks.getName();
    final Set<String> localBranches = getSubsections("branch");
    for (String localBranch : localBranches) {
      final String branchTracks = getString("branch", localBranch, "tracks");
      if (name.equals(branchTracks)) {
        removeBranch(localBranch);
      }
    }
    save();
  }

  public void removeTracking(final RefSpec2 localBranchName) {
    final String name = localBranchName.getBranchName();
    removeBranch(name);
    save();
  }

  public NamePrefix getTrackingRemote(final RefSpec2 localBranchName) {
    // Reloads from disk first, so the answer reflects the saved file and any unsaved in-memory
    // changes are discarded.
    load();
    final String remote = getString("branch", localBranchName.getBranchName(), "remote");
    return remote == null ? null : new NamePrefix(remote);
  }

  public RefSpec2 getTrackingUpstream(final RefSpec2 localBranchName) {
    // Reloads the same way as getTrackingRemote; a stored tracks value is turned back into a ref
    // with RefSpec2.of.
    load();
    final String tracks = getString("branch", localBranchName.getBranchName(), "tracks");
    return tracks == null ? null : RefSpec2.of(tracks);
  }

  public boolean isSnapshot(final NamePrefix namePrefix) {
    // Per-remote settings live in the svn-remote-settings section, under a subsection named by the
    // prefix's toString.
    return getBoolean("svn-remote-settings", namePrefix.toString(), "snapshot", false);
  }

  public void setSnapshot(final NamePrefix namePrefix, final boolean snapshot) {
    setBoolean("svn-remote-settings", namePrefix.toString(), "snapshot", snapshot);
  }

  public List getSkipPaths(final NamePrefix namePrefix) {
    // getStringList yields every value of a multi-valued key, and Arrays.asList wraps them in a
    // fixed-size list, so callers cannot add or remove entries.
    final String[] array = getStringList("svn-remote-settings", namePrefix.toString(), "skip");
    return Arrays.asList(array);
  }

  public void setSkipPaths(final NamePrefix namePrefix, final List skipPaths) {
    // setStringList replaces all existing skip values with the given list.
    setStringList("svn-remote-settings", namePrefix.toString(), "skip", skipPaths);
  }

  public List getIncludePaths(final NamePrefix namePrefix) {
    final String[] array = getStringList("svn-remote-settings", namePrefix.toString(), "includePath");
    return Arrays.asList(array);
  }

  public void setIncludePaths(final NamePrefix namePrefix, final List includePaths) {
    setStringList("svn-remote-settings", namePrefix.toString(), "includePath", includePaths);
  }

  public List getExcludePaths(final NamePrefix namePrefix) {
    final String[] array = getStringList("svn-remote-settings", namePrefix.toString(), "excludePath");
    return Arrays.asList(array);
  }

  public void setExcludePaths(final NamePrefix namePrefix, final List excludePaths) {
    setStringList("svn-remote-settings", namePrefix.toString(), "excludePath", excludePaths);
  }

  public String getProgramCreationVersion() {
    return getString("misc", null, "program-creation-version");
  }

  public void setProgramCreationVersion(final String programCreationVersion) {
    setString("misc", null, "program-creation-version", programCreationVersion);
  }

  public int getSmartgitFormat() {
    // A missing or unreadable format number reads as 0.
    return getInt("misc", null, "smartgitFormat", 0);
  }

  public void setSmartgitFormat(final int smartgitFormat) {
    setInt("misc", null, "smartgitFormat", smartgitFormat);
  }

  public int getSubgitFormat() {
    return getInt("misc", null, "subgitFormat", 0);
  }

  public void setSubgitFormat(final int subgitFormat) {
    setInt("misc", null, "subgitFormat", subgitFormat);
  }

  public String getGitPath() {
    return getString("misc", null, "gitPath");
  }

  public void setGitPath(final String path) {
    setString("misc", null, "gitPath", path);
  }


  /**
   * Removes only the tracks and remote keys, then drops the whole subsection if nothing else
   * remains; any other keys under the branch survive and keep the subsection alive. A null names
   * set counts as empty.
   */
  private void removeBranch(final String localBranch) {
    unset("branch", localBranch, "tracks");
    unset("branch", localBranch, "remote");
    final Set names = getNames("branch", localBranch);
    if (names == null || names.size() == 0) {
      unsetSection("branch", localBranch);
    }
  }
}
