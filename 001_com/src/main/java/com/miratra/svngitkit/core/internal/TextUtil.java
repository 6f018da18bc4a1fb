package com.miratra.svngitkit.core.internal;

import java.text.Normalizer;

import org.jetbrains.annotations.Nullable;

/**
 * Text helpers for what is sent to Subversion.
 */
public class TextUtil {

	/**
	 * Holds static helpers only; the private constructor keeps it from being instantiated.
	 */
	private TextUtil() {
	}

	/**
	 * Brings text into Unicode normalization form C, the composed form Subversion clients expect
	 * for log messages. Null stays null.
	 */
	@Nullable
	public static String normalize(@Nullable String text) {
		return text == null ? null : Normalizer.normalize(text, Normalizer.Form.NFC);
	}
}
