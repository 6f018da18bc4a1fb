/*
 * JGit Repository whose objects, refs, config and reflogs are served by git command-line adapters
 * that share one GitExecutor. By default the executor runs "git" in the git directory for a bare
 * repository, or in the work tree otherwise. attach derives a repository that also reads objects
 * from another directory, and getConfig reloads configuration from git on each call. Change
 * scanning and index notifications do nothing.
 */
package com.miratra.svngitkit.core.cli;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.ReplayCallback;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;
import org.eclipse.jgit.attributes.AttributesNodeProvider;
import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.lib.BaseRepositoryBuilder;
import org.eclipse.jgit.lib.ObjectDatabase;
import org.eclipse.jgit.lib.RefDatabase;
import org.eclipse.jgit.lib.ReflogReader;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.util.FS;
import org.jetbrains.annotations.NotNull;

public class GitRepository extends Repository {

    private GitExecutor runner;
    private final BaseRepositoryBuilder builder;

    public GitRepository(BaseRepositoryBuilder builder) {
        this(builder, new GitCommandRunner("git", gitDirOf(builder)));
    }

    @NotNull
    private static File gitDirOf(BaseRepositoryBuilder builder) {
        // A missing directory fails at once with the given message instead of later inside git.
        return builder.isBare() ?
                Log.requireNonNullWithMessage(builder.getGitDir(), "Git directory should be specified") :
                Log.requireNonNullWithMessage(builder.getWorkTree(), "Working tree directory should be specified");
    }

    public GitRepository(BaseRepositoryBuilder builder, GitExecutor runner) {
        super(builder);
        this.builder = builder;
        this.runner= runner;
    }

    public Repository attach(File alternateDir) {
        // The new repository shares the builder and gets a new executor with alternateDir appended
        // to its alternates. This repository is unchanged.
        GitExecutor alternateRunner = runner.inDirectories(new File [] {alternateDir});
        return new GitRepository(builder, alternateRunner);
    }

    @Override
    @SneakyThrows
    public void create(boolean bare) {
        List<String> args = new ArrayList<>();
        args.add(GitCommandRunner.INIT_COMMAND);
        if (bare) {
            args.add("--bare");
        }
        try {
            runner.run(args, null, null);
        } catch (GitKitException2 ke) {
            // The failure is rethrown as an IOException, which SneakyThrows lets escape without a
            // throws clause.
            throw new IOException(ke);
        }
    }

    @Override
    public ObjectDatabase getObjectDatabase() {
        // Each call builds a new GitObjectDatabase, which holds only the executor.
        return new GitObjectDatabase(runner);
    }

    @Override
    public RefDatabase getRefDatabase() {
        return new CliRefDatabase(runner, this);
    }

    @Override
    public String getIdentifier() {
        File gitDir = getDirectory();
        if (gitDir == null) {
            // Without a git directory there is no path to use as an identifier.
            throw new IllegalStateException();
        }
        return gitDir.getPath();
    }

    @Override
    public StoredConfig getConfig() {
        // Config is reloaded from git on every call. Load failures are rethrown as
        // IllegalArgumentException.
        CliStoredConfig cliStoredConfig = new CliStoredConfig(runner);
        try {
            cliStoredConfig.load();
            return cliStoredConfig;
        } catch (ConfigInvalidException | IllegalArgumentException | IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public AttributesNodeProvider createAttributesNodeProvider() {
        return new EmptyAttributesNodeProvider();
    }

    @Override
    public void scanForRepoChanges() {
    }

    @Override
    public void notifyIndexChanged(boolean rescanForInmodifiedFiles) {
    }

    @Override
    public ReflogReader getReflogReader(String set) {
       return new CliReflogReader(runner, set);
    }

    @Override
    public FS getFS() {
        // File system operations are served by ReplayCallback.INSTANCE, which is used here as the
        // FS.
        return ReplayCallback.INSTANCE;
    }
}
