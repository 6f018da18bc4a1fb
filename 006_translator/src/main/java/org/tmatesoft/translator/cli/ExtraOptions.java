/*
 * Declares the install command's six extra options and reads them through the ConfigSource base
 * class, which finds an option by name through getOption. The boolean accessors only test whether
 * an option is present. getRebuildRevision parses the rebuild-from-revision value and turns a
 * usage error into a logged -1. validate runs the base checks and then refuses clone, and also
 * refuses rebuild paired with rebuild-from-revision, recover or refetch, and refetch paired with
 * rebuild-from-revision. The last three getters give the options the names an installer reads, and
 * return fixed defaults for settings and policy.
 */
package org.tmatesoft.translator.cli;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.logging.Logger2;
import org.tmatesoft.translator.process.CommandOption;
import org.tmatesoft.translator.util.UsageException;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.process.CommandLine;

public class ExtraOptions extends ConfigSource {

  public static final CommandOption cloneOption = CommandOption.create("clone", null, true, false);
  public static final CommandOption rebuildOption = CommandOption.create("rebuild", null, false);
  public static final CommandOption recoverOption = CommandOption.create("recover", null, false, false);
  public static final CommandOption rebuildFromRevisionOption = CommandOption.create("rebuild-from-revision", null, true, false);
  public static final CommandOption refetchOption = CommandOption.create("refetch", null, false, false);
  public static final CommandOption noTranslateOption = CommandOption.create("no-translate", null, false, false);

  public ExtraOptions(@NotNull CommandLine arguments) throws TranslatorException {
    super(arguments);
  }

  @Override
  @NotNull
  protected CommandOption getOption(@NotNull String name, boolean required) {
    // findOption is handed exactly these six options, so an option declared above but left out of
    // this list is not among those it is given to search.
    return findOption(name, required, Arrays.asList(cloneOption, rebuildOption, rebuildFromRevisionOption, refetchOption, recoverOption, noTranslateOption));
  }

  public boolean isRebuild() {
    return hasOption(rebuildOption);
  }

  public boolean isRecover() {
    return hasOption(recoverOption);
  }

  private boolean isClone() {
    return hasOption(cloneOption);
  }

  /**
   * A usage error is logged and folded into -1, the same value parseRevision gives for an absent
   * option. For example, a value of abc is logged and read as -1, so callers never see the
   * exception.
   */
  public long getRebuildRevision() {
    try {
      return parseRevision(rebuildFromRevisionOption);
    } catch (UsageException factory) {
      Logger2.getInstance().logException(factory);
      return -1;
    }
  }

  public boolean isRefetch() {
    return hasOption(refetchOption);
  }

  public boolean isNoTranslate() {
    return hasOption(noTranslateOption);
  }

  @Override
  protected void validate() throws UsageException {
    // Base checks run first, so their errors are reported before any conflict found here.
    super.validate();
    // clone stays registered on the install command so that it parses, and it is then refused here
    // with a deprecation message.
    if (isClone()) {
      throw UsageException.create("Option --%s is deprecated", cloneOption.getName());
    }
    // Only a revision that parsed counts as given here: an absent option and an unparseable one
    // both come back as -1.
    if (isRebuild() && getRebuildRevision() != -1) {
      throw UsageException.create("Options --%s and --%s cannot be specified simultaneously",
              rebuildFromRevisionOption.getName(), rebuildOption.getName());
    }
    if (isRebuild() && isRecover()) {
      throw UsageException.create("Options --%s and --%s cannot be specified simultaneously",
              rebuildOption.getName(), recoverOption.getName());
    }
    if (isRefetch() && getRebuildRevision() != -1) {
      throw UsageException.create("Options --%s and --%s cannot be specified simultaneously",
              rebuildFromRevisionOption.getName(), refetchOption.getName());
    }
    if (isRebuild() && isRefetch()) {
      throw UsageException.create("Options --%s and --%s cannot be specified simultaneously",
              refetchOption.getName(), rebuildOption.getName());
    }
  }

  /**
   * A missing value gives -1. "12" gives 12, while "-3" and "abc" both throw UsageException. Values
   * below zero are rejected, so -1 cannot be confused with a real revision.
   */
  private long parseRevision(CommandOption option) throws UsageException {
    String revisionValue = getValue(option);
    if (revisionValue != null) {
      try {
        final long revision = Long.parseLong(revisionValue);
        if (revision < 0) {
          throw UsageException.create("Revision must be a positive number.");
        }
        return revision;
      } catch (NumberFormatException e) {
        throw UsageException.create("Invalid revision specified: " + e.getMessage());
      }
    }
    return -1;
  }

  // The names under which the install tasks read these options (hook2.BaseInstaller.applyOptions;
  // the same mapping as the 002 twin command.RepositoryCommand).

  public boolean isForceRecover() {
    // Recover is the only input, so force-recover is true exactly when --recover is present.
    return isRecover();
  }

  /**
   * No verification reporter is given on the command line; the commands set their own.
   */
  @NotNull
  public ServerSettings getSettings() {
    return ServerSettings.DEFAULT;
  }

  /**
   * No cancellation policy is given on the command line; the commands set their own.
   */
  @NotNull
  public org.tmatesoft.translator.hook2.ConflictPolicy getPolicy() {
    return org.tmatesoft.translator.hook2.ConflictPolicy.DEFAULT;
  }
}
