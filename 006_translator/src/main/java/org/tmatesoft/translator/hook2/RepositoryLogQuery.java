package org.tmatesoft.translator.hook2;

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
import org.tmatesoft.translator.config.LocationOptions;
import org.tmatesoft.translator.config.SvnGitSettings;
import org.tmatesoft.translator.logging.Logger2;
import org.tmatesoft.translator.util.TranslatorException;

public class RepositoryLogQuery {
	private final AbstractRepositoryConfigurator configurator;
	/**
	 * Holds one ordered set of location ids per scope. Only the two keys put in by the constructor
	 * exist, which is how addPath rejects any other scope.
	 */
	private final Map<LogScope, Set<String>> paths;
	private SvnGitSettings binding;
	private SVNRevision startRevision;
	private SVNRevision endRevision;
	/**
	 * A negative value means no limit, and getLimit reports every negative value as -1.
	 */
	private long limit;

	public RepositoryLogQuery(@NotNull AbstractRepositoryConfigurator configurator) {
		this.configurator = configurator;
		this.paths = new HashMap<>();
		this.paths.put(LogScope.FROM_TRANSLATION_ROOT, new LinkedHashSet<>());
		this.paths.put(LogScope.FROM_BRANCHES_BINDING, new LinkedHashSet<>());
		this.limit = -1;
	}

	public SvnGitSettings getBinding() {
		return this.binding;
	}

	public RepositoryLogQuery setBinding(SvnGitSettings binding) {
		this.binding = binding;
		return this;
	}

	public RepositoryLogQuery addPath(@NotNull LogScope logScope, @NotNull String path) throws TranslatorException {
		if (this.paths.containsKey(logScope)) {
			this.paths.get(logScope).add(path);
			return this;
		}
		throw TranslatorException.create("Invalid log type: %s", logScope);
	}

	/**
	 * The map is rebuilt from the current ids on every call. It needs a binding to be set first,
	 * which applyDefaultBindings ensures before a run.
	 */
	private Map<String, LocationOptions> collectBindingsByPath() {
		Map<String, LocationOptions> result = new LinkedHashMap<>();
		for (Map.Entry<LogScope, Set<String>> entry : this.paths.entrySet()) {
			LogScope logType = entry.getKey();
			Set<String> locationIds = entry.getValue();
			for (LocationOptions binding : getBinding().getRepositories()) {
				if (locationIds.contains(binding.getLocationId())) {
					this.addBindingEntry(binding, logType, result);
				}
			}
		}
		return result;
	}

	private void addBindingEntry(@NotNull LocationOptions binding, LogScope logType, @NotNull Map<String, LocationOptions> result) {
		String translationRoot = binding.getTranslationRoot();
		if (logType == LogScope.FROM_TRANSLATION_ROOT) {
			// An empty child makes joinPath return the translation root alone; for example,
			// "/proj" becomes "proj".
			result.put(this.joinPath(translationRoot, ""), binding);
		} else {
			for (BranchBinding mapping : binding.getLayout().getBranchMappings()) {
				result.put(this.joinPath(translationRoot, mapping.getPath()), binding);
			}
		}
	}

