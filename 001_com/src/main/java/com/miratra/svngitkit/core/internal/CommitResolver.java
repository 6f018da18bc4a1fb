package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.fetch.CommitId;

import org.jetbrains.annotations.NotNull;

/**
 * Works out what a content filter is told about a blob next to its stream: the charset the text
 * is read in (the repository's svn.pathnameencoding, else the system encoding) and the length of
 * the blob in bytes. Each result goes into the first slot of its array.
 */
public final class CommitResolver {

	private CommitResolver() {
	}

	/**
	 * Each array must have at least one slot.
	 */
	public static void resolve(@NotNull GitSvnRepository repository, @NotNull CommitId blobId,
							   @NotNull String[] charset, @NotNull long[] length) {
		final String encoding = repository.getGitConfig().getPathnameEncoding();
		// The charset slot is filled before the blob is opened, so it is set even when opening the
		// blob throws.
		charset[0] = encoding != null ? encoding : GitSvnRepository.systemEncoding;
		length[0] = CommitBuilders.openBlob(repository.getRepository(), blobId).getSize();
	}
}
