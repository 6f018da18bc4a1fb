/*
 * Converts strings to bytes and back with one charset named at construction, defaulting to UTF-8
 * when the name is null. An unsupported name shows up only on first use, as an
 * UnsupportedEncodingException wrapped in GitKitException2. roundTrip encodes and then decodes, so
 * characters the charset cannot represent come back as whatever the JDK substitutes.
 */
package com.miratra.svngitkit.core.internal.encoding;

import com.miratra.svngitkit.core.error.GitKitException2;

import java.io.UnsupportedEncodingException;

import lombok.SneakyThrows;

public class StringCodec
		implements TextSource
{
	private final String charsetName;

	public StringCodec(final String charsetName)
	{
		if (charsetName == null) {
			this.charsetName = "UTF-8";
		} else {
			this.charsetName = charsetName;
		}
	}

	@Override
	public byte[] encode(final String value)
			throws GitKitException2
	{
		try {
			return value.getBytes(charsetName);
		} catch (UnsupportedEncodingException uee) {
			throw GitKitException2.wrap(uee);
		}
	}

	/**
	 * SneakyThrows lets the wrapped GitKitException2 escape without being declared.
	 */
	@Override
	@SneakyThrows
	public String decode(final byte[] value)
	{
		try {
			return new String(value, charsetName);
		} catch (UnsupportedEncodingException uee) {
			throw GitKitException2.wrap(uee);
		}
	}

	@Override
	public String roundTrip(final String value)
			throws GitKitException2
	{
		try {
			// encode already wraps its own failure, so this catch covers only the decoding
			// constructor.
			return new String(encode(value), charsetName);
		} catch (UnsupportedEncodingException uee) {
			throw GitKitException2.wrap(uee);
		}
	}
}
