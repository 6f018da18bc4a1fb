/*
 * Turns sync events into console lines written to the wrapped MessageSink. Start events print a
 * heading and reset the counters, and RevisionProgress sets the revision range. Each
 * TranslationRecord or SkippedCommit advances the position and prints one line with an optional
 * progress prefix. End events print ref updates, recovery status or the overall result. The
 * counters and currentRevision are mutable fields carried between handler calls, so one instance
 * follows one stream of events in order.
 */
package org.tmatesoft.translator.daemon;

import com.miratra.svngitkit.core.fetch.BranchBinding;
import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.fetch.Ref2;

import java.util.Arrays;
import java.util.List;

import org.tmatesoft.translator.config.LocationOptions;
import org.tmatesoft.translator.config.RepositoryConfig;
import org.tmatesoft.translator.hooks.GitLayoutChange;
import org.tmatesoft.translator.log.Log;
import org.tmatesoft.translator.sync.DoneSyncing;
import org.tmatesoft.translator.sync.DoneUnsyncedCommits;
import org.tmatesoft.translator.sync.RevisionProgress;
import org.tmatesoft.translator.sync.SkippedCommit;
import org.tmatesoft.translator.sync.SyncCompleted;
import org.tmatesoft.translator.sync.SyncListener;
import org.tmatesoft.translator.sync.TranslationRecord;
import org.tmatesoft.translator.sync.TryingToSync;
import org.tmatesoft.translator.sync.TryingUnsyncedCommits;
import org.tmatesoft.translator.process.ConsolePrinter;
import org.tmatesoft.translator.chook.SyncDirection;

public class SyncProgressReporter implements MessageSink, SyncListener {

  /**
   * Number of hex digits kept when commit ids are abbreviated.
   */
  public static final int ABBREV_LENGTH = 7;

  private final MessageSink listener;
  private final RepositoryConfig context;

  /**
   * Last revision seen; unlike the counters, it survives resetCounters, and -1 means none yet.
   */
  private long currentRevision;
  /**
   * Position within startRevision..endRevision, used by the progress prefix; -1 in either bound
   * turns the prefix off.
   */
  private long currentIndex;
  private long startRevision;
  private long endRevision;

  public SyncProgressReporter(MessageSink listener, RepositoryConfig context) {
    this.listener = listener;
    this.context = context;
    this.currentRevision = -1;
    resetCounters();
  }

  private void resetCounters() {
    currentIndex = 0;
    startRevision = -1;
    endRevision = -1;
  }

  private String shortHash(CommitId commit) {
    return commit.getObjectId().abbreviate(ABBREV_LENGTH).name();
  }

  /**
   * Looks up a binding by the given name in the configured location's layout and returns its Git
   * reference name. A null name, location or binding yields an empty string.
   */
  private String refLabel(String refName) {
    if (refName == null) {
      return "";
    }

    final LocationOptions location = context.getLocation();
    if (location == null) {
      return "";
    }

    final BranchBinding binding = location.getLayout().findByRefName(refName);
    if (binding == null) {
      return "";
    }

    return binding.getGitReference().getName();
  }

  /**
   * Removes at most one leading and one trailing slash: /trunk/ gives trunk, //a gives /a, and
   * null gives an empty string.
   */
  private String trimSlashes(String path) {
    if (path == null) {
      return "";
    }

    if (path.startsWith("/")) {
      path = path.substring("/".length());
    }

    if (path.endsWith("/")) {
      path = path.substring(0, path.length() - "/".length());
    }

    return path;
  }

  /**
   * Builds dashes as wide as the revision label so that skipped lines line up with translated
   * ones. For example, currentRevision 42 gives r42, so three dashes are followed by [skipped]; a
   * negative revision counts as r0.
   */
  private String skippedLabel() {
    String name;
    if (currentRevision >= 0) {
      name = "r" + currentRevision;
    } else {
      name = "r0";
    }

    StringBuilder label = new StringBuilder();
    for (int i = 0; i < name.length(); ++i) {
      label.append("-");
    }
    label.append(" [skipped]");

    return label.toString();
  }

  @Override
  public void handle(TryingToSync message) {
    if (message.getDirection() == SyncDirection.GIT_TO_SVN) {
      write("Sending commits to SVN repository:");
    } else {
      write("Fetching revisions from SVN repository:");
    }
    resetCounters();
  }

  /**
   * Git-to-SVN progress leaves currentRevision untouched; SVN-to-Git progress also moves it to the
   * starting revision.
   */
  @Override
  public void handle(RevisionProgress message) {
    if (message.getDirection() == SyncDirection.GIT_TO_SVN) {
      resetCounters();
      startRevision = message.getFromRevision();
      currentIndex = message.getFromRevision();
      endRevision = message.getToRevision();
    } else {
      resetCounters();
      startRevision = message.getFromRevision();
      currentIndex = message.getFromRevision();
      endRevision = message.getToRevision();
      currentRevision = message.getFromRevision();
    }
  }

  @Override
  public void handle(TranslationRecord message) {
    // Git-to-SVN records advance the index by one each, while SVN-to-Git records set the index to
    // the record's revision directly.
    if (message.getDirection() == SyncDirection.GIT_TO_SVN) {
      currentIndex++;
      log("  %s%s => r%d %s",
          progressPrefix(), shortHash(message.getCommitId()), message.getRevision(), trimSlashes(message.getPath()));
    } else {
      currentIndex = message.getRevision();
      log("  %sr%d => %s %s",
          progressPrefix(), message.getRevision(), shortHash(message.getCommitId()), refLabel(message.getPath()));
    }
    currentRevision = message.getRevision();
  }

