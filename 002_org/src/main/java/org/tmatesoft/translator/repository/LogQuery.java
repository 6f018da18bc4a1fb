/*
 * Runs an SVN log over the whole repository and passes on only the entries that touch the
 * locations chosen for this query. Callers add location ids under a LogPathType. fillDefaults
 * supplies the repository config as the binding and, when no id was added, adds every location
 * under FROM_BRANCHES_BINDING. streamLog then opens a session, moves it to the repository root and
 * feeds each entry through FilteringLogHandler. That handler calls matchingBindings, which tests
 * the entry's changed paths against path prefixes built from the chosen locations.
 */
package org.tmatesoft.translator.repository;

import com.miratra.svngitkit.core.fetch.BranchBinding;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.translator.config.LocationOptions;
import org.tmatesoft.translator.config.RepositoryConfig;
import org.tmatesoft.translator.log.Log;
import org.tmatesoft.translator.util.TranslatorException;

/** Filtered log query over SVN log with binding-based path scoping. */
public class LogQuery {

    private final AbstractRepository config;
    /**
     * Maps each LogPathType to an insertion-ordered set of location ids. The constructor creates
     * both keys, and addPath accepts no others.
     */
    private final Map pathsByType;

    private RepositoryConfig binding;
    private SVNRevision fromRevision;
    private SVNRevision toRevision;
    /**
     * A negative value means unset. getLimit reports any negative value as -1.
     */
    private long limit;

    public LogQuery(AbstractRepository config) {
        this.config = config;
        this.pathsByType = new HashMap();
        this.pathsByType.put(LogPathType.FROM_TRANSLATION_ROOT, new LinkedHashSet());
        this.pathsByType.put(LogPathType.FROM_BRANCHES_BINDING, new LinkedHashSet());
        this.limit = -1;
    }

    public RepositoryConfig getBinding() {
        return binding;
    }

    public LogQuery setBinding(RepositoryConfig binding) {
        this.binding = binding;
        return this;
    }

    /**
     * A type absent from the map, such as null, raises TranslatorException. Adding the same id
     * twice keeps one copy.
     */
    public LogQuery addPath(LogPathType type, String path) throws TranslatorException {
        if (!pathsByType.containsKey(type)) {
            throw TranslatorException.of("Invalid log type: %s", type);
        }
        ((Set)pathsByType.get(type)).add(path);
        return this;
    }

    /**
     * Rebuilt on every matchingBindings call, so ids added later take effect. Keys are
     * repository-relative path prefixes and values are the owning LocationOptions. When two
     * locations produce the same prefix, the later put wins while the key keeps its first
     * position. getBinding() must be non-null here.
     */
    private Map buildPathMap() throws TranslatorException {
        final LinkedHashMap map = new LinkedHashMap();
        for (Iterator iterator = pathsByType.entrySet().iterator(); iterator.hasNext();) {
            final Map.Entry entry = (Map.Entry) iterator.next();
            final LogPathType key = (LogPathType) entry.getKey();
            final Set value = (Set) entry.getValue();

            for (Iterator iterator1 = getBinding().getLocations().iterator(); iterator1.hasNext();) {
                final LocationOptions options = (LocationOptions) iterator1.next();
                if (value.contains(options.getLocationId())) {
                    putBindings(options, key, map);
                }
            }
        }
        return map;
    }

    /**
     * FROM_TRANSLATION_ROOT adds one prefix, the normalized root. The other type adds one prefix
     * per branch mapping under that root.
     */
    private void putBindings(LocationOptions options, LogPathType type, Map map) throws TranslatorException {
        String root = options.getTranslationRoot();
        if (type == LogPathType.FROM_TRANSLATION_ROOT) {
            map.put(joinPath(root, ""), options);
        } else {
            for (Iterator iterator1 = options.getLayout().getBranchMappings().iterator(); iterator1.hasNext();) {
                final BranchBinding binding = (BranchBinding) iterator1.next();
                map.put(joinPath(root, binding.getPath()), options);
            }
        }
    }

    private String joinPath(String base, String child) {
        if (base == null || "/".equals(base) || ".".equals(base) || "./".equals(base)) {
            base = "";
        }
        if (base.startsWith("/")) {
            base = com.miratra.svngitkit.core.internal.PathUtils.stripLeadingSlash(base);
        }
        if (child.startsWith("/")) {
            child = child.substring("/".length());
        }
        if (child.endsWith("/")) {
            child = child.substring(0, child.length() - "/".length());
        }
        if (child.endsWith("*")) {
            child = child.substring(0, child.length() - "*".length());
        }
        if ("".equals(base)) {
            return child;
        }
        if ("".equals(child)) {
            return base;
        }
        return base + '/' + child;
    }


    public SVNRevision getFromRevision() {
        if (fromRevision == null) {
            return SVNRevision.HEAD;
        }
        return fromRevision;
    }

    public LogQuery setFromRevision(SVNRevision fromRevision) {
        this.fromRevision = fromRevision;
        return this;
    }

