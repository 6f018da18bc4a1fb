/*
 * Copies branches and tags from a source Git repository into an existing, empty target repository
 * with a JGit fetch. A caller sets the source, either by URL with setSource or by directory with
 * useLocalRepository, and the target, then calls run, which validates the settings, checks that
 * the target has no refs and fetches. The source setter also chooses the ref specs: a URL mirrors
 * all heads, while a local directory gets specs built from its own refs.
 */
package org.tmatesoft.translator.repository;

import com.miratra.svngitkit.core.error.PatternException;
import com.miratra.svngitkit.core.internal.CommitBuilders;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.api.FetchCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.InvalidRemoteException;
import org.eclipse.jgit.api.errors.TransportException;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.RepositoryBuilder;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.transport.TagOpt;
import org.tmatesoft.translator.util.FormattedMessageException;
import org.tmatesoft.translator.util.TranslatorException;

/*
Creates local git mirror of git repository (local or remote)
 */
public class RepositoryMirror {
    private String source;
    private File target;
    /**
     * Always replaced together with source, so the last source setter called decides both.
     */
    private List refSpecs;

    public String getSource() {
        return source;
    }

    /*
     Mirror remote repository
     */
    public void setSource(String source) {
        this.source = source;
        // Maps each remote branch to a branch of the same name in the target.
        this.refSpecs = Collections.singletonList(new RefSpec("refs/heads/*:refs/heads/*"));
    }

    /*
    Mirror local repository
     */
    public void useLocalRepository(File source) {
        this.source = toGitUrl(source);
        // Reads the local repository's refs here, at set time, not when run is called.
        this.refSpecs = collectRefSpecs(source);
    }

    public File getTarget() {
        return target;
    }

    public void setTarget(File target) {
        this.target = target;
    }

    /**
     * Order matters: settings are checked before any repository is opened, and the target is
     * checked for emptiness before anything is fetched into it.
     */
    public void run() throws TranslatorException {
        validateSettings();
        verifyEmptyTarget();
        fetchRefs();
    }

    private void validateSettings() throws TranslatorException {
        if (source == null) {
            throw TranslatorException.of("Source is not specified");
        }
        if (target == null) {
            throw TranslatorException.of("Target is not specified");
        }
        if (refSpecs == null) {
            throw TranslatorException.of("Ref specs are not specified");
        }
    }

    private void verifyEmptyTarget() {
        final Repository repository = openRepository(target);
        try {
            if (repository == null || !repository.getObjectDatabase().exists()) {
                throw TranslatorException.of("'%s' is not a Git repository.", target);
            }
            // Any ref at all, including HEAD, makes the target count as non-empty, so a freshly
            // initialized repository is needed.
            if (repository.getAllRefs().size() > 0) {
                throw TranslatorException.of("'%s' is not empty Git repository.", target);
            }
        } finally {
            if (repository != null) {
                repository.close();
            }
        }
    }

    private void fetchRefs() {
        // With no ref specs the fetch is skipped, so run succeeds and leaves the target empty.
        if (refSpecs.size() == 0) {
            return;
        }
        final Git git = new Git(openRepository(target));
        final FetchCommand fetchCommand = git.fetch();
        // Also fetches tags that point into the fetched history.
        fetchCommand.setTagOpt(TagOpt.FETCH_TAGS);
        fetchCommand.setRemote(source);
        fetchCommand.setRefSpecs(refSpecs);
        try {
            fetchCommand.call();
        } catch (InvalidRemoteException e) {
            throw TranslatorException.wrap(e);
        } catch (TransportException e) {
            throw TranslatorException.wrap(e);
        } catch (GitAPIException e) {
            throw TranslatorException.wrap(e);
        } finally {
            // Closes the repository opened for the fetch, whether it succeeded or failed.
            git.getRepository().close();
        }
    }

    /**
     * Converts a local directory into a Git repository location string; a PatternException becomes
     * a formatted error naming the absolute path.
     */
    private static String toGitUrl(File file) {
        try {
            final com.miratra.svngitkit.core.fetch.RepositoryLocation gitUrl = com.miratra.svngitkit.core.fetch.RepositoryLocation.fromFile(file);
            return gitUrl.toString();
        } catch (PatternException e) {
            throw FormattedMessageException.create(e, "Cannot create Git URL for path '%s'.", file.getAbsolutePath());
        }
    }

    /**
     * Turns each branch of the local repository into a spec that creates a target branch of the
     * same name. A bare repository's branches live under refs/heads/, a non-bare one's under
     * refs/remotes/origin/; for example, refs/remotes/origin/feature becomes
     * refs/remotes/origin/feature:refs/heads/feature. Refs under any other prefix are ignored.
     */
    private List collectRefSpecs(File localRepo) {
        Repository repository = null;
        Map refs;
        try {
            repository = openRepository(localRepo);
            if (repository == null) {
                return Collections.emptyList();
            }

            refs = repository.getAllRefs();
        } finally {
            if (repository != null) {
                repository.close();
            }
        }

        final List refSpecs = new ArrayList();
        final String oldRefPrefix = repository.isBare() ? "refs/heads/" : "refs/remotes/origin/";
        for (Ref ref : (Collection<Ref>) refs.values()) {
            if (ref.getName().startsWith(oldRefPrefix)) {
                final String branchName = ref.getName().substring(oldRefPrefix.length());
                refSpecs.add(new RefSpec(ref.getName() + ":refs/heads/" + branchName));
            }
        }

        return refSpecs;
    }

    /**
     * Locates the actual Git directory under the given root and builds a repository that must
     * already exist; a missing directory or a build IOException becomes a TranslatorException.
     */
    private Repository openRepository(File gitRoot) {
        File actualGitDir = GitRepoLayout.findGitDir(gitRoot);
        if (actualGitDir == null) {
            throw TranslatorException.of("'%s' is not a Git repository.", gitRoot);
        }


        final RepositoryBuilder builder = new RepositoryBuilder();
        try {
            builder.setGitDir(actualGitDir);
            builder.setMustExist(true);
            CommitBuilders.configure(builder);
            builder.setup();
            return builder.build();
        } catch (IOException e) {
            throw TranslatorException.wrap(e);
        }
    }
}
