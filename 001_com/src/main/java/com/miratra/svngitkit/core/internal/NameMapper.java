/*
 * Converts names in both directions using commit metadata; NO_MAPPING is a GitSvnIdMetadataCodec,
 * and parseName recovers metadata from a mapped name.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.error.PatternException;

import org.jetbrains.annotations.NotNull;

public interface NameMapper {
	NameMapper NO_MAPPING = new GitSvnIdMetadataCodec();

	String mapName(String original, Metadata metadata);

	@NotNull
	Metadata parseName(String mapped) throws PatternException;

	String unmapName(String mapped);
}
