/*
 * Adapts JGit's Repository to a GitExecutor, by default a GitCommandRunner for the "git" program,
 * so JGit callers get object, ref, config and reflog access through that engine. Each accessor
 * builds a new wrapper around the shared engine on every call. Creating a repository runs git
 * init, and the change-notification hooks do nothing.
 */
package com.miratra.svngitkit.core.jgit;

import com.miratra.svngitkit.core.cli.CliReflogReader;

import com.miratra.svngitkit.core.cli.EmptyAttributesNodeProvider;

import com.miratra.svngitkit.core.cli.CliStoredConfig;

import com.miratra.svngitkit.core.cli.CliRefDatabase;

import com.miratra.svngitkit.core.cli.GitObjectDatabase;

import com.miratra.svngitkit.core.cli.GitCommandRunner;

import com.miratra.svngitkit.core.cli.GitExecutor;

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

public class SvnRepository extends Repository {
    private       GitExecutor engine;
    private final BaseRepositoryBuilder builder;

    /**
     * Roots the default engine at the git directory for a bare repository and at the work tree
     * otherwise; a missing one fails through requireNonNullWithMessage.
     */
    public SvnRepository(BaseRepositoryBuilder builder) {
        this(builder, new GitCommandRunner("git", resolveDirectory(builder)));
    }

    @NotNull
    private static File resolveDirectory(BaseRepositoryBuilder builder) {
        if (builder.isBare()) {
            return Log.requireNonNullWithMessage(builder.getGitDir(), "Git directory should be specified");
        } else {
            return Log.requireNonNullWithMessage(builder.getWorkTree(), "Working tree directory should be specified");
        }
    }

    public SvnRepository(BaseRepositoryBuilder builder, GitExecutor engine) {
        super(builder);

        this.builder = builder;
        this.engine = engine;
    }

    /**
     * Returns a new repository with the same builder and an engine obtained from inDirectories for
     * just the given directory.
     */
    public Repository forDirectory(File directory) {
        return new SvnRepository(builder, engine.inDirectories(new File[] {directory}));
    }

    /**
     * Runs init, adding --bare when requested; a GitKitException2 from the engine is rethrown as
     * an IOException that wraps it.
     */
    @Override
    @SneakyThrows
    public void create(boolean bare) {
        final List<String> arguments = new ArrayList<String>();

        arguments.add("init");

        if (bare) {
            arguments.add("--bare");
        }

        try {
            engine.run(arguments, null, null);
        } catch (GitKitException2 e) {
            throw new IOException(e);
        }
    }

    /**
     * Nothing is cached here: each call wraps the engine in a new object database, and
     * getRefDatabase likewise also hands over this repository.
     */
    @Override
    public ObjectDatabase getObjectDatabase() {
        return new GitObjectDatabase(engine);
    }

    @Override
    public RefDatabase getRefDatabase() {
        return new CliRefDatabase(engine, this);
    }

    /**
     * Uses the repository directory's path; a repository with no directory has no identifier and
     * throws IllegalStateException.
     */
    @Override
    public String getIdentifier() {
        final File directory = getDirectory();

        if (directory != null) {
            return directory.getPath();
        }

        throw new IllegalStateException();
    }

    /**
     * Returns a new CliStoredConfig, already loaded through the engine, on every call; invalid
     * configuration is rethrown as an IOException.
     */
    @Override
    @SneakyThrows
    public StoredConfig getConfig() {
        final CliStoredConfig config = new CliStoredConfig(engine);

        try {
            config.load();
        } catch (ConfigInvalidException e) {
            throw new IOException(e);
        }

        return config;
    }

    @Override
    public AttributesNodeProvider createAttributesNodeProvider() {
        return new EmptyAttributesNodeProvider();
    }

    @Override
    public void scanForRepoChanges() {
        // Nothing.
    }

    @Override
    public void notifyIndexChanged(boolean internal) {
        // Nothing.
    }

    @Override
    public ReflogReader getReflogReader(String ref) {
        return new CliReflogReader(engine, ref);
    }

    /**
     * Returns the shared ReplayCallback instance as the file system abstraction.
     */
    @Override
    public FS getFS() {
        return ReplayCallback.INSTANCE;
    }
}
