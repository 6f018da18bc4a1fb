/*
 * Gathers the mappings reported by a map run into one flat list of string maps, which the REST map
 * endpoint returns as JSON. Each path callback, in either direction, adds one map with the same
 * six keys: Git repository path, ref name, Git path, raw SVN location, SVN URL and SVN path. Each
 * author callback adds a three-key map with the repository path and both user names. Path and
 * author entries share one list in arrival order, so a consumer tells them apart by their keys.
 * startMap, stopMap and onError add nothing.
 */
package org.tmatesoft.translator.daemon.http;

import com.miratra.svngitkit.core.fetch.Ref2;
import com.miratra.svngitkit.core.fetch.RepositoryLocation;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.cli.MapListener;
import org.tmatesoft.translator.daemon.DaemonClient;

/**
 * Collects path and author mappings as maps for the JSON response.
 */
public class TsRestMapCollector implements MapListener {

  /**
   * JSON keys; GIT_REPOSITORY_PATH is the only key that path entries and author entries have in
   * common.
   */
  private static final String GIT_REPOSITORY_PATH = "gitRepositoryPath";

  private static final String GIT_REF = "gitRef";
  private static final String GIT_PATH = "gitPath";

  private static final String SVN_LOCATION_URL = "svnLocationUrl";
  private static final String SVN_URL = "svnUrl";
  private static final String SVN_PATH = "svnPath";

  private static final String SVN_AUTHOR = "svnAuthor";
  private static final String GIT_AUTHOR = "gitAuthor";

  /**
   * Grows with every path or author callback and is never cleared, so one collector instance
   * serves one map run.
   */
  private final List<Map<String, String>> results = new ArrayList<>();

  @Override
  public void startMap() {
    // no-op
  }

  @Override
  public void onSvnToGitMappedPath(
    @NotNull File gitRepositoryPath,
    @NotNull RepositoryLocation svnLocationRawUrl,
    @NotNull RepositoryLocation svnUrl,
    @NotNull String svnPath,
    @NotNull Ref2 ref,
    @NotNull String gitPath) {
    // The raw SVN location and the resolved SVN URL are stored separately, both as their toString
    // form.
    Map<String, String> result = new HashMap<>();
    result.put(GIT_REPOSITORY_PATH, DaemonClient.toSlashPath(gitRepositoryPath));
    result.put(GIT_REF, ref.getName());
    result.put(GIT_PATH, gitPath);
    result.put(SVN_LOCATION_URL, svnLocationRawUrl.toString());
    result.put(SVN_URL, svnUrl.toString());
    result.put(SVN_PATH, svnPath);

    results.add(result);
  }

  @Override
  public void onGitToSvnMappedPath(
    @NotNull File gitRepositoryPath,
    @NotNull Ref2 ref,
    @NotNull String gitPath,
    @NotNull RepositoryLocation svnLocationRawUrl,
    @NotNull RepositoryLocation svnUrl,
    @NotNull String svnPath) {

    // Same key set as the SVN-to-Git callback, so a single entry does not show which direction
    // produced it.
    Map<String, String> result = new HashMap<>();
    result.put(GIT_REPOSITORY_PATH, DaemonClient.toSlashPath(gitRepositoryPath));
    result.put(GIT_REF, ref.getName());
    result.put(GIT_PATH, gitPath);
    result.put(SVN_LOCATION_URL, svnLocationRawUrl.toString());
    result.put(SVN_URL, svnUrl.toString());
    result.put(SVN_PATH, svnPath);

    results.add(result);
  }

  @Override
  public void onMappedAuthor(@NotNull File gitRepositoryPath, @NotNull String svnUsername, @NotNull String gitUsername) {
    Map<String, String> authors = new HashMap<>();
    // Swaps the platform separator for '/', so on Windows a path such as C:\repos\a becomes
    // C:/repos/a; path entries get their repository path from DaemonClient.toSlashPath instead.
    authors.put(GIT_REPOSITORY_PATH, gitRepositoryPath.getAbsolutePath().replace(File.separatorChar, '/'));
    authors.put(SVN_AUTHOR, svnUsername);
    authors.put(GIT_AUTHOR, gitUsername);
    results.add(authors);
  }

  @Override
  public void onError(@NotNull File gitRepositoryPath, @NotNull Throwable t) {
    // TODO save errors
  }

  @Override
  public void stopMap() {
    // no-op
  }

  /**
   * Returns the live list rather than a copy, so entries from later callbacks show up in it.
   */
  public List<Map<String, String>> getResults() {
    return results;
  }

}
