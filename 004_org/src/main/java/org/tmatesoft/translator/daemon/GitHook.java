package org.tmatesoft.translator.daemon;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.config.SvnGitSettings;
import org.tmatesoft.translator.hook.CommitRecord;
import org.tmatesoft.translator.hook2.RepositoryAccess;

/**
 * Base of the daemon-side git hooks. A push of a single ref under REF_PREFIX is read as a sync or
 * async fetch request.
 */
public abstract class GitHook extends DaemonHook {

  /**
   * Refs under this prefix are read as commands to the daemon, not as ordinary ref updates.
   */
  private static final String REF_PREFIX = "refs/subgit/command/";
  /**
   * Exact ref names. Only an exact match counts, e.g. "refs/subgit/command/fetch-sync-x" does not.
   */
  private static final String FETCH_SYNC_REF = REF_PREFIX + "fetch-sync";
  private static final String FETCH_ASYNC_REF = REF_PREFIX + "fetch-async";

  protected GitHook(@NotNull CommandRequest context, @NotNull GitHookOptions args) {
    super(context, args);
  }

  /**
   * The daemon's sync queue of the repository the hook runs for.
   */
  @NotNull
  protected DaemonSession connect(@NotNull RepositoryAccess repository) {
    return createSync(repository);
  }

  /**
   * Plain output lines for the client that runs the hook.
   */
  @NotNull
  protected OutputHandler getOutputHandler() {
    // A new forwarder over the current output on each call.
    return new OutputForwarder(getOutput());
  }

  /**
   * The settings of the repository the hook runs for.
   */
  @NotNull
  protected SvnGitSettings getSettings() {
    return getConfigurator().getRepositorySettings();
  }

  /**
   * A single update of FETCH_SYNC_REF; any extra update in the same push makes this false.
   */
  protected boolean isSyncRequest(@Nullable List<CommitRecord> entries) {
    return isRefRequest(entries, FETCH_SYNC_REF);
  }

  protected boolean isAsyncRequest(@Nullable List<CommitRecord> entries) {
    return isRefRequest(entries, FETCH_ASYNC_REF);
  }

  /**
   * The name the 006 pre-receive hook uses: the asynchronous fetch request, answered with the
   * repository's status.
   */
  protected boolean isStatusRequest(@Nullable List<CommitRecord> entries) {
    return isAsyncRequest(entries);
  }

  /**
   * True only for exactly one entry whose ref name equals refName, e.g.
   * "refs/subgit/command/fetch-sync". A null list, an empty list or several entries give false.
   */
  protected boolean isRefRequest(@Nullable List<CommitRecord> entries, @NotNull String refName) {
    return entries != null &&
            entries.size() == 1 &&
            refName.equals(entries.get(0).getRef().getName());
  }
}
