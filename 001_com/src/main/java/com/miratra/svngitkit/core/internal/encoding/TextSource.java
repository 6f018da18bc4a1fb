/*
 * Contract for turning path strings into bytes and back, plus roundTrip, which the implementations
 * here build by encoding and reading back; the submodule defaults only delegate to roundTrip.
 */
package com.miratra.svngitkit.core.internal.encoding;

import com.miratra.svngitkit.core.error.GitKitException2;

import org.jetbrains.annotations.NotNull;

public interface TextSource {

	/**
	 * Uses the platform default charset both ways and returns roundTrip input unchanged, so none
	 * of its methods throws.
	 */
	TextSource PLAIN_ENCODING = new TextSource() {
		@NotNull
		@Override
		public byte[] encode(@NotNull String s) {
			return s.getBytes();
		}

		@NotNull
		@Override
		public String decode(@NotNull byte[] b) {
			return new String(b);
		}

		@Override
		public String roundTrip(String ref) {
			return ref;
		}
	};

	String NONE_ENCODING_NAME = "none";

	@NotNull
	byte[] encode(@NotNull String raw) throws GitKitException2;

	@NotNull
	String decode(@NotNull byte[] b);

	String roundTrip(String ref) throws GitKitException2;

	/**
	 * roundTrip under the other names their callers use.
	 */
	default String getSubmodulePath(String path) throws GitKitException2 {
		return roundTrip(path);
	}

	default String resolveSubmodulePath(String path) throws GitKitException2 {
		return roundTrip(path);
	}
}