    public SVNRevision getToRevision() {
        if (toRevision == null) {
            return SVNRevision.HEAD;
        }
        return toRevision;
    }

    public LogQuery setToRevision(SVNRevision toRevision) {
        this.toRevision = toRevision;
        return this;
    }

    public long getLimit() {
        if (limit < 0) {
            return -1;
        }
        return limit;
    }

    public LogQuery setLimit(long limit) {
        this.limit = limit;
        return this;
    }

    /**
     * Once any id is present the location loop is skipped, so repeated calls add nothing more. A
     * binding set earlier is kept.
     */
    public LogQuery fillDefaults() throws TranslatorException {
        if (getBinding() == null) {
            setBinding(config.getRepositoryConfig());
        }

        boolean found = false;
        for (Iterator iterator = pathsByType.values().iterator(); iterator.hasNext();) {
            Set paths = (Set) iterator.next();
            if (!paths.isEmpty()) {
                found = true;
                break;
            }
        }

        if (!found) {
            for (Iterator iterator = getBinding().getLocations().iterator(); iterator.hasNext();) {
                final LocationOptions options = (LocationOptions) iterator.next();
                addPath(LogPathType.FROM_BRANCHES_BINDING, options.getLocationId());
            }
        }

        return this;
    }

    @SneakyThrows
    public void streamLog(ISVNLogEntryHandler handler) {
        // repository stays null until it is opened, so finally closes only a session that exists.
        SVNRepository repository = null;
        try {
            fillDefaults();
            
            repository = config.openSvnRepository(binding);
            final FilteringLogHandler filter = new FilteringLogHandler(this, handler);
            
            // The logged URL is the binding's location, read before the session is moved to the
            // root.
            Log.getInstance().logFormatted("Repository log for URL %s, from %s to %s with limit %s",
                    repository.getLocation(), getFromRevision(), getToRevision(), getLimit());

            // Moving to the root makes the log target '' span the whole repository.
            // matchingBindings compares the reported changed paths, minus their leading slash,
            // with root-relative prefixes.
            final SVNURL rootURL = repository.getRepositoryRoot(true);
            repository.setLocation(rootURL, false);

            final long latestRevision = repository.getLatestRevision();
            final SVNRevision revision = getFromRevision();
            final SVNRevision revision1 = getToRevision();
            
            // A bound whose isValid() is false is replaced by the latest revision fetched just
            // above. A valid bound is used by its number.
            final long start = revision.isValid() ? revision.getNumber() : latestRevision;
            final long end = revision1.isValid() ? revision1.getNumber() : latestRevision;
            
            // Changed paths are requested (the first true) because matchingBindings rejects
            // entries without them with IllegalArgumentException.
            repository.log(new String[]{""}, start, end, true, true, getLimit(), filter);
            
        } catch (SVNException e) {
            throw TranslatorException.wrap(e);
        } finally {
            if (repository != null) {
                repository.closeSession();
            }
        }
    }

    /**
     * Returns the LocationOptions whose prefixes relate to any changed path of the entry, in
     * first-match order and without repeats. An empty set makes FilteringLogHandler drop the
     * entry.
     */
    public Set matchingBindings(SVNLogEntry entry) throws TranslatorException {
        final Map changedPaths = entry.getChangedPaths();
        if (changedPaths == null) {
            throw new IllegalArgumentException("SVN log entry should include changed paths");
        }

        final Set bindings = new LinkedHashSet();
        final Map map = buildPathMap();
        
        for (Iterator iterator = changedPaths.entrySet().iterator(); iterator.hasNext();) {
            final Map.Entry entry1 = (Map.Entry) iterator.next();
            final String changedPath = (String) entry1.getKey();
            final SVNLogEntryPath logPath = (SVNLogEntryPath) entry1.getValue();

            final String normalized = changedPath.startsWith("/") ? com.miratra.svngitkit.core.internal.PathUtils.stripLeadingSlash(changedPath) : changedPath;
            
            for (Iterator iterator1 = map.entrySet().iterator(); iterator1.hasNext();) {
                final Map.Entry entry2 = (Map.Entry) iterator1.next();
                final String prefix = (String) entry2.getKey();
                final LocationOptions options = (LocationOptions) entry2.getValue();
                
                if (pathMatches(prefix, normalized, logPath)) {
                    bindings.add(options);
                }
            }
        }
        return bindings;
    }

    private boolean pathMatches(String bindingPath, String changedPath, SVNLogEntryPath path) {

        boolean copyFlag = path.getCopyPath() != null || path.getType() == 'D';

        // The first ancestor test accepts any entry. The second, with the arguments swapped,
        // accepts only with copyFlag. Unrelated paths never match.
        if (com.miratra.svngitkit.core.internal.PathUtils.isAncestorPath(changedPath, bindingPath, false)) {
            return true;
        }

        // a change above the binding path only counts when it was copied or deleted
        if (com.miratra.svngitkit.core.internal.PathUtils.isAncestorPath(bindingPath, changedPath, false)) {
            return copyFlag;
        }

        return false;
    }

}
