/*
 * Fills a bare Git repository from one Subversion location in a single pass. Callers set the Git
 * directory, the Subversion location and a layout through the setters, then call execute. execute
 * validates the settings, opens a session, builds a diff editor over the whole location and
 * finishes it with a no-op commit option. The session comes from openRepository, is used only by
 * execute, and is closed in its finally block whether the sync succeeds or fails. validate must
 * run before openRepository, because it fills in the default policy that the commit handler is
 * built from.
 */
package org.tmatesoft.translator.repository;

import java.io.File;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.fetch.DiffEditor;
import com.miratra.svngitkit.core.fetch.GitSvnSettings;
import com.miratra.svngitkit.core.fetch.RepositorySession;
import com.miratra.svngitkit.core.fetch.Location;
import com.miratra.svngitkit.core.fetch.CommitOption;
import com.miratra.svngitkit.core.internal.Scope;
import com.miratra.svngitkit.core.internal.SvnUrlMapping;
import lombok.SneakyThrows;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.translator.chook.RepositoryLayout;
import org.tmatesoft.translator.util.TranslatorException;

public class BareRepoSync {

    /**
     * Sample entry point: wires a fixed local repository and remote location with the default
     * layout, cleaner and policy, then runs one sync.
     */
    public static void main(String[] args) throws SVNException {

        BareRepoSync sync = new BareRepoSync();
        sync.setGitDir(new File("/Users/jdoe/workspace/sandbox/inittest/repo/.git"));
        sync.setSvnUrl(com.miratra.svngitkit.core.fetch.RepositoryLocation.wrap(SVNURL.parseURIEncoded("http://svn.example/repos/svnkit")));
        sync.setLayout(RepositoryLayout.DEFAULT_LAYOUT);
        sync.setMapping(RepositoryCleaner.DEFAULT);
        sync.setPolicy(EditorSink.DEFAULT);

        sync.execute();
    }

    private static final boolean NO_CACHE = false;
    private static final boolean SYNC_TAGS = true;
    private static final boolean SYNC_BRANCHES = true;

    private static final boolean PRESERVE_LINKS = false;
    private static final boolean ALLOW_EMPTY = false;

    /**
     * Built once and shared by every execute call; the five flags are passed by position, so their
     * order here must match the GitSvnSettings constructor.
     */
    private static final GitSvnSettings DEFAULT_OPTIONS = new GitSvnSettings(
            NO_CACHE, SYNC_TAGS, SYNC_BRANCHES,
            PRESERVE_LINKS, ALLOW_EMPTY);

    private File gitDir;
    private com.miratra.svngitkit.core.fetch.RepositoryLocation svnUrl;
    private RepositoryLayout layout;
    private EditorSink policy;
    private RepositoryCleaner mapping;

    public File getGitDir() {
        return gitDir;
    }

    public void setGitDir(File gitDir) {
        this.gitDir = gitDir;
    }

    public com.miratra.svngitkit.core.fetch.RepositoryLocation getSvnUrl() {
        return svnUrl;
    }

    public void setSvnUrl(com.miratra.svngitkit.core.fetch.RepositoryLocation svnUrl) {
        this.svnUrl = svnUrl;
    }

    public RepositoryLayout getLayout() {
        return layout;
    }

    public void setLayout(RepositoryLayout layout) {
        this.layout = layout;
    }

    public EditorSink getPolicy() {
        return policy;
    }

    public void setPolicy(EditorSink policy) {
        this.policy = policy;
    }

    public RepositoryCleaner getMapping() {
        return mapping;
    }

    public void setMapping(RepositoryCleaner mapping) {
        this.mapping = mapping;
    }

    /**
     * Directory, location and layout are required and reported as TranslatorException. Mapping and
     * policy are optional and get their DEFAULT instances, so later code can rely on all five
     * being non-null.
     */
    private void validate() throws TranslatorException {
        if (gitDir == null) {
            throw TranslatorException.of("Git directory is not specified");
        }
        if (svnUrl == null) {
            throw TranslatorException.of("SVN URL is not specified");
        }
        if (layout == null) {
            throw TranslatorException.of("Repository layout is not specified");
        }
        if (mapping == null) {
            mapping = RepositoryCleaner.DEFAULT;
        }
        if (policy == null) {
            policy = EditorSink.DEFAULT;
        }
    }

    /**
     * Lombok's SneakyThrows lets the checked TranslatorException from validate and from the wraps
     * below escape without a throws clause.
     */
    @SneakyThrows
    public void execute() {
        validate();

        RepositorySession session = null;
        try {
            session = openRepository();

            // A non-bare repository is rejected before any editor is created, and the message
            // tells the user how to switch it to bare.
            if (!session.getRepository().isBare()) {
                throw TranslatorException.of(
                        "Git repository at '%s' is not bare\n" +
                        "Run `git config core.bare true` on this repository", gitDir);
            }

            // The scope covers the whole configured location, the layout supplies the branch
            // mapping, and the shared DEFAULT_OPTIONS govern what is synced.
            final DiffEditor sync = session.createDiffEditorForScope(createSyncPlan(), layout.buildMapping(), Location.SVN, DEFAULT_OPTIONS);
            sync.setSkipExisting(false);
            // Finishing with CommitOption.NOOP drives the sync without any progress or
            // cancellation callback.
            sync.finish(CommitOption.NOOP);

        } catch (GitKitException2 e) {
            // Library failures are rethrown as TranslatorException; the finally block still closes
            // the session.
            throw TranslatorException.wrap(e);
        } finally {
            if (session != null) {
                session.close();
            }
        }
    }

    /**
     * Opens a session on the Git directory, reloads cached repository state and installs a
     * NoteMetadataStorage commit handler built from the policy. If any of these steps fails, the
     * half-opened session is closed here, because execute only receives the session once this
     * method returns.
     */
    @SneakyThrows
    private RepositorySession openRepository() {
        RepositorySession session = null;
        try {
            session = RepositorySession.open(gitDir, new TunnelAuthHandler(null), null);
            session.getRepository().reloadCaches();
            session.getRepository().setCommitHandler(new NoteMetadataStorage(session.getRepository(), policy));
            return session;
        } catch (GitKitException2 e) {
            if (session != null) {
                session.close();
            }
            throw TranslatorException.wrap(e);
        }
    }

    private Scope createSyncPlan() {
        return new SvnUrlMapping(svnUrl, null);
    }

}
