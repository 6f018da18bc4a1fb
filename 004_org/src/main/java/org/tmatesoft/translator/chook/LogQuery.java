/*
 * Builds and runs a Subversion log over the whole repository, keeping only revisions that touch
 * selected translation locations. Callers register location ids per LogPathType, plus optional
 * revision bounds and a limit. run calls applyDefaults, opens a session at the repository root and
 * feeds entries through a FilteringLogHandler. That handler calls findMatchingBranches, which
 * expands the registered ids into repository paths via buildChangedPathMap and joinPath and
 * compares each changed path with them.
 */
package org.tmatesoft.translator.chook;

import com.miratra.svngitkit.core.internal.PathUtils;
import com.miratra.svngitkit.core.fetch.BranchBinding;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.translator.config.SvnGitSettings;
import org.tmatesoft.translator.hook2.AbstractRepositoryConfigurator;
import org.tmatesoft.translator.logging.Log2;

public class LogQuery {

    /**
     * Contains paths for specified {@link LogPathType}.
     */
    @NotNull
    private final Map<LogPathType, Set<String>> pathsByType;
    @NotNull
    private final AbstractRepositoryConfigurator context;
    /**
     * Default value is <code>context#loadSettings()</code>
     */
    @Nullable
    private SvnGitSettings translationConfig;
    @Nullable
    private SVNRevision startRevision;
    @Nullable
    private SVNRevision endRevision;
    // -1 = not set
    private long limit;

    public LogQuery(@NotNull AbstractRepositoryConfigurator context) {
        this.context = context;
        // Both enum constants get an empty insertion-ordered set here. The sets hold location ids,
        // not paths, and are matched against getLocationId.
        pathsByType = new HashMap<LogPathType, Set<String>>();
        pathsByType.put(LogPathType.FROM_TRANSLATION_ROOT, new LinkedHashSet<String>());
        pathsByType.put(LogPathType.FROM_BRANCHES_BINDING, new LinkedHashSet<String>());
        limit = -1;
    }

    @Nullable
    public SvnGitSettings getTranslationConfig() {
        return translationConfig;
    }

    public LogQuery setTranslationConfig(@Nullable SvnGitSettings translationConfig) {
        this.translationConfig = translationConfig;
        return this;
    }

    public LogQuery addPath(@NotNull LogPathType pathType, @NotNull String path)
            throws org.tmatesoft.translator.util.TranslatorException {
        // Both types are pre-registered in the constructor, so this fails only for a key the map
        // does not hold. Duplicate ids are absorbed by the set.
        if (!pathsByType.containsKey(pathType)) {
            throw org.tmatesoft.translator.util.TranslatorException.of("Invalid log type: %s", pathType);
        }
        pathsByType.get(pathType).add(path);
        return this;
    }

    @NotNull
    private Map<String, org.tmatesoft.translator.config.LocationOptions> buildChangedPathMap() {
        // The map is rebuilt on every call, so it reflects the current ids and settings. When two
        // locations yield the same joined path, the one put later wins.
        Map<String, org.tmatesoft.translator.config.LocationOptions> changedPathToRefNameMap = new LinkedHashMap<String, org.tmatesoft.translator.config.LocationOptions>();
        for (java.util.Map.Entry<LogPathType, Set<String>> typeToPathsEntry : pathsByType.entrySet()) {
            LogPathType logPathType = typeToPathsEntry.getKey();
            Set<String> pathItems = typeToPathsEntry.getValue();

            // getTranslationConfig must be non-null here; applyDefaults fills it, and run always
            // calls applyDefaults first. A registered id with no matching location in the settings
            // contributes nothing.
            for (org.tmatesoft.translator.config.LocationOptions refName : getTranslationConfig().getRepositories()) {
                if (pathItems.contains(refName.getLocationId())) {
                    putPathEntry(refName, logPathType, changedPathToRefNameMap);
                }
            }
        }
        return changedPathToRefNameMap;
    }

