/*
 * Treats the path of a file-scheme RegistryUrl as a local root directory, with each repository or
 * named config kept as a child entry under it. open rejects every other scheme and the constructor
 * is private, so each store reached through open or openStore has a file scheme. getRepository and
 * getConfig both resolve a child path under the root. They hand that path, with the shared
 * Platform2, to RepositorySettings or RepositoryConfig, while listRepositoryNames reports the
 * child names themselves.
 */
package org.tmatesoft.translator.license;

import com.miratra.svngitkit.core.internal.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.chook.RepositoryId;
import org.tmatesoft.translator.config.RepositorySettings;
import org.tmatesoft.translator.util.Platform2;
import org.tmatesoft.translator.util.TranslatorException;

public class RegistryStore {

	/**
	 * Moved here from Platform2.openStore, so that the platform does not depend on the
	 * registration store.
	 */
	@NotNull
	public static RegistryStore openStore(@NotNull Platform2 platform, @NotNull RegistryUrl location) throws TranslatorException {
		// Only delegates to open, so the same scheme check applies.
		return RegistryStore.open(platform, location);
	}

	@NotNull
	public static RegistryStore open(Platform2 context, @NotNull RegistryUrl registry) throws TranslatorException {
		// Only the file scheme passes, because getRootDirectory turns the path straight into a
		// local File.
		if (!RegistryUrl.fileScheme.equals(registry.getScheme())) {
			throw TranslatorException.of("Invalid registry scheme provided '%s'", registry.getScheme());
		}

		return new RegistryStore(context, registry);
	}

	@NotNull
	private final Platform2 context;
	@NotNull
	private final RegistryUrl registry;

	private RegistryStore(@NotNull Platform2 context, @NotNull RegistryUrl registry) {
		this.context = context;
		this.registry = registry;
	}

	@NotNull
	public RegistryUrl getRegistry() {
		return this.registry;
	}

	// Path Access

	private File getRootDirectory() {
		String path = this.registry.getPath();
		// getAbsoluteFile resolves a relative path such as "reg" against the process's working
		// directory each time it is called.
		return new File(path).getAbsoluteFile();
	}

	private File getRepositoryDir(@NotNull RepositoryId id) {
		File rootDir = this.getRootDirectory();
		// The child is named by the RepositoryId's string form, the same key form RepositoryConfig
		// uses for repository subsections.
		return new File(rootDir, id.toString());
	}

	// Data Access

	@NotNull
	public RepositorySettings getRepository(@NotNull RepositoryId id) {
		File root = this.getRepositoryDir(id);
		return RepositorySettings.forFile(context, root);
	}

	@NotNull
	public Collection<String> listRepositoryNames() {
		File rootDir = this.getRootDirectory();
		// Every child is listed, with no check that it is a directory, in the order
		// FileUtil.listSortedFiles returns.
		File[] children = FileUtil.listSortedFiles(rootDir);

		List<String> names = new ArrayList<>();
		for (File child : children) {
			String name = SVNFileUtil.getFileName(child);
			names.add(name);
		}

		return names;
	}

	@NotNull
	private File getNamedDir(@NotNull String name) {
		File root = this.getRootDirectory();
		return new File(root, name);
	}

	@NotNull
	public RepositoryConfig getConfig(@NotNull String name) {
		File root = this.getNamedDir(name);
		// The same name picks the child file under the root and becomes the config's name.
		return RepositoryConfig.create(context, root, name);
	}

	public boolean needsSync(@NotNull RepositorySettings repository,
							 @NotNull RepositorySettings settings,
							 @NotNull RepositoryConfig config) {
		return false;
	}

	public void onSynced(@NotNull RepositorySettings repository,
						 @NotNull RepositorySettings settings,
						 @NotNull RepositoryConfig config) {
	}
}
