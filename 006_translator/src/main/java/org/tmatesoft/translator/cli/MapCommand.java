/*
 * Implements the map command, which looks up how SVN locations or paths correspond to Git
 * repositories, refs and paths, or how an author name maps between the two sides, and streams the
 * results through a MapWriter. run chooses which repositories to query: all configured ones, those
 * registered under a given repository, or that repository itself. processFile opens a
 * RepositoryTranslator for each and reports hits or errors to a MapListener. Its two flags decide
 * whether a missing or unconfigured repository throws, is reported, or is skipped silently.
 */
package org.tmatesoft.translator.cli;

import com.miratra.svngitkit.core.error.PatternException;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.fetch.Ref2;
import com.miratra.svngitkit.core.fetch.RepositoryLocation;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.SneakyThrows;

import org.eclipse.jgit.lib.PersonIdent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.registry.LicenseRecord;
import org.tmatesoft.translator.registry.SyncGroup;
import org.tmatesoft.translator.license.RegistryUrl;
import org.tmatesoft.translator.chook.RepositoryId;
import org.tmatesoft.translator.hook2.RepositoryTranslator;
import org.tmatesoft.translator.sync2.HooksInstaller;
import org.tmatesoft.translator.sync2.LicenseStore;
import org.tmatesoft.translator.process.Command;
import org.tmatesoft.translator.process.CommandDefinitionBuilder;
import org.tmatesoft.translator.util.Config2;
import org.tmatesoft.translator.util.UsageException;
import org.tmatesoft.translator.util.FormattedException;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.Version;
import org.tmatesoft.translator.process.TaskFactory;

public class MapCommand extends ConfigureCommandBase<MapOptions> {

  /**
   * Declares the three options MapOptions accepts; the command is built disabled.
   */
  public static final Command DESCRIPTOR = new CommandDefinitionBuilder().name("map") //$NON-NLS-1$
      .option(MapOptions.AUTHOR_OPTION)
      .option(MapOptions.PATHS_FILE_OPTION)
      .option(MapOptions.JSON_OPTION)
      .setEnabled(false).build();

  /**
   * Binds descriptor, options class and command class into one TaskFactory.
   */
  public static TaskFactory<MapOptions, ConfigureContext, MapCommand> runHooks() {
    return TaskFactory.create(DESCRIPTOR, MapOptions.class, MapCommand.class);
  }
  
  public MapCommand(@NotNull ConfigureContext context, @NotNull MapOptions options) {
    super(context, options);
  }

  @Override
  protected void run() throws TranslatorException {
    File repository = getOptions().getRepository();
    String userName = getOptions().getAuthor();
    // A paths file switches both output sides to the full six-field layout.
    boolean needFullMapping = getOptions().getPathsFile() != null;
  
    List<MapTarget> targetPaths = readTargets();
    MapField[] fromGitFields = getGitSideFields(needFullMapping);
    MapField[] toGitFields = getSvnSideFields(needFullMapping);
    
    MapWriter mapWriter = new MapWriter(getOutput(), fromGitFields, toGitFields, getOptions().isJsonOutput());
    // startMap and stopMap bracket all output; stopMap runs only if no exception escapes the
    // loops.
    mapWriter.startMap();
    
    if (repository == null) {
      // no specific repository is set up, use all repositories in configuration
      Set<File> mappedRepositories = collectConfiguredFiles(getConfig());
      for (File repositoryFile : mappedRepositories) {
        // rootFile false skips missing repositories silently, and listUnconfigured false
        // suppresses errors for unconfigured ones.
        processFile(getConfig(), targetPaths, repositoryFile, userName, false, false, mapWriter);
      }
    } else {
      // specific repository is set up, 
      // first look for repositories mapped under it, 
      // if nothing found then the given path is processed itself
      Collection<File> mappedRepositories = listMappedFiles(repository); 
      if (mappedRepositories.size() > 0) {
        for (File nestedRepository : mappedRepositories) {
          // Registered repositories: a missing one is skipped, but every open failure, including
          // "unconfigured", is reported.
          processFile(getConfig(), targetPaths, nestedRepository, userName, false, true, mapWriter);
        }
      } else {
        // The given path itself: a missing path or any open failure is thrown instead of reported.
        processFile(getConfig(), targetPaths, repository, userName, true, true, mapWriter);
      }
    }
    
    mapWriter.stopMap();
  }

