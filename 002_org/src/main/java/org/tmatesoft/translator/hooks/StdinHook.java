/*
 * Base for hooks fed by standard input. It resolves the target location, reads and caches the ref
 * changes, and runs HookRunner's execution only when some ref change needs syncing. resolveTarget
 * returns an existing layout when its run configuration file is readable; otherwise it builds a
 * SyncLocation, keeps it and returns its remote config, and subclasses read it through
 * getRepoLayout. The license check fails only when git is disabled in the error report.
 */
package org.tmatesoft.translator.hooks;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import lombok.SneakyThrows;

import org.tmatesoft.translator.config.LocationOptions;
import org.tmatesoft.translator.log.Log;
import org.tmatesoft.translator.process.DaemonConfig;
import org.tmatesoft.translator.repository.RepositoryLocation;
import org.tmatesoft.translator.repository.SyncLocation;
import org.tmatesoft.translator.subgit.SubGitLayout;
import org.tmatesoft.translator.util.ErrorReport;
import org.tmatesoft.translator.util.ErrorReportFileException;
import org.tmatesoft.translator.util.FileUtil;
import org.tmatesoft.translator.util.TranslatorException;

public abstract class StdinHook extends HookRunner {

  /**
   * Null until the first getRefChanges call, which reads standard input once.
   */
  private List refUpdates = null;
  /**
   * Set only by the fallback branch of resolveTarget.
   */
  private SyncLocation repoLayout = null;

  protected StdinHook(final DaemonConfig config, final RepositoryHook descriptor) {
    super(config, descriptor);
  }

  // location resolution

  @Override
  protected RepositoryLocation resolveTarget() {

    final SubGitLayout subgitRepo = SubGitLayout.open(((RepositoryHook) getArguments()).getRepository().getGitDir());
    // A readable run configuration decides the branch; otherwise the location is derived from the
    // repository.
    if (FileUtil.isReadableFile(subgitRepo.getRunConfigFile())) {
      return subgitRepo;
    }

    // no run configuration yet: derive the location from the repository

    this.repoLayout = SyncLocation.create(((RepositoryHook) getArguments()).getRepository(), getContext());
    return this.repoLayout.getRemoteConfig();
  }

  @Override
  protected void execute() throws TranslatorException {

    // When no change is syncable, the daemon is not contacted and the license checks in
    // HookRunner.execute are skipped.
    if (!hasSyncableRefs()) {
      Log.get().info("Skipping sync request: refs are out of repository layout");
      return;
    }

    super.execute();
  }

  private boolean hasSyncableRefs () {
    // An empty change list counts as syncable, so the daemon request still goes out.
    if (this.getRefChanges().isEmpty()) {
      return true;
    }

    for (GitLayoutChange refChange : (List<GitLayoutChange>) this.getRefChanges()) {
      // A ref is syncable if it requires sync itself, has the fixed prefix checked next, or
      // matches the git layout of any configured location; the first hit returns true.
      if (refChange.requiresSync()) {
        return true;
      }

      if (refChange.getRef().getName().startsWith("refs/subgit/")) {
        return true;
      }

      for (final LocationOptions locationOptions : (Set<LocationOptions>) getConfig().getLocationOptions()) {
        if (locationOptions.getGitLayout().matches(refChange.getRef())) {
          return true;
        }
      }
    }

    return false;
  }

  @Override
  protected void verifyLicense(final ErrorReport errorReport) throws ErrorReportFileException {
    // Only the git flag matters here; an error report with git enabled passes even when svn is
    // disabled.
    if (!errorReport.isGitEnabled()) {
      throw new ErrorReportFileException(getRepositoryRoot(), errorReport);
    }
  }

  // low-level operations

  protected List getRefChanges () {
    if (this.refUpdates == null) {
      this.refUpdates = this.readRefChanges();
    }

    return this.refUpdates;
  }

  @SneakyThrows
  protected List readLines(final InputStream input) {
    final List lines = new ArrayList();
    final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    while (true) {
      final int value;
      try {
        value = input.read();
      } catch (final IOException e) {
        // The IOException is converted to a TranslatorException and thrown without a checked
        // declaration through @SneakyThrows.
        throw TranslatorException.translate(e, "Failed to parse hook input");
      }

      if (value < 0) {
        return lines;
      }

      if (value != '\n') {
        buffer.write(value & 0xFF);
        continue;
      }

      String line;
      try {
        line = new String(buffer.toByteArray(), "UTF-8");
      } catch (final UnsupportedEncodingException e) {
        // Falls back to the platform default charset if UTF-8 is reported as unsupported.
        line = new String(buffer.toByteArray());
      }

      lines.add(line);
      // The buffer is cleared so each line holds only its own bytes.
      buffer.reset();
    }
  }

  /**
   * Default parsing has no empty-input check; PreReceiveHook overrides it to reject empty input.
   */
  protected List readRefChanges() {
    final List lines = this.readLines(System.in);
    return GitLayoutChange.parse(lines);
  }

  protected SyncLocation getRepoLayout () {
    return this.repoLayout;
  }

}
