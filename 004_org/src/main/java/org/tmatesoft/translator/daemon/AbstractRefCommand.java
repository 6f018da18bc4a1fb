/*
 * Base for hook commands that act on pushed ref changes: it finds the repository config from the
 * hook's repository directory, and it treats a push as a command request when that push updates
 * exactly one ref under a reserved command prefix, either the synchronous or the asynchronous
 * fetch ref.
 */
package org.tmatesoft.translator.daemon;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.chook.ConfigLocator;
import org.tmatesoft.translator.chook.RepositoryLocator;
import org.tmatesoft.translator.refs.ChangeEntry;

public abstract class AbstractRefCommand extends AbstractCommand<HookContext> {

  private static final String REF_PREFIX = "refs/subgit/command/";
  private static final String FETCH_SYNC_REF = REF_PREFIX + "fetch-sync";
  private static final String FETCH_ASYNC_REF = REF_PREFIX + "fetch-async";

  protected AbstractRefCommand(@NotNull DaemonContext context, @NotNull HookContext args) {
    super(context, args);
  }

  @NotNull
  @Override
  protected ConfigLocator getConfigLocator() {
    return RepositoryLocator.locate(getArgs().getRepositoryDir());
  }

  protected boolean isSyncRequest(@Nullable List<ChangeEntry> entries) {
    return isRefRequest(entries, FETCH_SYNC_REF);
  }

  protected boolean isAsyncRequest(@Nullable List<ChangeEntry> entries) {
    return isRefRequest(entries, FETCH_ASYNC_REF);
  }

  /**
   * True only for a non-null list of exactly one entry whose ref name equals refName; an empty
   * list, or the fetch ref pushed together with any other ref, counts as an ordinary push.
   */
  protected boolean isRefRequest(@Nullable List<ChangeEntry> entries, @NotNull String refName) {
    return entries != null &&
            entries.size() == 1 &&
            refName.equals(entries.get(0).getRef().getName());
  }
}
