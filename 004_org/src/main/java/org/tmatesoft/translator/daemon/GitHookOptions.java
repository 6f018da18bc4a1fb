/*
 * Arguments of a Git hook call passed to the daemon: exactly two positional arguments, the
 * repository directory and a second file, plus the ref updates parsed from the command line's
 * input and its system properties. The constructor checks the argument count, and the ref updates
 * are parsed on first request.
 */
package org.tmatesoft.translator.daemon;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.process.CommandArguments;
import org.tmatesoft.translator.process.ParsedCommandLine;
import org.tmatesoft.translator.hook.CommitRecord;
import org.tmatesoft.translator.util.TranslatorException;

public class GitHookOptions implements CommandArguments {

  private final String commandName;
  private final File repositoryDir;
  private final File otherFile;
  private final ParsedCommandLine commandLine;
  private List<CommitRecord> changes;

  public GitHookOptions(@NotNull ParsedCommandLine commandLine) throws TranslatorException {
    this.commandLine = commandLine;

    commandName = commandLine.getCommandName();
    List<String> list = commandLine.getArguments();
    // Any count other than two, including zero, fails construction with a TranslatorException that
    // lists the given arguments.
    if (list.size() != 2) {
      throw TranslatorException.of("Invalid arguments for pre-commit hook %s.", list);
    }

    repositoryDir = new File(list.get(0));
    otherFile = new File(list.get(1));
  }

  @Override
  @Nullable
  public String getCommandName() {
    return commandName;
  }

  @NotNull
  protected File getRepositoryDir() {
    return repositoryDir;
  }

  @NotNull
  protected File getOtherFile() {
    return otherFile;
  }

  @NotNull
  public List<CommitRecord> getChanges() {
    // Parsed on the first call and cached, so later calls return the same list and the input is
    // read only once.
    if (changes == null) {
      changes = CommitRecord.parseList(getCommandLine().getInput());
    }
    return changes;
  }

  @Nullable
  public Map<String, String> getSystemProperties() {
    return getCommandLine().getSystemProperties();
  }

  @NotNull
  public ParsedCommandLine getCommandLine() {
    return commandLine;
  }

  // The names the 006 daemon hooks (PreReceiveHook, PostReceiveVersionCheck) use.

  /**
   * The repository the hook runs in (the first argument).
   */
  @NotNull
  public File getRepository() {
    return getRepositoryDir();
  }

  /**
   * Returns the same cached list as getChanges, so calling both methods parses the input only
   * once.
   */
  @NotNull
  public List<CommitRecord> getRefUpdates() {
    return getChanges();
  }

  /**
   * The hook's environment variables, sent as the request's properties.
   */
  @Nullable
  public Map<String, String> getEnvironmentVariables() {
    return getSystemProperties();
  }
}
