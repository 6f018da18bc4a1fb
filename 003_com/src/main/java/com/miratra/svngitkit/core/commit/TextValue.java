/*
 * Immutable wrapper around one string, which may be null.
 */
package com.miratra.svngitkit.core.commit;

public class TextValue {
	private final String value;

	public TextValue(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
