package org.tmatesoft.translator.repository;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.b.N;
import com.miratra.svngitkit.core.b.a;
import com.miratra.svngitkit.core.b.ad;
import com.miratra.svngitkit.core.b.ao;
import com.miratra.svngitkit.core.b.ay;
import com.miratra.svngitkit.core.b.bt;
import com.miratra.svngitkit.core.internal.aM;
import com.miratra.svngitkit.core.internal.ai;
import com.miratra.svngitkit.core.internal.an;
import com.miratra.svngitkit.core.internal.d;
import lombok.SneakyThrows;
import org.tmatesoft.translator.log.Log;
import org.tmatesoft.translator.util.FileUtil;
import org.tmatesoft.translator.util.FileException;
import org.tmatesoft.translator.util.FormattedException;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Runs a synchronization on an existing Git directory whose svn mapping is read from the
 * repository configuration.
 */
public class SvnSyncTask {

    public static void main(String[] args) {

    }

    private File gitDir;
    private com.miratra.svngitkit.core.internal.a.e options;
    private EditorSink policy;
    private RepositoryCleaner mapping;

    public File getGitDir() {
        return gitDir;
    }

    public void setGitDir(File gitDir) {
        this.gitDir = gitDir;
    }

    public com.miratra.svngitkit.core.internal.a.e getOptions() {
        return options;
    }

    public void setOptions(com.miratra.svngitkit.core.internal.a.e options) {
        this.options = options;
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
     * Only the Git directory is required; options, mapping and policy fall back to defaults, so
     * later steps can assume they are non-null.
     */
    private void validate() throws TranslatorException {
        if (gitDir == null) {
            throw TranslatorException.of("Git directory is not specified");
        }
        if (options == null) {
            options = new PersonIdentFactory();
        }
        if (mapping == null) {
            mapping = RepositoryCleaner.DEFAULT;
        }
        if (policy == null) {
            policy = EditorSink.DEFAULT;
        }
    }

    @SneakyThrows
    public void run() {
        validate();
        // Single-element array so the progress listener can set a flag that run() reads after the
        // session closes.
        final boolean[] maybeHadGc = new boolean[] { false };

        ad session = null;
        try {
            session = ad.a(gitDir, new SessionLogger(null), null);

            final ai repositoryConfig = session.b();
            // Builds the layout before the metadata storage is installed, so configuration errors
            // fail first.
            final RepositoryLayout mapping = buildRepositoryMapping(repositoryConfig);
            repositoryConfig.y();
            repositoryConfig.a(new NoteMetadataStorage(repositoryConfig, policy));
            configure(session, mapping, maybeHadGc);

        } catch (com.miratra.svngitkit.core.error.PlainException e) {
            Log.getInstance().error(e);
            throw new FormattedException(e, e.getMessage());
        } catch (GitKitException2 e) {
            throw TranslatorException.wrap(e);
        } finally {
            // The session is closed on every path, including failures.
            if (session != null) {
                session.h();
            }
        }
        // The git gc step runs only after the session is closed, and only if the listener set the
        // flag.
        if (maybeHadGc[0]) {
            removeGitDir();
        }

    }

    private void configure(ad session, RepositoryLayout mapping, boolean[] maybeHadGc) {
        final N sync = session.a(ay.a);
        sync.f(false);
        sync.a(false);
        sync.a((ao) null);
        sync.a((a) null);
        sync.a(-1L);
        sync.a(options);
        sync.a(new RepositoryLayoutProvider(mapping));
        sync.a(d.W.c);
        sync.a(new ProgressFlagListener(this, maybeHadGc));
        sync.d(false);
        sync.b(session.b().p().a(ay.a));
        sync.g(true);
        // Uses the field, not the parameter, because the parameter named mapping is the layout.
        sync.b(createCallback(this.mapping));
    }

    /**
     * Accepts exactly one synchronized svn repository and exactly one shelves mapping; each
     * missing piece throws a FileException naming the Git directory.
     */
    @SneakyThrows
    private RepositoryLayout buildRepositoryMapping(ai repositoryConfig) {
        final java.util.Collection<aM> synchronizers = repositoryConfig.h().b();
        if (synchronizers.size() == 0) {
            throw new FileException(gitDir, "Invalid git repository configuration: no svn repository specified");
        } else if (synchronizers.size() != 1) {
            throw new FileException(gitDir, "Invalid git repository configuration: multiple svn repositories synchronized");
        }
        final an svnMapping = synchronizers.iterator().next().e();
        final java.util.Collection<a> shelves = svnMapping.e();
        if (svnMapping.b() == null) {
            throw new FileException(gitDir, "Invalid git repository configuration: no trunk mapping specified");
        } else if (svnMapping.c() == null) {
            throw new FileException(gitDir, "Invalid git repository configuration: no branches mapping specified");
        } else if (svnMapping.d() == null) {
            // This check also reports a missing branches mapping, although it tests the third
            // mapping, which is used as tags.
            throw new FileException(gitDir, "Invalid git repository configuration: no branches mapping specified");
        } else if (shelves == null || shelves.size() != 1){
            throw new FileException(gitDir, "Invalid git repository configuration: no shelves mapping specified");
        }
        final a shelf = svnMapping.e().iterator().next();
        final List<a> extraShelves = new ArrayList(svnMapping.e());
        // With exactly one shelf this list is always empty, so branches ends up holding only the
        // branches mapping.
        extraShelves.remove(0);

        List<a> branches = new ArrayList(Collections.singletonList(svnMapping.c()));
        List<a> tags = Collections.singletonList(svnMapping.d());
        for(a mapping: extraShelves) {
            branches.add(mapping);
        }
        return new RepositoryLayout(null, svnMapping.b(), branches, shelf, tags, svnMapping.f(), Collections.<String>emptyList());
    }

    private bt createCallback(RepositoryCleaner mapping) {
        return new SyncCallback(this, mapping);
    }

    private void removeGitDir() {
        FileUtil.runGitGc(gitDir);
    }

}