	// Joins both parts with a single '/', dropping root markers, slashes at the edges and a trailing '*'.
	@NotNull
	private String joinPath(@Nullable String parent, @NotNull String child) {
		if (parent == null || "/".equals(parent) || ".".equals(parent) || "./".equals(parent)) {
			parent = "";
		}
		if (parent.startsWith("/")) {
			parent = PathUtils.stripLeadingSlash(parent);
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
		if ("".equals(parent)) {
			return child;
		}
		if ("".equals(child)) {
			return parent;
		}
		return parent + '/' + child;
	}

	public SVNRevision getStartRevision() {
		// An unset start or end revision reads as HEAD.
		if (this.startRevision == null) return SVNRevision.HEAD;
		return this.startRevision;
	}

	public RepositoryLogQuery setStartRevision(SVNRevision startRevision) {
		this.startRevision = startRevision;
		return this;
	}

	public SVNRevision getEndRevision() {
		if (this.endRevision == null) return SVNRevision.HEAD;
		return this.endRevision;
	}

	public RepositoryLogQuery setEndRevision(SVNRevision endRevision) {
		this.endRevision = endRevision;
		return this;
	}

	public long getLimit() {
		if (limit < 0) {
			return -1;
		}
		return limit;
	}

	public RepositoryLogQuery setLimit(long limit) {
		this.limit = limit;
		return this;
	}

	/**
	 * Fills in the binding from the configurator when none was set. If no scope holds any id,
	 * every repository location is added under FROM_BRANCHES_BINDING, so by default the log covers
	 * the branch paths of all locations. Ids added earlier are kept, so calling this again adds
	 * nothing.
	 */
	public RepositoryLogQuery applyDefaultBindings() throws TranslatorException {
		if (getBinding() == null) {
			this.setBinding(configurator.getRepositoryInfo());
		}
		boolean hasAnyPaths = false;
		for (Set<String> pathSet : paths.values()) {
			if (!pathSet.isEmpty()) {
				hasAnyPaths = true;
				break;
			}
		}
		if (!hasAnyPaths) {
			for (LocationOptions binding : getBinding().getRepositories()) {
				this.addPath(LogScope.FROM_BRANCHES_BINDING, binding.getLocationId());
			}
		}
		return this;
	}

	@SneakyThrows
	public void runLog(ISVNLogEntryHandler logEntryHandler) {
		applyDefaultBindings();
		SVNRepository repository = null;
		try {
			repository = configurator.openRepository(binding);
			ISVNLogEntryHandler userHandler = logEntryHandler;
			ISVNLogEntryHandler decoratedHandler = new FilteringLogEntryHandler(this, userHandler);

			Logger2.getInstance().logFormatted("Repository log for URL %s, from %s to %s with limit %s",
					repository.getLocation(), this.getStartRevision(), this.getEndRevision(), this.getLimit()
			);
			// The session is moved to the repository root, so the log path "" covers the whole
			// repository. Narrowing the entries to the chosen bindings is left to the handler.
			repository.setLocation(repository.getRepositoryRoot(true), false);
			long latestRevision = repository.getLatestRevision();
			SVNRevision startRevision = this.getStartRevision();
			SVNRevision endRevision = this.getEndRevision();
			// A revision without a valid number falls back to the latest revision fetched just
			// above. The first true asks for changed paths, which findBindings needs; without them
			// it throws.
			repository.log(
					new String[]{""},
					startRevision.isValid() ? startRevision.getNumber() : latestRevision,
					endRevision.isValid() ? endRevision.getNumber() : latestRevision,
					true,
					true,
					this.getLimit(),
					decoratedHandler
			);
		} catch (SVNException e) {
			throw TranslatorException.wrap(e);
		} finally {
			if (repository != null) {
				repository.closeSession();
			}
		}
	}

	@NotNull
	public Set<LocationOptions> findBindings(@NotNull SVNLogEntry logEntry) {
		Map<String, SVNLogEntryPath> changedPaths = logEntry.getChangedPaths();
		if (changedPaths == null) {
			// Only entries logged with changed paths can be mapped to bindings, and runLog always
			// asks for them.
			throw new IllegalArgumentException("SVN log entry should include changed paths");
		}

		Set<LocationOptions> bindings = new LinkedHashSet<>();
		Map<String, LocationOptions> pathBindings = this.collectBindingsByPath();

		for (Map.Entry<String, SVNLogEntryPath> changedEntry : changedPaths.entrySet()) {
			String path = changedEntry.getKey();
			SVNLogEntryPath logEntryPath = changedEntry.getValue();
			if (path.startsWith("/")) {
				path = PathUtils.stripLeadingSlash(path);
			}

			// A changed path is tested against every binding path. Because results go into a set,
			// a location that matches several paths or several changes is added only once.
			for (Map.Entry<String, LocationOptions> bindingEntry : pathBindings.entrySet()) {
				String bindingPath = bindingEntry.getKey();
				LocationOptions binding = bindingEntry.getValue();
				if (this.pathMatches(bindingPath, path, logEntryPath)) {
					bindings.add(binding);
				}
			}
		}
		return bindings;
	}

	// A change below the binding path always matches; a change above it only when it was copied or deleted.
	private boolean pathMatches(String bindingPath, String path, SVNLogEntryPath logEntryPath) {
		// replaced is true when the change has a copy source or is a deletion ('D'). Since &&
		// binds tighter than ||, it is required only by the second ancestor test.
		boolean replaced = logEntryPath.getCopyPath() != null || logEntryPath.getType() == 'D';
		return PathUtils.isAncestorPath(path, bindingPath, false) || PathUtils.isAncestorPath(bindingPath, path, false) && replaced;
	}
}