    private void putPathEntry(@NotNull org.tmatesoft.translator.config.LocationOptions refName, LogPathType pathType,
            @NotNull Map<String, org.tmatesoft.translator.config.LocationOptions> changedPathToRefNameMap) {
        String translationRootDir = refName.getTranslationRoot();
        // The root type yields a single path for the translation root; the binding type yields one
        // path per binding, each prefixed with that root.
        if (pathType == LogPathType.FROM_TRANSLATION_ROOT) {
            changedPathToRefNameMap.put(joinPath(translationRootDir, ""), refName);
        } else {
            for (BranchBinding branchBinding : refName.getLayout().getAllBindings()) {
                changedPathToRefNameMap.put(joinPath(translationRootDir, branchBinding.getPath()), refName);
            }
        }
    }

    @NotNull
    private String joinPath(@Nullable String base, @NotNull String addition) {
        // Null, "/", "." and "./" all stand for the repository root. Replacing null first means
        // the startsWith calls below never see null.
        if (base == null || "/".equals(base) || ".".equals(base) || "./".equals(base)) {
            base = "";
        }
        if (base.startsWith("/")) {
            base = PathUtils.stripLeadingSlash(base);
        }
        if (addition.startsWith("/")) {
            addition = addition.substring("/".length());
        }
        if (addition.endsWith("/")) {
            addition = addition.substring(0, addition.length() - "/".length());
        }
        // Only one trailing slash and then one trailing asterisk are removed, in that order.
        if (addition.endsWith("*")) {
            addition = addition.substring(0, addition.length() - "*".length());
        }

        // always construct correct path for root branch
        if ("".equals(base)) {
            return addition;
        }
        if ("".equals(addition)) {
            return base;
        }
        // Example: base "/repo" with "/trunk/" gives "repo/trunk"; base "." with "trunk" gives
        // "trunk"; base "repo" with "" gives "repo".
        return base + '/' + addition;
    }

    public SVNRevision getStartRevision() {
        if (startRevision == null) {
            return SVNRevision.HEAD;
        }
        return startRevision;
    }

    public LogQuery setStartRevision(@Nullable SVNRevision startRevision) {
        this.startRevision = startRevision;
        return this;
    }

    public SVNRevision getEndRevision() {
        if (endRevision == null) {
            return SVNRevision.HEAD;
        }
        return endRevision;
    }

    public LogQuery setEndRevision(@Nullable SVNRevision endRevision) {
        this.endRevision = endRevision;
        return this;
    }

    public long getLimit() {
        // Example: setLimit(-5) reads back as -1, and setLimit(0) reads back as 0.
        return limit < 0 ? -1 : limit;
    }

    public LogQuery setLimit(long limit) {
        this.limit = limit;
        return this;
    }

    public LogQuery applyDefaults() throws org.tmatesoft.translator.util.TranslatorException {
        // Settings are loaded only when none were set, so a config supplied beforehand is kept.
        if (getTranslationConfig() == null) {
            setTranslationConfig(context.loadSettings());
        }

        boolean hasPaths = false;
        for (Set<String> strings : pathsByType.values()) {
            if (!strings.isEmpty()) {
                hasPaths = true;
                break;
            }
        }
        // With no ids registered, every configured location is added under FROM_BRANCHES_BINDING,
        // so the query covers all branch bindings. A later call adds nothing once any id is
        // present.
        if (!hasPaths) {
            for (org.tmatesoft.translator.config.LocationOptions refName : getTranslationConfig().getRepositories()) {
                addPath(LogPathType.FROM_BRANCHES_BINDING, refName.getLocationId());
            }
        }
        return this;
    }