  /**
   * Returns a right-aligned done/total prefix, or empty when no range is set or the range spans at
   * most one revision. The end is raised if the index has passed it. Example: start 100, end 250,
   * index 105 give total [150/150] and actual [5/150]. The actual string is two characters
   * shorter, so two spaces are prepended.
   */
  private String progressPrefix() {
    if (startRevision < 0 || endRevision < 0) {
      return "";
    }

    if (currentIndex > endRevision) {
      endRevision = currentIndex;
    }

    long revisionDelta = Math.abs(endRevision - startRevision);
    if (revisionDelta <= 1) {
      return "";
    }

    String total = "[" + revisionDelta + "/" + revisionDelta + "]  ";
    String actual = "[" + Math.abs(currentIndex - startRevision) + "/" + revisionDelta + "]  ";


    StringBuilder padding = new StringBuilder();
    for (int i = 0; i < Math.abs(total.length() - actual.length()); ++i) {
      padding.append(' ');
    }
    padding.append(actual);

    return padding.toString();
  }

  @Override
  public void handle(SkippedCommit message) {
    // A skip advances the index but not currentRevision, so its dash width follows the last
    // translated revision.
    currentIndex++;
    log("  %s%s => %s", progressPrefix(), shortHash(message.getCommit()), skippedLabel());
  }

  @Override
  public void handle(TryingUnsyncedCommits message) {
    if (message.getDirection() == SyncDirection.GIT_TO_SVN) {
      write("Recovering unsynced commits:");
    }
    resetCounters();
  }

  @Override
  public void handle(DoneUnsyncedCommits message) {
    // An empty remaining-commits list counts as a successful recovery; ref updates print only when
    // there are some.
    if (message.getDirection() == SyncDirection.GIT_TO_SVN) {
      if (message.getCommits().isEmpty()) {
        write("Unsynced commits were successfully recovered");
      } else {
        write("Failed to recover unsynced commits");
      }
      if (!message.getRefs().isEmpty()) {
        printRefUpdates(message.getRefs());
      }
    }
    resetCounters();
  }

  @Override
  public void handle(DoneSyncing message) {
    // Only SVN-to-Git runs list ref updates; a null or empty list prints up to date instead.
    if (message.getDirection() == SyncDirection.SVN_TO_GIT) {
      printRefUpdates(message.getRefs());
    }
    resetCounters();
  }

  private void printRefUpdates(List<GitLayoutChange> layoutChanges) {
    if (layoutChanges == null || layoutChanges.isEmpty()) {
      write("  up to date");
    } else {
      StringBuilder updates = new StringBuilder();
      updates.append("Updating refs:");
      for (GitLayoutChange change : layoutChanges) {
        updates.append('\n');
        appendRefUpdate(updates, change);
      }
      write(updates.toString());
    }
  }

  /**
   * Created refs show their kind and mapped path, deleted refs show only their name, and updated
   * refs show abbreviated old..new ids; unchanged refs add nothing.
   */
  private void appendRefUpdate(StringBuilder builder, GitLayoutChange change) {
    if (change.isUnchanged()) {
      return;
    }

    if (change.isCreate()) {
      builder.append("* [new ");
      if (change.getRef().isTag()) {
        builder.append("tag]         ");
      } else {
        builder.append("branch]      ");
      }
      builder.append(describeCommit(change.getRef()));
      builder.append(" -> ").append(fallbackName(change.getRef()));
    } else if (change.isDelete()) {
      builder.append("- [deleted]         ").append(fallbackName(change.getRef()));
    } else {
      builder.append("  ")
          .append(shortHash(change.getOldId()))
          .append("..")
          .append(shortHash(change.getNewId()))
          .append("  ")
          .append(describeCommit(change.getRef()))
          .append(" -> ")
          .append(fallbackName(change.getRef()));
    }
  }

  /**
   * Uses the binding's path with slashes trimmed when the layout maps the ref; otherwise it uses
   * the branch short name, the tag name or toString.
   */
  private String describeCommit(Ref2 ref) {
    final LocationOptions location = context.getLocation();
    if (location == null) {
      return fallbackName(ref);
    }

    final BranchBinding binding = location.getLayout().findBinding(ref);
    if (binding == null) {
      return fallbackName(ref);
    }

    return trimSlashes(binding.getPath());
  }

  private String fallbackName(Ref2 ref) {
    if (ref.isBranch()) {
      return ref.getShortName();
    } else if (ref.isTag()) {
      return ref.getTagName();
    } else {
      return ref.toString();
    }
  }

  @Override
  public void handleError(DoneSyncing message, Throwable error) {
  }

  @Override
  public void handle(SyncCompleted message) {
    if (message.getRemainingCommits().isEmpty()) {
      write("Sync completed successfully");
    } else {
      write(ConsolePrinter.formatUnsyncedCommits(message.getRemainingCommits()));
    }
  }

  /**
   * Null messages are dropped instead of being passed on.
   */
  @Override
  public void write(String message) {
    if (message != null) {
      listener.write(message);
    }
  }

  /**
   * Formats only when arguments are present, so a pattern with no arguments is written unchanged.
   * A formatting failure is logged, and the raw pattern is written in place of the formatted text.
   */
  private void log(String pattern, Object... args) {
    String logMessage;
    if (args != null && args.length != 0) {
      try {
        logMessage = String.format(pattern, args);
      } catch (Throwable e) {
        Log.getInstance().log(pattern, "Failed to format message: %s; args: %s", pattern, Arrays.toString(args));
        logMessage = pattern;
      }
    } else {
      logMessage = pattern;
    }

    listener.write(logMessage);
  }
}
