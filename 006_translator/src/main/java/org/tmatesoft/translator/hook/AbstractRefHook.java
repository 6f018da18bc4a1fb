/*
 * Base for hooks that receive ref updates on standard input: the lines are read once and cached,
 * and the hook runs only when at least one updated ref is relevant. `resolvePaths` prefers a
 * SubGit layout whose run config file is readable. Otherwise it builds a `TranslationLocation` and
 * keeps it in `layout`, which subclasses read through `getLayout`. The relevance check
 * `shouldSync` runs before the inherited `runHook` flow. `requireSuccess` rejects the operation
 * whenever the error report has the Git side closed.
 */
package org.tmatesoft.translator.hook;

import com.miratra.svngitkit.core.error.PatternException;
import com.miratra.svngitkit.core.fetch.Ref2;
import com.miratra.svngitkit.core.internal.RefNameCodec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.config.LocationOptions;
import org.tmatesoft.translator.hook2.RepositoryInfo;
import org.tmatesoft.translator.hook2.TranslationLocation;
import org.tmatesoft.translator.sync.SubgitLayout;
import org.tmatesoft.translator.logging.Logger2;
import org.tmatesoft.translator.process.HookEnvironment;
import org.tmatesoft.translator.util.ErrorReport;
import org.tmatesoft.translator.util.FileUtil;
import org.tmatesoft.translator.util.ErrorReportFileException;
import org.tmatesoft.translator.util.TranslatorException;

public abstract class AbstractRefHook extends HookTask<HookSettings> {

    /**
     * Null until the first `getRefUpdates` call, then cached: standard input can be consumed only
     * once, so every later caller must see this same list.
     */
    private List<CommitRecord> refUpdates;
    /**
     * Set only by the fallback branch of `resolvePaths`; stays null when a SubGit run config file
     * is found or before paths are resolved.
     */
    @Nullable
    private TranslationLocation layout;

    protected AbstractRefHook(@NotNull HookEnvironment cfg, @NotNull HookSettings settings) {
        super(cfg, settings);
        this.refUpdates = null;
        this.layout = null;
    }

    @Override
    @NotNull
    protected RepositoryInfo resolvePaths() {
        final SubgitLayout svnGitRepositoryConfig = SubgitLayout.at(getDaemonConfig().getDirectory());
        // A readable run config file wins, and `layout` is left null in that case, so `getLayout`
        // callers must handle null.
        if (FileUtil.isReadableFile(svnGitRepositoryConfig.getRunConfigFile())) {
            return svnGitRepositoryConfig;
        }
        layout = createLocation();
        return layout.getRepositoryFile();
    }

    @NotNull
    protected TranslationLocation createLocation() {
        return TranslationLocation.createFromDirectory(getDaemonConfig().getDirectory(), getTask());
    }

    @Override
    protected void runHook() throws TranslatorException {
        // The relevance check happens before any installation, error-report or daemon work in the
        // inherited `runHook`.
        if (!shouldSync()) {
            Logger2.getInstance().logMessage("Skipping sync request: refs are out of repository layout");
            return;
        }
        super.runHook();
    }

    /**
     * Returns whether any of the updated refs is deleted, is a SubGit ref or falls under a configured layout.
     */
    @SneakyThrows
    private boolean shouldSync() {

        // An empty update list is treated as relevant rather than skipped.
        if (getRefUpdates().isEmpty()) {
            return true;
        }

        for (final CommitRecord ref : getRefUpdates()) {
            if (ref.isDeleted()) {
                return true;
            }

            // Refs under `refs/subgit/` always trigger a sync, whether or not any layout maps
            // them.
            if (ref.getRef().getName().startsWith("refs/subgit/")) {
                return true;
            }

            // Each configured location maps the pushed ref through its own codec, and the mapped
            // name is then tested against that location's layout; the first location that holds
            // the ref makes the result true.
            for (final LocationOptions locationOptions : getSettings().getRepositories()) {
                final RefNameCodec svnGitRepository = TranslationLocation.getBinding(locationOptions);
                try {
                    if (!locationOptions.getLayout().hasRef(Ref2.fromName(svnGitRepository.toPath(ref.getRef()).getName()))) {
                        continue;
                    }
                } catch (PatternException e) {
                    // Wrapped checked exceptions escape without a throws clause because of
                    // `@SneakyThrows` on this method.
                    throw TranslatorException.wrap(e);
                }
                return true;
            }
        }

        // Reached only when no ref is deleted, under `refs/subgit/`, or held by any configured
        // layout.
        return false;
    }

    @Override
    protected void requireSuccess(@NotNull ErrorReport report) throws ErrorReportFileException {
        // Only the Git flag of the report is checked here; a report with Git open passes even if
        // the Svn side is closed.
        if (!report.isGitEnabled()) {
            throw new ErrorReportFileException(getWorkingDirectory(), report);
        }
    }

    @NotNull
    protected List<CommitRecord> getRefUpdates() throws TranslatorException {
        if (refUpdates == null) {
            refUpdates = readRefUpdates();
        }
        return refUpdates;
    }

    @NotNull
    protected List<String> readLines(InputStream in) throws TranslatorException {
        final List<String> result = new ArrayList<String>();

        final ByteArrayOutputStream lineBuffer = new ByteArrayOutputStream();
        while (true) {
            final int c;
            try {
                // An I/O failure aborts the hook with a wrapped `TranslatorException` instead of
                // returning a partial list.
                c = in.read();
            } catch (IOException e) {
                throw TranslatorException.wrap(e, "Failed to parse hook input");
            }
            // End of stream returns the lines collected so far.
            if (c < 0) {
                return result;
            }
            if (c == '\n') {
                String line;
                try {
                    line = new String(lineBuffer.toByteArray(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    // The platform-default fallback is only a guard, because Java platforms are
                    // required to support UTF-8.
                    line = new String(lineBuffer.toByteArray());
                }
                result.add(line);
                // The buffer is reset so that the next line starts empty.
                lineBuffer.reset();
            } else {
                lineBuffer.write(255 & c);
            }
        }
    }

    /**
     * Reads the hook's ref update lines from stdin and parses them.
     */
    @NotNull
    protected List<CommitRecord> readRefUpdates() throws TranslatorException {
        // Reads standard input directly; callers should go through `getRefUpdates` so that the
        // stream is consumed once.
        return CommitRecord.parseAll(readLines(System.in));
    }

    @Nullable
    protected TranslationLocation getLayout() {
        // Non-null only after `resolvePaths` took the `TranslationLocation` branch.
        return layout;
    }

}
