/*
 * Handles the pre-receive hook in two stages. First, it rejects a push that deletes the
 * checked-out branch of a mapped Git repository, unless that repository's
 * receive.denyDeleteCurrent allows it. Second, it opens a sync queue on the repository and routes
 * the ref changes through it, reporting progress through a SyncProgressReporter. findMatchingRef
 * and canonicalize pick the configured location whose directory matches the hook's Git directory.
 * The match ignores a trailing .git and, as a fallback, letter case.
 */
package org.tmatesoft.translator.daemon;

import com.miratra.svngitkit.core.errors.GitException;
import com.miratra.svngitkit.core.internal.GitConfig;
import com.miratra.svngitkit.core.internal.GitRef;
import com.miratra.svngitkit.core.internal.GitRepository;
import com.miratra.svngitkit.core.model.GitRefName;
import com.miratra.svngitkit.core.model.GitSession;
import com.miratra.svngitkit.core.model.RefBinding;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import lombok.SneakyThrows;

import org.tmatesoft.translator.hooks.GitLayoutChange;
import org.tmatesoft.translator.process.Command;
import org.tmatesoft.translator.process.CommandBuilder;
import org.tmatesoft.translator.process.CommandDescriptor;
import org.tmatesoft.translator.process.ProcessFactory;
import org.tmatesoft.translator.repository.AbstractRepository;
import org.tmatesoft.translator.repository.EditorSink;
import org.tmatesoft.translator.repository.RepositoryLayout;
import org.tmatesoft.translator.repository.SyncLocation;
import org.tmatesoft.translator.sync.SyncListener;
import org.tmatesoft.translator.util.MessageException2;
import org.tmatesoft.translator.util.TranslationException;

public class PreReceiveHook extends ReceiveHookBase {

  private static final Command PRE_RECEIVE_KIND = new CommandBuilder()
      .name("pre-receive")
      .build();

  /**
   * Config section and key read from each mapped repository's Git config; both are also quoted in
   * the rejection message.
   */
  public static final String RECEIVE_SECTION = "receive";
  public static final String DENY_DELETE_CURRENT = "denyDeleteCurrent";

  /**
   * Values of denyDeleteCurrent that, compared case-insensitively, let the delete through. Any
   * other value, such as true, or an unset key leads on to the current-branch check.
   */
  public static final String IGNORE = "ignore";
  public static final String WARN = "warn";
  public static final String TRUE_VALUE = "true";
  public static final String FALSE_VALUE = "false";

  public static CommandDescriptor descriptor() {
    return ProcessFactory.describe(PRE_RECEIVE_KIND, PreReceiveArguments.class, PreReceiveHook.class);
  }

  public PreReceiveHook(CommandContext ctx, PreReceiveArguments arguments) {
    super(ctx, arguments);
  }

  @SneakyThrows
  @Override
  public void execute() {
    AbstractRepository repository = getRepository();
    List<GitLayoutChange> changes = getRefUpdates();

    Collection<GitRefName> deletedNames = collectDeletedNames(changes);
    if (deletedNames.size() > 0) {
      GitRefName deletedCurrentBranch = findDeletedCurrentBranch(repository, deletedNames);
      if (deletedCurrentBranch != null) {
        throw new MessageException2("Cannot delete '%s' reference because deleting of the current branch is not allowed.\nYou can set '%s.%s' to 'warn' or to 'ignore' to overcome this restriction.",
            deletedCurrentBranch.getName(), RECEIVE_SECTION, DENY_DELETE_CURRENT);
      }
    }

    SyncQueue syncQueue = openSyncQueue(repository.createRepositoryHandle());
    SyncProgressReporter listener = new SyncProgressReporter(getSink(), getConfig());
    // The first passing test wins. A list that passes allTags goes to fetchChanges with the
    // reporter as a SyncListener, and one that passes allBranches goes with it as a MessageSink.
    // The casts choose between the fetchChanges overloads.
    if (allTags(changes)) {
      syncQueue.fetchChanges((SyncListener) listener);
    } else if (allBranches(changes)) {
      syncQueue.fetchChanges((MessageSink) listener);
    } else {
      // findMatchingRef can return null, and that null is passed to pushRefs as is.
      SyncLocation location = findMatchingRef(repository);
      syncQueue.pushRefs(location, changes, listener);
    }
  }

