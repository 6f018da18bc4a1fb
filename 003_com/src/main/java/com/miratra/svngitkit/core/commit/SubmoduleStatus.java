/*
 * Submodule states, each with a one-character symbol; three states share the plus sign.
 */
package com.miratra.svngitkit.core.commit;

public enum SubmoduleStatus {
	NOT_INITIALIZED('-'),
	OK(' '),
	SWITCHED('+'),
	NO_HEAD('+'),
	URL_MISMATCH('+'),
	UNKNOWN('?');

	private final char symbol;

	SubmoduleStatus(char c) {
		symbol = c;
	}

	public char getSymbol() {
		return symbol;
	}
}
