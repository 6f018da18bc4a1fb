/*
 * Resolves a Git directory and derives the fixed paths the translator uses inside it: hook
 * scripts, an svn subdirectory and its logs directory. discover and findGitDir locate the
 * repository by asking JGit to open it, first as given and then as its .git subdirectory, while of
 * and the constructor take the directory as is. The hooks directory defaults to gitDir/hooks but
 * can be replaced, and each hook getter and detectHostingType read the replaced value.
 * detectHostingType inspects the hooks directory on disk to recognize a GitLab-managed repository.
 */
package org.tmatesoft.translator.repository;

import java.io.File;
import java.io.IOException;

import com.miratra.svngitkit.core.internal.CommitBuilders;
import org.eclipse.jgit.errors.RepositoryNotFoundException;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.RepositoryBuilder;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileType;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.log.Log;

public class GitRepoLayout {

    private static final String HOOKS_DIR_NAME = "hooks";
    private static final String UPDATE_HOOK_NAME = "update";
    public static final String POST_RECEIVE_HOOK = "post-receive";
    public static final String PRE_RECEIVE_HOOK = "pre-receive";
    private static final String SVN_DIR_NAME = "svn";
    private static final String LOGS_DIR_NAME = "logs";

    private final File gitDir;
    private File hooksDir;

    public static GitRepoLayout of(File gitDir) {
        return new GitRepoLayout(gitDir);
    }

    /**
     * When no repository is found, the given directory itself is used, so the result is never null
     * even for a path that is not a repository.
     */
    public static GitRepoLayout discover(File directory) {
        final File gitDir = findGitDir(directory);
        return of(gitDir != null ? gitDir : directory);
    }

    // Falls back to the ".git" subdirectory when the directory itself is not a repository.
    public static File findGitDir(File directory) {
        final RepositoryBuilder builder = new RepositoryBuilder().setGitDir(directory);
        Repository repository = null;
        try {
            // CommitBuilders.configure adjusts the builder before setup. A repository counts as
            // found only when it builds and its object database exists on disk.
            CommitBuilders.configure(builder);
            builder.setup();
            repository = builder.build();
            if (repository == null || repository.getObjectDatabase() == null || !repository.getObjectDatabase().exists()) {
                // Throwing RepositoryNotFoundException sends the missing-object-database case into
                // the same .git fallback as JGit's own not-found error.
                throw new RepositoryNotFoundException(directory);
            }
            // The first attempt returns JGit's resolved directory, while the fallback below
            // returns the constructed .git path.
            return repository.getDirectory();
        } catch (RepositoryNotFoundException e) {
            // Example: for /work/proj that is not itself a repository, the second attempt opens
            // /work/proj/.git and returns it only if its object database exists; any failure there
            // yields null.
            File gitDir = new File(directory, ".git");
            final RepositoryBuilder resolverBuilder = new RepositoryBuilder().setGitDir(gitDir);
            resolverBuilder.setGitDir(gitDir);
            try {
                CommitBuilders.configure(resolverBuilder);
                resolverBuilder.setup();
                repository = resolverBuilder.build();
            } catch (IllegalArgumentException ex) {
                return null;
            } catch (IOException ex) {
                return null;
            }
            if (repository == null) {
                return null;
            }
            if (repository.getObjectDatabase() == null) {
                return null;
            }
            if (!repository.getObjectDatabase().exists()) {
                return null;
            }
            return gitDir;
        } catch (IllegalArgumentException e) {
            // RepositoryNotFoundException is an IOException in JGit but is caught first above, so
            // only other I/O or argument failures from the first attempt end here as null.
            return null;
        } catch (IOException e) {
            return null;
        } finally {
            // The repository is opened only to test existence and read its path, so the last one
            // built is closed on every exit, including the successful returns.
            if (repository != null) {
                repository.close();
            }
        }
    }

    public GitRepoLayout(File gitDir) {
        this.gitDir = gitDir;
        // hooksDir starts as gitDir/hooks; setHooksDir overrides it for all hook getters.
        this.hooksDir = hooksFor(getGitDir());
    }

    public void setHooksDir(File hooksDir) {
        this.hooksDir = hooksDir;
    }

    public File getGitDir() {
        return gitDir;
    }

    public File getHooksDir() {
        return hooksDir;
    }

    public File getUpdateHook() {
        return hookFile(UPDATE_HOOK_NAME);
    }

    public File getPostReceiveHook() {
        return hookFile(POST_RECEIVE_HOOK);
    }

    private File hookFile(String name) {
        return new File(getHooksDir(), name);
    }

    public File getPreReceiveHook() {
        return hookFile(PRE_RECEIVE_HOOK);
    }

    public File getSvnDir() {
        return new File(getGitDir(), SVN_DIR_NAME);
    }

    /**
     * Logs sit inside the svn directory: gitDir/svn/logs.
     */
    public File getLogsDir() {
        return new File(getSvnDir(), LOGS_DIR_NAME);
    }

    private static File hooksFor(File gitDir) {
        return new File(gitDir, HOOKS_DIR_NAME);
    }

    // GitLab is recognized by a symlinked hooks directory and a pre-receive hook that both mention it.
    public ServiceType detectHostingType() {
        // Reads the possibly overridden hooks directory, not necessarily gitDir/hooks.
        final File hooksDir = getHooksDir();
        if (SVNFileType.getType(hooksDir) == SVNFileType.SYMLINK) {
            final String symlink = SVNFileUtil.getSymlinkName(hooksDir);
            // The match is case-insensitive: the service name, the symlink target and the script
            // text are all lowercased before contains is checked.
            final String name = ServiceType.GITLAB.toString().toLowerCase();
            if (symlink != null && symlink.toLowerCase().contains(name)) {
                File preReceive = getPreReceiveHook();
                if (preReceive.isFile()) {
                    try {
                        final String scriptText = SVNFileUtil.readFile(preReceive).toLowerCase();
                        if (scriptText.contains(name)) {
                            return ServiceType.GITLAB;
                        }
                    } catch (SVNException e) {
                        // An unreadable pre-receive script is logged and treated as no match, so
                        // the method falls through to null.
                        Log.getInstance().error(e);
                    }
                }
            }
        }
        // null means no known hosting service was detected; callers must handle it.
        return null;
    }

}