  /**
   * Returns the sole location when exactly one is configured; otherwise it compares canonical
   * directories. An exact match returns at once, even after case-only matches. Paths equal only
   * when case is ignored are collected, and exactly one such path is returned. Example: hook
   * directory /srv/Repo/.git becomes /srv/Repo and matches location /srv/repo by case only. Zero
   * locations, no match, or two case-only matches all give null.
   */
  private SyncLocation findMatchingRef(AbstractRepository repository) {
    List<SyncLocation> locations = repository.locationsFor(getConfig());
    if (locations.isEmpty()) {
      return null;
    }

    if (locations.size() == 1) {
      return locations.get(0);
    }

    List<SyncLocation> ambiguousLocations = new ArrayList<SyncLocation>();
    File gitDirectory = canonicalize(getArguments().getGitDirectory());
    for (SyncLocation location : locations) {
      File currentDirectory = canonicalize(location.getLocator().getDirectory());
      if (gitDirectory.equals(currentDirectory)) {
        return location;
      } else if (gitDirectory.getAbsolutePath().equalsIgnoreCase(currentDirectory.getAbsolutePath())) {
        ambiguousLocations.add(location);
      }
    }

    if (ambiguousLocations.isEmpty()) {
      return null;
    }

    if (ambiguousLocations.size() == 1) {
      return ambiguousLocations.get(0);
    }

    return null;
  }

  /**
   * Prefers the canonical path and falls back to the absolute one if resolving fails. It then
   * drops a final .git component in any letter case, so a .git directory and its work tree compare
   * equal; for example, /a/b/.git becomes /a/b.
   */
  private File canonicalize(File file) {
    try {
      file = file.getCanonicalFile();
    } catch (IOException e) {
      file = file.getAbsoluteFile();
    }

    if (".git".equalsIgnoreCase(file.getName())) {
      file = file.getParentFile();
    }

    return file.getAbsoluteFile();
  }

  private Collection<GitRefName> collectDeletedNames(List<GitLayoutChange> changes) {
    List<GitRefName> names = new ArrayList<GitRefName>();
    for (GitLayoutChange change : changes) {
      if (change.isDeleted()) {
        names.add(change.getRef());
      }
    }
    return names;
  }

  // Returns a deleted ref that is the current branch of a mapped Git repository
  // whose receive.denyDeleteCurrent setting does not allow deleting it.
  @SneakyThrows
  private static GitRefName findDeletedCurrentBranch(final AbstractRepository repository, final Collection<GitRefName> deletedNames) {
    // Locations come from the repository's own config model, not from the hook's config used by
    // findMatchingRef.
    final List<SyncLocation> locations = repository.locationsFor(repository.getConfigModel());

    for (SyncLocation location : locations) {
      RepositoryLayout layout = location.getSvnLocation().getRootLayout();
      // A location whose root layout binds none of the deleted refs is skipped. Only repositories
      // that map a deleted ref have their Git config loaded.
      boolean containsAny = false;
      for (GitRefName name : deletedNames) {
        RefBinding binding = layout.findBindingByRef(name);
        if (binding != null) {
          containsAny = true;
        }
      }

      if (!containsAny) {
        continue;
      }

      // The session is closed in finally on every continue, return or throw path.
      final GitSession session = location.openSession(EditorSink.DEFAULT, null);
      try {
        GitRepository config = session.getRepository();
        GitConfig configFile = config.getConfig();
        configFile.load();

        String denyDeleteCurrent = configFile.getString(RECEIVE_SECTION, null, DENY_DELETE_CURRENT);
        if (denyDeleteCurrent != null
            && (IGNORE.equalsIgnoreCase(denyDeleteCurrent)
                || WARN.equalsIgnoreCase(denyDeleteCurrent)
                || FALSE_VALUE.equalsIgnoreCase(denyDeleteCurrent))) {
          continue;
        }

        // A missing or detached HEAD has no current branch to protect, so such a location passes.
        GitRef currentBranch = config.getRef(GitRefName.HEAD);
        if (currentBranch == null || !currentBranch.isSymbolic()) {
          continue;
        }

        GitRefName targetRef = currentBranch.getTargetName();
        // The first location whose HEAD target is among the deleted names decides the result; a
        // GitException is rethrown wrapped.
        if (!deletedNames.contains(targetRef)) {
          continue;
        }

        return targetRef;
      } catch (GitException e) {
        throw TranslationException.wrap(e);
      } finally {
        session.close();
      }
    }

    return null;
  }

  private List<GitLayoutChange> getRefUpdates() {
    return getArguments().getRefUpdates();
  }
}
