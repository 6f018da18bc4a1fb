/*
 * Converts path strings to bytes and back with one named charset, UTF-8 when none is given.
 * roundTrip is encode followed by reading the bytes back, so chars the charset cannot map come
 * back as its replacement char. An unknown charset name fails on first use and is rethrown as
 * GitKitException2, from decode without being declared.
 */
package com.miratra.svngitkit.core.internal.encoding;

import com.miratra.svngitkit.core.error.GitKitException2;

import java.io.UnsupportedEncodingException;

import lombok.SneakyThrows;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CharsetPathEncoder implements TextSource {

	private final String charsetName;

	public CharsetPathEncoder(@Nullable String pathEncoding) {
		charsetName = pathEncoding == null ? "UTF-8" : pathEncoding;
	}

	@Override
	@NotNull
	public byte[] encode(@NotNull String s) throws GitKitException2 {
		try {
			return s.getBytes(charsetName);
		} catch (UnsupportedEncodingException e) {
			throw GitKitException2.wrap(e);
		}
	}

	@Override
	@NotNull
	@SneakyThrows
	public String decode(@NotNull byte[] b) {
		try {
			return new String(b, charsetName);
		} catch (UnsupportedEncodingException e) {
			throw GitKitException2.wrap(e);
		}
	}

	@Override
	public String roundTrip(String ref) throws GitKitException2 {
		try {
			return new String(encode(ref), charsetName);
		} catch (UnsupportedEncodingException e) {
			throw GitKitException2.wrap(e);
		}
	}
}
