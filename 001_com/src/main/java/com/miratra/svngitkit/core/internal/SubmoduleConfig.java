/*
 * Holds a list of svn submodule records and converts them to and from git-config text, with each
 * record stored as a "submodule" subsection. Reading runs bytes through decodeBytes, fromText and
 * readConfig, which validates the keys and builds each record with ConfigBuilder. Writing runs
 * writeConfig, then sortedText, then toBytes and encodeText. Output is deterministic because
 * subsections are sorted by name and keys follow the KEYS order. Parse and encoding errors are
 * rethrown as undeclared PatternException or GitKitException2.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.error.PatternException;
import com.miratra.svngitkit.core.fetch.BranchBinding;
import com.miratra.svngitkit.core.fetch.Location;
import com.miratra.svngitkit.core.internal.encoding.TextSource;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.lib.Config;
import org.jetbrains.annotations.NotNull;

public class SubmoduleConfig implements Iterable<RepositoryInfo> {

  private static final String SECTION = "submodule";

  /**
   * Positions matter: writeConfig addresses keys by index and SubmoduleKeyComparator sorts written
   * keys in this order, so reordering the array changes both the key names written and their
   * output order.
   */
  static final String[] KEYS = new String[] {
    // path
    "path",
    // owner
    "owner",
    // url
    "url",
    // revision
    "revision",
    "branch",
    // layout config
    "fetch",
    "branches",
    "tags",
    "remote",
    "type"
  };

  private final List<RepositoryInfo> submodules;

  public SubmoduleConfig() {
    this.submodules = new ArrayList<RepositoryInfo>();
  }

  @Override
  public Iterator<RepositoryInfo> iterator() {
    return submodules.iterator();
  }

  @Override
  public String toString() {
    // Errors become placeholder strings instead of propagating, so toString still returns text for
    // a configuration that cannot be written.
    Config config = new Config();
    try {
      // the accessors used by writeConfig throw undeclared exceptions
      if (false) {
        throw (PatternException) null;
      }
      writeConfig(config);
    } catch (PatternException bfe) {
      return "<bad format>";
    } catch (GitKitException2 ex) {
      return "<unable to represent>";
    }
    return sortedText(config);
  }

  @NotNull
  private String sortedText(@NotNull Config config) {
    // Copying into a fresh Config in sorted order makes the output independent of insertion order.
    // For example, subsections "b" and "a" that each have url and path come out as "a" then "b",
    // each with path before url.
    Config sortedConfig = new Config();
    Set<String> submodules = config.getSubsections(SECTION);
    List<String> sortedSubmodules = new ArrayList<String>(submodules);
    Collections.sort(sortedSubmodules);
    for (String name : sortedSubmodules) {
      Set<String> keys = config.getNames(SECTION, name);
      List<String> sortedKeys = new ArrayList<String>(keys);
      Collections.sort(sortedKeys, new SubmoduleKeyComparator());
      for (String key : sortedKeys) {
        sortedConfig.setString(SECTION, name, key, config.getString(SECTION, name, key));
      }
    }

    return sortedConfig.toText();
  }

  public boolean isEmpty() {
    return submodules.size() == 0;
  }

  /**
   * Matches the record name, which readConfig sets to the subsection name without its leading
   * slash.
   */
  public RepositoryInfo findByName(@NotNull String name) {
    for (RepositoryInfo submodule : submodules) {
      if (name.equals(submodule.getName())) {
        return submodule;
      }
    }
    return null;
  }

  public String toTextWith(String sep) {
    return toString().replace("\n", sep);
  }

  public void fromText(String configText) {
    Config config = new Config();
    try {
      config.fromText(configText);
    } catch (ConfigInvalidException e) {
      throw sneakyThrow(new PatternException(e));
    }
    // readConfig clears the list first, so loading replaces the existing records rather than
    // merging with them.
    readConfig(config);
  }

  public void load(File fileGitMainConfig,
                   GitSvnRepository repository) {
    byte[] bytes;
    bytes = FileUtil.readFully(fileGitMainConfig);
    TextSource encoding = repository.getCommitHandlerOrNull();
    String configText = decodeBytes(bytes, encoding);
    fromText(configText);
  }

  public void save(File fileGitMainConfig, GitSvnRepository repository) {
    TextSource encoding = repository.getCommitHandlerOrNull();
    String lineSeparator = repository.getLineSeparator();
    byte[] bytes = toBytes(lineSeparator, encoding);
    FileUtil.writeBytes(fileGitMainConfig, bytes);
  }

  /**
   * Matches by owner, not by record name: every record whose owner equals the argument is removed,
   * and records without an owner are kept.
   */
  public void removeByName(String name) {
    Iterator<RepositoryInfo> iter = submodules.iterator();
    while (iter.hasNext()) {
      RepositoryInfo submodule = iter.next();
      if (submodule.getOwner() != null && submodule.getOwner().equals(name)) {
        iter.remove();
      }
    }
  }

  public void add(RepositoryInfo info) {
    submodules.add(info);
  }

  /**
   * An empty path maps to "/" so that it can serve as a subsection name; a null path stays null.
   */
  public String sectionKey(RepositoryInfo info) {
    return emptyToRoot(info.getPath());
  }

  public void loadBytes(byte[] bytes, TextSource encoding) {
    String configText = decodeBytes(bytes, encoding);
    fromText(configText);
  }

  private static byte[] copyRange(byte[] bytes, int start, int end) {
    byte[] blockData = new byte[end - start];
    System.arraycopy(bytes, start, blockData, 0, blockData.length);
    return blockData;
  }

  /**
   * Only the runs between tab, CR and LF bytes go through the encoding, and those control bytes
   * are copied as chars. For example, bytes a, TAB, b become decode("a"), '\t', decode("b"); empty
   * input gives "".
   */
  @NotNull
  private String decodeBytes(byte[] bytes, TextSource encoding) {
    StringBuilder result = new StringBuilder();
    int start = 0;
    for (int i = 0; i < bytes.length; ++i) {
      byte b = bytes[i];
      if (b == '\t' || b == '\r' || b == '\n') {
        if (start < i) {
          result.append(encoding.decode(copyRange(bytes, start, i)));
        }
        start = i + 1;
        result.append((char) b);
      }
    }
    if (start < bytes.length) {
      result.append(encoding.decode(copyRange(bytes, start, bytes.length)));
    }
    return result.toString();
  }

  public int size() {
    return submodules.size();
  }

  public byte[] toBytes(String sep, TextSource encoding) {
    Config config = new Config();
    writeConfig(config);
    String text = sortedText(config);
    // Line ends are produced as "\n" and replaced only for another separator, so passing "\r\n"
    // turns each line end into CR LF.
    if (!"\n".equals(sep)) {
      text = text.replace("\n", sep);
    }

    return encodeText(encoding, text);
  }

  private byte[] encodeText(TextSource encoding, String text) {
    // With returnDelims set to true, each tab, CR or LF arrives as its own token and is written as
    // one raw byte, mirroring decodeBytes; every other run is encoded as a whole.
    StringTokenizer stringTokenizer = new StringTokenizer(text, "\t\r\n", true);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    while (stringTokenizer.hasMoreTokens()) {
      String symbol = stringTokenizer.nextToken();
      if ("\t".equals(symbol)) {
        bytes.write('\t');
        continue;
      }
      if ("\n".equals(symbol)) {
        bytes.write('\n');
        continue;
      }
      if ("\r".equals(symbol)) {
        bytes.write('\r');
        continue;
      }
      try {
        bytes.write(encoding.encode(symbol));
      } catch (IOException e) {
        throw sneakyThrow(GitKitException2.wrap(e));
      }
    }
    return bytes.toByteArray();
  }

  public void replaceEntry(RepositoryInfo newRecord) {
    String path = newRecord.getPath();
    for (int i = 0; i < submodules.size(); ++i) {
      RepositoryInfo record = submodules.get(i);
      // Only the first record with an equal path is replaced; if none matches, the list is
      // unchanged.
      if (record.getPath().equals(path)) {
        submodules.set(i, newRecord);
        return;
      }
    }
  }

  /**
   * Paired with stripLeadingSlash: an empty path is written as "/" and read back as "", so the
   * root path survives a round trip.
   */
  private String emptyToRoot(String path) {
    if (path == null) {
      return null;
    }
    if (path.length() == 0) {
      return "/";
    }
    return path;
  }

  private String stripLeadingSlash(String path) {
    if (path == null) {
      return null;
    }
    if (path.startsWith("/")) {
      return path.substring(1);
    }
    return path;
  }

  /**
   * A null argument is a no-op, and an IOException from close is ignored.
   */
  private void closeQuietly(Closeable closeable) {
    if (closeable == null) {
      return;
    }
    try {
      closeable.close();
    } catch (IOException ignored) {
    }
  }

  private void readConfig(Config config) {
    try {
      submodules.clear();
      Set<String> submodulePaths = config.getSubsections(SECTION);
      try {
        for (String submodulePath : submodulePaths) {
          String owner = stripLeadingSlash(config.getString(SECTION, submodulePath, "owner"));
          String path = stripLeadingSlash(config.getString(SECTION, submodulePath, "path"));
          String revisionString = config.getString(SECTION, submodulePath, "revision");
          long revision;
          try {
            // A missing revision, or "head" in any letter case, means -1, the value writeConfig
            // treats as HEAD and leaves unwritten. A non-numeric value fails in getLong and is
            // rethrown as PatternException.
            if (revisionString == null || "head".equalsIgnoreCase(revisionString)) {
              revision = -1;
            } else {
              revision = config.getLong(SECTION, submodulePath, "revision", -1);
            }
          } catch (Exception e) {
            throw new PatternException(e);
          }
          String urlOrRelativePath = config.getString(SECTION, submodulePath, "url");
          String branch = stripLeadingSlash(config.getString(SECTION, submodulePath, "branch"));
          String svnFetch = config.getString(SECTION, submodulePath, "fetch");
          String svnBranches = config.getString(SECTION, submodulePath, "branches");
          String svnTags = config.getString(SECTION, submodulePath, "tags");
          String remote = config.getString(SECTION, submodulePath, "remote");
          String type = config.getString(SECTION, submodulePath, "type");
          // Validation runs before SubmoduleUrl is built, so a missing url is reported as a
          // PatternException naming the subsection.
          validateRequired(submodulePath, path, urlOrRelativePath, branch, svnFetch);
          SubmoduleUrl url = new SubmoduleUrl(urlOrRelativePath);
          String svnProjectPath = stripLeadingSlash(submodulePath);
          ConfigBuilder builder = ConfigBuilder.create();
          builder.setOwner(owner);
          builder.setPath(path);
          builder.setRevision(revision);
          builder.setUrl(url);
          builder.setName(svnProjectPath);
          // Only the exact type "file" makes a record strict; "dir", a missing type or any other
          // value gives a non-strict record.
          builder.setStrict("file".equals(type));

          builder = buildSubmodule(svnFetch, svnBranches, svnTags, branch, builder, submodulePath);
          builder = withRemote(remote, builder);
          RepositoryInfo submodule = builder.build();
          submodules.add(submodule);
        }
      } catch (IllegalArgumentException ex) {
        throw new PatternException(ex);
      }
    } catch (PatternException e) {
      throw sneakyThrow(e);
    }
  }

  private ConfigBuilder withRemote(String remote, ConfigBuilder builder) {
    // A missing remote key falls back to Location.SVN.
    Location location = (remote == null) ? Location.SVN : new Location(remote);
    builder.setLocation(location);
    return builder;
  }

  private ConfigBuilder buildSubmodule(String svnFetch,
                                       String svnBranches,
                                       String svnTags,
                                       String branch,
                                       ConfigBuilder builder,
                                       String svnPath)
      throws PatternException {
    BranchBinding refSpec;
    BranchInfo proj = parseLayout(svnFetch, svnBranches, svnTags);

    refSpec = resolveBranch(branch, proj, svnPath);
    builder.setBranchInfo(proj);
    builder.setBinding(refSpec);
    return builder;
  }

  private BranchBinding resolveBranch(String branch,
                                      BranchInfo proj,
                                      String svnPath) throws PatternException {
    BranchBinding refSpec;// find corresponding refspec
    // A missing branch is looked up as the empty ref; if the layout has no matching refspec, a
    // PatternException is thrown.
    if (branch == null) {
      branch = "";
    }
    refSpec = proj.findRefSpecForRef(branch);
    if (refSpec == null) {
      throw new PatternException("Specified branch " +
                                 "\"" + branch + "\"" +
                                 " in svn submodule " +
                                 "\"" + svnPath + "\"" +
                                 " of contradicts the layout");
    }
    return refSpec;
  }

  private BranchInfo parseLayout(String svnFetch, String svnBranches, String svnTags) {
    BranchInfo proj;
    // Without a fetch key the initial layout is used, and any branches or tags keys are ignored.
    if (svnFetch == null) {
      proj = BranchInfo.initialLayout;
    } else {
      BranchBinding spec = BranchBinding.parse(svnFetch);
      BranchBinding branches = BranchBinding.parse(svnBranches);
      BranchBinding tags = BranchBinding.parse(svnTags);
      proj = new BranchInfo(spec, branches, tags);
    }
    return proj;
  }

  private void validateRequired(String svnPath,
                                String path,
                                String urlOrRelativePath,
                                String branch,
                                String svnFetch)
      throws PatternException {
    if (path == null) {
      throw new PatternException("Cannot parse svn submodule " +
                                 "\"" + svnPath + "\"" +
                                 ": path specification is required");
    }
    if (urlOrRelativePath == null) {
      throw new PatternException("Cannot parse svn submodule " +
                                 "\"" + svnPath + "\"" +
                                 ": url specification is required");
    }
    // Path and url are always required, and a branch may only be given together with an explicit
    // fetch pattern.
    if (branch != null && svnFetch == null) {
      throw new PatternException("Cannot parse svn submodule " +
                                 "\"" + svnPath + "\"" +
                                 ": layout (fetch,branches,tags) specification is required if the branch is specified");
    }
  }

  private void writeConfig(Config config) {
    for (RepositoryInfo submodule : submodules) {
      // Each record becomes a subsection keyed by its path, so records with equal paths share one
      // subsection and the later record's values overwrite the earlier ones.
      String svnPath = sectionKey(submodule);
      SubmoduleUrl urlOrRelativePath = submodule.getUrl();
      // path
      config.setString(SECTION, svnPath, KEYS[0], emptyToRoot(submodule.getPath()));
      // owner
      config.setString(SECTION, svnPath, KEYS[1], emptyToRoot(submodule.getOwner()));
      // url
      config.setString(SECTION, svnPath, KEYS[2], urlOrRelativePath.toString());
      long revision = submodule.getRevision(); // -1 == use HEAD
      // -1 means HEAD and is omitted, which readConfig maps back to -1.
      if (revision != -1) {
        config.setLong(SECTION, svnPath, KEYS[3], revision);
      }
      config.setString(SECTION, svnPath, KEYS[4], emptyToRoot(submodule.getBinding().getSvnPattern()));
      // layout
      BranchInfo svnProject = submodule.getBranchInfo();
      BranchBinding spec = svnProject.getFetch();
      BranchBinding branches = svnProject.getBranches();
      BranchBinding tags = svnProject.getTags();
      if (spec != null) {
        config.setString(SECTION, svnPath, KEYS[5], spec.toString());
      }
      if (branches != null) {
        config.setString(SECTION, svnPath, KEYS[6], branches.toString());
      }
      if (tags != null) {
        config.setString(SECTION, svnPath, KEYS[7], tags.toString());
      }
      config.setString(SECTION, svnPath, KEYS[8], submodule.getLocation().toString());
      // Every record writes remote and type, so reading back restores the location and the strict
      // flag.
      config.setString(SECTION, svnPath, KEYS[9], submodule.isStrict() ? "file" : "dir");
    }
  }

  // rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