  @NotNull
  private MapField[] getGitSideFields(boolean fullMapping) {
    // The short layout holds the repository path, Git ref and Git path; the SVN side swaps the
    // last two for SVN location URL and SVN path.
    return fullMapping ? getAllFields() : new MapField[] {MapField.GIT_REPOSITORY_PATH, MapField.GIT_REF, MapField.GIT_PATH};
  }
  
  @NotNull
  private MapField[] getSvnSideFields(boolean fullMapping) {
    return fullMapping ? getAllFields() : new MapField[] {MapField.GIT_REPOSITORY_PATH, MapField.SVN_LOCATION_URL, MapField.SVN_PATH};
  }
  
  @NotNull
  private MapField[] getAllFields() {
    return new MapField[] {MapField.GIT_REPOSITORY_PATH, MapField.SVN_LOCATION_URL, MapField.SVN_URL, MapField.SVN_PATH, MapField.GIT_REF, MapField.GIT_PATH};
  }

  @NotNull
  @SneakyThrows
  private List<MapTarget> readTargets() {
    // A path argument wins. Otherwise targets come from the paths file, one per non-blank trimmed
    // line; with neither, as in author mode, the list is empty.
    MapTarget argPath = getOptions().getPathArgument();
    if (argPath != null) {
      return Collections.singletonList(argPath);
    }
    
    List<MapTarget> result = new ArrayList<MapTarget>();
    File pathsFile = getOptions().getPathsFile();
    if (pathsFile != null) {
      if (!pathsFile.isFile()) {
        throw UsageException.create("'%s' is not a regular file or doesn't exist.", pathsFile);
      }
      try {
        // Splitting on "\n" leaves the "\r" of CRLF lines, which trim then removes.
        String[] fileLines = SVNFileUtil.readFile(pathsFile).split("\n");
        for (String line : fileLines) {
          line = line.trim();
          if (line.length() == 0) {
            continue;
          }
          MapTarget mapPath = MapTarget.parse(line);
          result.add(mapPath);
        }
      } catch (SVNException e) {
        throw TranslatorException.wrap(e);
      }
    }
    return result;
  }

  @NotNull
  public static Collection<File> listMappedFiles(@NotNull File repository) throws TranslatorException {
    // Returns the repositories registered in the repository's licenses file, or an empty list when
    // that file is absent or lists none.
    File licensesFile = HooksInstaller.forRepository(repository).getLicensesFile();
    if (!licensesFile.isFile()) {
      return Collections.emptyList();
    }
    LicenseStore store = new LicenseStore(licensesFile);
    List<File> repos = store.getRepositories();
    if (repos == null) {
      return Collections.emptyList();
    }
    return repos;
  }
  
