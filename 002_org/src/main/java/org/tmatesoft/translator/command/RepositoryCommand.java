/*
 * Defines and validates the repository-level options of the install command on top of
 * ConfigureOptions. findOption resolves the six option names, and initialize rejects incompatible
 * pairs once the parent's own checks pass. The getters turn parsed values into files, flags and a
 * revision number. The rebuild-from-revision value is parsed anew on each call, with -1 standing
 * for no revision.
 */
package org.tmatesoft.translator.command;

import java.io.File;
import java.util.Arrays;

import org.tmatesoft.translator.log.Log;
import org.tmatesoft.translator.process.CommandLineInput;
import org.tmatesoft.translator.process.CommandOption;
import org.tmatesoft.translator.util.FormattedMessageException;
import org.tmatesoft.translator.util.TranslatorException;

public class RepositoryCommand extends ConfigureOptions {
  public static final CommandOption cloneOption = CommandOption.create("clone", null, true, false);
  public static final CommandOption rebuildOption = CommandOption.create("rebuild", null, false);
  public static final CommandOption recoverOption = CommandOption.create("recover", null, false, false);
  public static final CommandOption rebuildFromRevisionOption = CommandOption.create("rebuild-from-revision", null, true, false);
  public static final CommandOption refetchOption = CommandOption.create("refetch", null, false, false);
  public static final CommandOption noTranslateOption = CommandOption.create("no-translate", null, false, false);

  public RepositoryCommand(CommandLineInput commandInput) throws TranslatorException {
    super(commandInput);
  }

  @Override
  protected CommandOption findOption(String optionName, boolean isLongOption) {
    // There is no fallback to super.findOption here, unlike AuthOptionsCommand, which falls back
    // to this method.
    return findOptionIn(optionName, isLongOption, Arrays.asList(cloneOption, rebuildOption, rebuildFromRevisionOption, refetchOption, recoverOption, noTranslateOption));
  }

  public File getCloneTarget() {
    final String path = getValue(cloneOption);
    // A relative path is resolved against the working directory, so repo run from /work gives
    // /work/repo; without the option the result is null.
    return path != null ? new File(path).getAbsoluteFile() : null;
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

  public long getRebuildFromRevision() {
    try {
      // An absent option and an unparsable or negative value both give -1, the latter after
      // logging, so callers cannot tell them apart.
      return parseRevision(rebuildFromRevisionOption);
    } catch (FormattedMessageException e) {
      Log.getInstance().logException(e);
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
  protected void initialize() throws FormattedMessageException {
    super.initialize();

    // Pairs are checked in order and the first match throws, so rebuild with both clone and
    // refetch reports the clone/rebuild conflict.
    if (isRebuild() && isClone()) {
      throw FormattedMessageException.create("Options --%s and --%s cannot be specified simultaneously", cloneOption.getLongName(), rebuildOption.getLongName());
    }

    // Since an unparsable value yields -1, rebuild combined with an unparsable
    // rebuild-from-revision value passes this check.
    if (isRebuild() && getRebuildFromRevision() != -1) {
      throw FormattedMessageException.create("Options --%s and --%s cannot be specified simultaneously", rebuildFromRevisionOption, rebuildOption);
    }

    if (isRebuild() && isRecover()) {
      throw FormattedMessageException.create("Options --%s and --%s cannot be specified simultaneously", rebuildOption, recoverOption);
    }

    if (isClone() && getRebuildFromRevision() != -1) {
      throw FormattedMessageException.create("Options --%s and --%s cannot be specified simultaneously", rebuildFromRevisionOption, cloneOption);
    }

    if (isRefetch() && getRebuildFromRevision() != -1) {
      throw FormattedMessageException.create("Options --%s and --%s cannot be specified simultaneously", rebuildFromRevisionOption, refetchOption);
    }

    if (isRebuild() && isRefetch()) {
      throw FormattedMessageException.create("Options --%s and --%s cannot be specified simultaneously", refetchOption, rebuildOption);
    }

    if (isClone() && isRefetch()) {
      throw FormattedMessageException.create("Options --%s and --%s cannot be specified simultaneously", refetchOption, cloneOption);
    }
  }

  /**
   * Returns the parsed value when it is zero or more, and -1 when the option is absent. For
   * example, "0" gives 0, "-3" fails with the positive-number message, and "12x" fails with the
   * invalid-revision message.
   */
  private long parseRevision(CommandOption option) throws FormattedMessageException {
    final String revision = getValue(option);
    if (revision != null) {
      try {
        final long number = Long.parseLong(revision);
        if (number >= 0) {
          return number;
        }
        // This exception is not a NumberFormatException, so the catch below does not take it and
        // it leaves the method unchanged.
        throw FormattedMessageException.create("Revision must be a positive number.");
      } catch (NumberFormatException e) {
        throw FormattedMessageException.create("Invalid revision specified: " + e.getMessage());
      }
    }
    return -1;
  }

  // The names under which the installers read the same options.

  /**
   * The revision to rebuild from, or -1.
   */
  public long getMinRevision() {
    return getRebuildFromRevision();
  }

  public boolean isForceRecover() {
    return isRecover();
  }

  /**
   * Options name no listener: the installer reports to the default one until a reporter is set.
   */
  public ExtendedListener getExtendedListener() {
    return ExtendedListener.DEFAULT;
  }

  /**
   * getRepositoryFile and getDirectory both return getFile(), so they always agree.
   */
  public File getRepositoryFile() {
    return getFile();
  }

  public File getDirectory() {
    return getFile();
  }

  public String getCommandName() {
    return commandName();
  }
}
