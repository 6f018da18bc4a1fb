/*
 * Rebuilds svn submodules whose local checkout no longer matches its registration, namely those
 * with status URL_MISMATCH or NO_HEAD. finishImpl runs a SubmoduleStatusLoader with status
 * checking on, and reinitializeSubmodule receives each matching entry. For each entry it reads the
 * single remote of the existing submodule repository to get a rebased url and the autocrlf
 * setting. It then moves the old directory aside under a "~" suffix and fetches with a DiffEditor
 * into a new empty directory at the original path. An OK status is left alone; any other status,
 * or an unresolved url, throws.
 */
package com.miratra.svngitkit.core.fetch;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.FileUtil;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.RemoteInfo;
import com.miratra.svngitkit.core.internal.RepositoryDetector;
import com.miratra.svngitkit.core.internal.RepositoryInfo;

import java.io.File;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SubmoduleReinitializer extends BaseEditor {
    /**
     * Filter value stored by setName; finishImpl passes it to the loader's setPath, so it is
     * compared with entry paths, not names.
     */
    private String name;

    public SubmoduleReinitializer(@NotNull GitSvnRepository context) {
        super(context);
        this.name = null;
    }

    @Override
    protected void finishImpl(CommitOption option) {
        SubmoduleStatusLoader loader = new SubmoduleStatusLoader(context);
        if (name != null) {
            loader.setPath(name);
        }

        final RepositoryDetector detector = context.getLayout();
        // Status checking is required, since without it every entry would be UNKNOWN and
        // reinitializeSubmodule would throw for the first one.
        loader.setCheckStatus(true);
        loader.setListener(new CommitListener() {
            @Override
            public void onEntry(@NotNull SubmoduleEntry entry, @NotNull RepositoryInfo info, RepositoryLocation remoteUrl) {
                Log.notNull(entry);
                reinitializeSubmodule(entry, info, option, detector, remoteUrl);
            }
        });
        loader.finish(option);
    }

    @Override
    protected void beginImpl() {
        Log.assertTrue(name == null);
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Unlike initialization, a bad status or an unresolved url throws here instead of being
     * skipped with a warning.
     */
    final void reinitializeSubmodule(SubmoduleEntry status, RepositoryInfo entry, CommitOption option, RepositoryDetector detector, @Nullable RepositoryLocation remoteUrl) {
        if (Log.notNull(status).getStatus() == SubmoduleState.OK) {
            return;
        } else if (status.getStatus() != SubmoduleState.URL_MISMATCH && status.getStatus() != SubmoduleState.NO_HEAD) {
            throw new GitKitException2("Cannot re-initialize svn submodule \"" + entry.getName() + "\": invalid status");
        } else if (remoteUrl == null) {
            throw new GitKitException2("Cannot re-initialize svn submodule \"" + entry.getName() + "\": cannot resolve its url " + entry.getUrl());
        }

        File file = detector.locate(context.getCommitHandlerOrNullCharset().getSubmodulePath(entry.getPath()));
        // Only an existing checkout can be rebuilt; a missing directory is logged and skipped.
        if (file == null || !file.exists()) {
            Log.get().warn("Submodule for " + entry.getPath() + " does not yet exist.");
            return;
        }

        RepositoryLocation mergedUrl;
        boolean forceSubmodule;
        GitSvnSettings settings;

        // This first open is only for inspection, and it is closed before the directory is
        // renamed.
        GitSvnRepository repository = GitSvnRepository.open(file, null, context.getOptions());
        try {
            Collection<RemoteInfo> allRemotes = repository.getRemoteConfig().getAllRemotes();
            // Exactly one remote is needed to know which url to rebase; zero or several remotes
            // throw.
            if (allRemotes.size() != 1) {
                throw new GitKitException2("Can't determine repository configuration for submodule " + entry.getName() + ".");
            }

            RemoteInfo loc = allRemotes.iterator().next();
            // Rebases the remote's current url onto the resolved url, using its old url as well;
            // null means the two urls share no common match.
            mergedUrl = RepositoryLocation.rebase(loc.getUrl(), remoteUrl, loc.getOldUrl());
            if (mergedUrl == null) {
                throw new GitKitException2("No match found between current URL and registered URL for submodule " + entry.getName() + ". Please get rid of the submodule manually, then re-initialize it.");
            }

            settings = repository.getSettings();
            // The old repository's autocrlf state and settings are captured here and reused for
            // the new fetch.
            forceSubmodule = GitSvnRepository.isAutocrlfEnabled(settings);
        } finally {
            repository.close();
        }

        // Example: a submodule at /work/ext/lib is renamed to /work/ext/lib~. If the rename fails,
        // the method throws before any new directory is created.
        File targetFile = new File(file.getAbsolutePath() + "~");
        if (!FileUtil.renameWithRetry(file, targetFile, 100)) {
            throw new GitKitException2("Could not rename " + file + " to temporary file " + targetFile);
        }

        // Recreates an empty directory at the original path to receive the new repository.
        FileUtil.mkdirs(file);

        repository = GitSvnRepository.open(file, null, context.getOptions());
        try {
            DiffEditor diffEditor = new DiffEditor(repository, mergedUrl, entry.getBranchInfo(), entry.getLocation(), settings);
            diffEditor.setForceLayout(forceSubmodule);
            // A separate source url is passed only when the rebased url differs from the resolved
            // one.
            diffEditor.setSourceUrl(mergedUrl.equals(remoteUrl) ? null : remoteUrl);
            diffEditor.setSkipExisting(true);
            diffEditor.finish(option);
        } finally {
            repository.close();
        }
    }
}