  /**
   * Reports either an author mapping, when userName is set, or the mapping of each target path.
   * With rootFile a missing repository or an open failure throws. Otherwise a missing repository
   * is skipped, and an open failure is reported unless its message marks an unconfigured
   * repository and listUnconfigured is false.
   */
  @SneakyThrows
  public static void processFile(Config2 config, 
                                 @NotNull List<MapTarget> paths,
                                 @NotNull File repositoryFile, 
                                 @Nullable String userName,
                                 boolean rootFile,
                                 boolean listUnconfigured,
                                 @NotNull MapListener listener) {
    if (!repositoryFile.exists()) {
      if (rootFile) {
        throw FormattedException.create("'%s' doesn't exist.", repositoryFile);
      } else {
        // silent skip
        return;
      }
    }

    RepositoryTranslator translator;
    try {
      translator = RepositoryTranslator.open(repositoryFile, config);
    } catch (TranslatorException e) {
      if (rootFile) {
        throw e;
      }
      String message = e.getMessage();
      String productName = Version.getInstance().getProductName();
      // Unconfigured repositories are recognised by the two message texts with the product name
      // filled in. A null message counts as configured, so that error is reported.
      boolean unconfigured = message == null ? false : (message.contains(String.format("is not a %s configured repository", productName)) //$NON-NLS-1$
          || message.contains(String.format("is not a valid configured location; %s configuration file is missing", productName))); //$NON-NLS-1$
      if (listUnconfigured || !unconfigured) {
        listener.onError(repositoryFile, e);
      }
      return;
    }
    if (userName != null) {
      // The "Name <mail>" form is read as a Git identity. The name is the trimmed text before '<'
      // and the email is the text between '<' and the last '>', so "A B <ab@host>" gives "A B" and
      // "ab@host". A trailing '>' with no '<' ends processing with nothing reported.
      if (userName.trim().endsWith(">")) {
        int ltPos = userName.indexOf('<');
        int gtPos = userName.lastIndexOf('>');
        if (ltPos < 0 || gtPos < 0) {
          // no email
          return;
        }
        String personalName = userName.substring(0, ltPos).trim();
        String emailAddress = userName.substring(ltPos + 1, gtPos);
        PersonIdent gitUser = new PersonIdent(personalName, emailAddress);
        String mapping = translator.getSvnAuthor(gitUser);
        if (mapping != null) {
          // In both branches onMappedAuthor receives the SVN name second and the Git identity
          // third.
          listener.onMappedAuthor(repositoryFile, mapping, userName);
        }
      } else {
        // Without the angle-bracket form, userName is taken as an SVN name, and the Git identity
        // found for it is formatted as "name <email>".
        PersonIdent gitUser = translator.getGitAuthor(userName);
        if (gitUser != null) {
          String mapping = gitUser.getName() + " <" + gitUser.getEmailAddress() + ">";
          listener.onMappedAuthor(repositoryFile, userName, mapping);
        }
      }
    } else {
      // Each target is matched by the first field it has, in this order: SVN location, SVN path,
      // then Git repository together with Git path. A target with none of these, or with only one
      // of the Git pair, yields nothing.
      for (MapTarget path : paths) {
        String svnPath = path.getSvnPath();
        String gitPath = path.getGitPath();
        RepositoryLocation svnLocation = path.getSvnLocation();
        Ref2 gitRepository = path.getGitRepository();
        if (svnLocation != null) {
          // lookup git repo and address by SVN location
          Ref2 gitRepo = translator.getGitRepository(svnLocation);
          String gitMapping = translator.getGitPath(svnLocation);
          RepositoryLocation svnWcRoot = translator.getSvnRoot();
          // Only hits that have both a Git repository and a Git path are reported.
          if (gitRepo != null && gitMapping != null) {
            String invPath = translator.getSvnPath(gitRepo, gitMapping);
            listener.onSvnToGitMappedPath(repositoryFile, svnWcRoot, svnLocation, 
                Log.checkNotNull(invPath), gitRepo, gitMapping);
          }
        } else if (svnPath != null) {
          // or existing SVN location within WC
          Ref2 gitRepo = translator.getGitRepositoryBySvnPath(svnPath);
          String gitMapping = translator.getGitPathBySvnPath(svnPath);
          try {
            // The SVN location is built by appending the path to the translator's SVN root; a
            // PatternException there is rethrown wrapped.
            RepositoryLocation invLocation = translator.getSvnRoot().appendPath(svnPath);
            RepositoryLocation svnWcRoot = translator.getSvnRoot();
            if (gitRepo != null && gitMapping != null) {
              listener.onSvnToGitMappedPath(repositoryFile, svnWcRoot, invLocation, 
                  svnPath, gitRepo, gitMapping);
            }
          } catch (PatternException e) {
            throw TranslatorException.wrap(e);
          }
        } else if (gitRepository != null && gitPath != null) {
          // or git location
          String svnMapping = translator.getSvnPath(gitRepository, gitPath);
          RepositoryLocation svnWcRoot = translator.getSvnRoot();
          if (svnMapping != null) {
            listener.onGitToSvnMappedPath(repositoryFile, gitRepository, gitPath, 
                svnWcRoot, Log.checkNotNull(translator.getSvnLocation(gitRepository, gitPath)), svnMapping);
          }
        }
      }
    }
  }
  
  /**
   * Gathers the repository directories of every license record under both the primary and the
   * secondary root. Each record is validated before its repositories are read. The files are made
   * absolute and kept in a set, so a directory listed under several records appears once.
   */
  @NotNull
  public static Set<File> collectConfiguredFiles(@NotNull Config2 configuration) throws TranslatorException {
    RegistryUrl[] roots = new RegistryUrl[] { configuration.getPrimaryRoot(), configuration.getSecondaryRoot() };
    Set<File> files = new HashSet<File>();
    for (RegistryUrl root : roots) {
      SyncGroup group = configuration.getGroup(root);
      for (String key : group.getKeys()) {
        LicenseRecord record = group.get(key);
        record.validate();
        for (RepositoryId repoId : record.getRepositoryIds()) {
          File file = record.getRepositoryDirectory(repoId);
          if (file != null) {
            files.add(file.getAbsoluteFile());
          }
        }
      }
    }
    return files;
  }

}
