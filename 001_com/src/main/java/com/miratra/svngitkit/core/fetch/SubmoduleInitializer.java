/*
 * Initializes svn submodules that are registered but not yet checked out. finishImpl sets up a
 * SubmoduleStatusLoader with status checking and an optional name or path filter, and the loader
 * calls initializeSubmodule once for each entry that matches. initializeSubmodule skips entries
 * that are unknown, already initialized or have no resolved url. For the rest it creates the
 * submodule directory, lets the Scope remap the target, and runs a DiffEditor in a repository
 * opened at that directory. Each setter clears the other filter, and beginImpl asserts that at
 * most one filter is set.
 */
package com.miratra.svngitkit.core.fetch;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.FileUtil;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.RepositoryDetector;
import com.miratra.svngitkit.core.internal.RepositoryInfo;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SubmoduleInitializer extends BaseEditor {
    /**
     * Handed to every DiffEditor this class creates, as its settings argument.
     */
    private final GitSvnSettings listener;
    /**
     * Consulted through remap, keyed by the entry's path, to rewrite the target of each submodule
     * before it is fetched.
     */
    private final Scope source;
    private String path;
    private String name;
    private boolean force;

    public SubmoduleInitializer(@NotNull GitSvnRepository context, @NotNull GitSvnSettings listener, @NotNull Scope source) {
        super(context);
        this.source = source;
        this.name = null;
        this.path = null;
        this.listener = listener;
    }

    @Override
    protected void finishImpl(CommitOption option) {
        SubmoduleStatusLoader loader = new SubmoduleStatusLoader(context);
        if (name != null) {
            loader.setName(name);
        }
        if (path != null) {
            loader.setPath(path);
        }

        // Fetched once before the callback is registered, so every entry is located against the
        // same layout.
        final RepositoryDetector detector = context.getLayout();
        // Must be on: with it off the loader marks every entry UNKNOWN, and initializeSubmodule
        // would only warn and skip each one.
        loader.setCheckStatus(true);
        loader.setListener(new CommitListener() {
            @Override
            public void onEntry(@NotNull SubmoduleEntry entry, @NotNull RepositoryInfo info, RepositoryLocation remoteUrl) {
                Log.notNull(entry);
                initializeSubmodule(entry, info, option, detector, remoteUrl);
            }
        });
        loader.finish(option);
    }

    @Override
    protected void beginImpl() {
        Log.assertTrue(name == null || path == null);
    }

    public void setName(@Nullable String name) {
        this.name = name;
        path = null;
    }

    public void setPath(@Nullable String path) {
        this.path = path;
        name = null;
    }

    public void setForce(boolean force) {
        this.force = force;
    }

    /**
     * Checks run in a fixed order: status first, then the url, then the local path. Only
     * NOT_INITIALIZED entries with a resolved url and a locatable path reach the fetch.
     */
    final void initializeSubmodule(SubmoduleEntry status, RepositoryInfo entry, CommitOption option, RepositoryDetector detector, @Nullable RepositoryLocation remoteUrl) {
        if (Log.notNull(status).getStatus() == SubmoduleState.UNKNOWN) {
            Log.get().warn("Cannot initialize svn submodule \"" + entry.getName() + "\" with unknown status");
            return;
        } else if (status.getStatus() != SubmoduleState.NOT_INITIALIZED) {
            // submodule has already been initialized
            return;
        } else if (remoteUrl == null) {
            Log.get().warn("Cannot initialize svn submodule \"" + entry.getName() + "\": cannot resolve its url " + entry.getUrl());
            return;
        }

        // locate can return null for a submodule path it refuses to map; that entry is skipped
        // with a warning rather than failing the whole pass.
        File file = detector.locate(context.getCommitHandlerOrNullCharset().getSubmodulePath(entry.getPath()));
        if (file == null) {
            Log.get().warn("Attepting to access to path " + entry.getPath() + ", not initializing such a submodule");
            return;
        }

        if (!file.exists()) {
            FileUtil.mkdirs(file);
        }

        Submodule externalTarget = new Submodule(remoteUrl, entry.getBranchInfo(), remoteUrl);
        Submodule target = source.remap(entry.getPath(), externalTarget);
        // A null rebase result throws, and the exception leaves the loader's loop, so the
        // remaining submodules in this pass are not processed.
        RepositoryLocation mergedUrl = RepositoryLocation.rebase(target.getUrl(), target.getBase().getPath(), remoteUrl);
        if (mergedUrl == null) {
            throw new GitKitException2("Cannot initialize svn submodule to url " + target.getBase().getPath() + ": it contradicts the registered url " + mergedUrl);
        }

        // Example: if the rebased url equals the remapped base path, realUrl is null and the
        // editor gets no separate source url.
        RepositoryLocation realUrl = target.getBase().getPath().equals(mergedUrl) ? null : mergedUrl;

        // The opened repository is closed in the finally block even when the fetch throws.
        GitSvnRepository repository = GitSvnRepository.open(file, null, context.getOptions());
        try {
            DiffEditor diffEditor = new DiffEditor(repository, target.getBase().getPath(), target.getRepository(), entry.getLocation(), listener);
            diffEditor.setSourceUrl(realUrl);
            diffEditor.setSkipExisting(true);
            diffEditor.setForceLayout(force);
            diffEditor.finish(option);
        } finally {
            repository.close();
        }
    }
}
