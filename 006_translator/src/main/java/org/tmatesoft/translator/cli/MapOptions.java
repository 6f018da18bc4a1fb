/*
 * Parses and checks the map command's arguments: the author, paths-file and json options plus up
 * to two positional targets. The targets are read either as a query path followed by a repository,
 * or as a repository alone.
 */
package org.tmatesoft.translator.cli;

import java.io.File;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.process.CommandLine;
import org.tmatesoft.translator.process.CommandOption;
import org.tmatesoft.translator.process.CommandParser;
import org.tmatesoft.translator.util.UsageException;
import org.tmatesoft.translator.util.TranslatorException;

public class MapOptions extends CommandParser implements RepositoryOptions {

  public static final CommandOption AUTHOR_OPTION = CommandOption.create("author", null, true); //$NON-NLS-1$
  public static final CommandOption PATHS_FILE_OPTION = CommandOption.create("paths-file", null, true); //$NON-NLS-1$
  public static final CommandOption JSON_OPTION = CommandOption.create("json", null, false); //$NON-NLS-1$
  
  public MapOptions(@NotNull CommandLine context) throws TranslatorException {
    super(context);
  }

  @NotNull
  @Override
  protected CommandOption lookupOption(@NotNull String optionName, boolean hasArgument) {
    // Only options declared in MapCommand.DESCRIPTOR are recognised.
    return findOption(optionName, hasArgument, MapCommand.DESCRIPTOR.getOptions());
  }

  @Override
  protected void configure() throws UsageException {
    if (!hasAuthorOption()) {
      if (getTargets().isEmpty() && getPathsFile() == null) {
        throw UsageException.create("Neither repository neither query SVN URL nor path specified."); //$NON-NLS-1$
      }
      if (getTargets().size() > 2) {
        throw UsageException.create("Wrong number of arguments (1 or 2 arguments expected)."); //$NON-NLS-1$
      }
    } else {
      if (getTargets().size() > 1) {
        throw UsageException.create("Wrong number of targets (0 or 1 targets expected when '%s' option is specified).", AUTHOR_OPTION.getName()); //$NON-NLS-1$
      }
    }
    if (getPathsFile() != null) {
      if (hasAuthorOption()) {
        throw UsageException.create("'%s' and '%s' options can't be specified at the same time", AUTHOR_OPTION.getName(), PATHS_FILE_OPTION.getName()); //$NON-NLS-1$
      }
      if (getTargets().size() > 1) {
        throw UsageException.create("Wrong number of targets (0 or 1 targets expected when '%s' option is specified: optional repository path).", PATHS_FILE_OPTION.getName()); //$NON-NLS-1$
      }
    }
  }

  private boolean hasAuthorOption() {
    return getValue(AUTHOR_OPTION) != null;
  }
  
  /**
   * Null in author or paths-file mode; otherwise the first target is the query, which configure
   * guarantees exists.
   */
  public MapTarget getPathArgument() {
    if (hasAuthorOption() || getPathsFile() != null) {
      return null;
    }
    List<String> targets = getTargets();
    assert !targets.isEmpty();
    return MapTarget.parse(targets.get(0));
  }

  @Override
  public File getRepository() {
    List<File> files = getTargetFiles();
    if (hasAuthorOption()) {
      if (files.size() < 1) {
        return null;
      }
      return files.get(0);
    }
    if (getPathsFile() != null) {
      if (files.size() < 1) {
        return null;
      }
      return files.get(0);
    }
    if (files.size() < 2) {
      return null;
    }
    return files.get(1);
  }

  public String getAuthor() {
    return getValue(AUTHOR_OPTION);
  }

  /**
   * The path is not checked here; readTargets rejects one that is not a regular file.
   */
  public File getPathsFile() {
    String path = getValue(PATHS_FILE_OPTION);
    if (path == null) {
      return null;
    }
    return new File(path);
  }

  public boolean isJsonOutput() {
    return isSet(JSON_OPTION);
  }
  
}