    /**
     * Run <code>'svn log'</code>.
     * {@link LogQuery#findMatchingBranches(org.tmatesoft.svn.core.SVNLogEntry)} can be used to filter commits by branches.
     */
    @SneakyThrows
    public void run(ISVNLogEntryHandler logHandler) {
        // @SneakyThrows lets the TranslatorException from applyDefaults leave without a throws
        // clause; SVN errors below are wrapped explicitly.
        applyDefaults();

        SVNRepository svnRepository = null;
        try {
            svnRepository = context.openRepository(translationConfig);

            // passes on only the log entries that touch the configured branches
            ISVNLogEntryHandler filterHandler = new FilteringLogHandler(this, logHandler);

            Log2.getInstance().logf("Repository log for URL %s, from %s to %s with limit %s",
                    svnRepository.getLocation(), getStartRevision(), getEndRevision(), getLimit());
            // Moving the session to the repository root makes the single "" target below cover the
            // whole repository. The location logged just before is still the URL the session was
            // opened with.
            svnRepository.setLocation(svnRepository.getRepositoryRoot(true), false);
            long latestRevision = svnRepository.getLatestRevision();

            // A bound is passed as its number only when isValid is true; otherwise the latest
            // revision read above is used for it.
            SVNRevision from = getStartRevision();
            SVNRevision to = getEndRevision();
            // Changed paths are requested (the first true) because findMatchingBranches throws
            // without them. The second flag asks for strict node history, and getLimit supplies
            // the limit.
            svnRepository.log(new String[] { "" },
                    from.isValid() ? from.getNumber() : latestRevision,
                    to.isValid() ? to.getNumber() : latestRevision,
                    true, true, getLimit(), filterHandler);
        } catch (SVNException ex) {
            throw org.tmatesoft.translator.util.TranslatorException.wrapCause(ex);
        } finally {
            if (svnRepository != null) {
                // The session is closed on success and failure alike, but only if it was opened.
                svnRepository.closeSession();
            }
        }
    }

    @NotNull
    public Set<org.tmatesoft.translator.config.LocationOptions> findMatchingBranches(@NotNull SVNLogEntry logEntry) {
        // The raw Map comes from an untyped API; its entries are cast to String keys and
        // SVNLogEntryPath values.
        @SuppressWarnings("rawtypes")
        Map changedPaths = logEntry.getChangedPaths();
        if (changedPaths == null) {
            throw new IllegalArgumentException("SVN log entry should include changed paths");
        }
        Set<org.tmatesoft.translator.config.LocationOptions> matchingBranches = new LinkedHashSet<org.tmatesoft.translator.config.LocationOptions>();
        // The map is built per entry, so each log entry pays for a full rebuild from the settings.
        Map<String, org.tmatesoft.translator.config.LocationOptions> changedPathMap = buildChangedPathMap();

        for (Object o : changedPaths.entrySet()) {
            Map.Entry<String, SVNLogEntryPath> changedPathEntry = (Map.Entry<String, SVNLogEntryPath>)o;
            String changedPath = changedPathEntry.getKey();
            SVNLogEntryPath pathItem = changedPathEntry.getValue();
            // Log paths carry a leading slash while the map keys are built without one, so it is
            // stripped before comparison.
            if (changedPath.startsWith("/")) {
                changedPath = PathUtils.stripLeadingSlash(changedPath);
            }

            for (Map.Entry<String, org.tmatesoft.translator.config.LocationOptions> pathToRefNameEntry : changedPathMap.entrySet()) {
                String branchPath = pathToRefNameEntry.getKey();
                org.tmatesoft.translator.config.LocationOptions refName = pathToRefNameEntry.getValue();
                if (pathMatches(branchPath, changedPath, pathItem)) {
                    // The LinkedHashSet keeps each location once, in the order it first matched.
                    matchingBranches.add(refName);
                }
            }
        }
        return matchingBranches;
    }

    private boolean pathMatches(String branchPath, String changedPath, SVNLogEntryPath pathItem) {
        // filter commits which contains copied path starting from the source path
        boolean targetDeleted = pathItem.getCopyPath() != null || pathItem.getType()=='D';
        // A change matches when the first ancestry check passes. Otherwise it matches only if the
        // reverse check passes and the item is a deletion or carries a copy source. For example, a
        // plain added file that fails the first check never matches.
        if (!PathUtils.isAncestorPath(changedPath, branchPath, false)) {
            if (!PathUtils.isAncestorPath(branchPath, changedPath, false) || !targetDeleted) {
                return false;
            }
        }
        return true;
    }
}
