/*
 * Four-way comparison outcome; fromInt maps a signed int by its sign, for example -5 to LESS and 7
 * to GREATER.
 */
package com.miratra.svngitkit.core.commit;

public enum Comparison {
	EQUAL(0),
	LESS(-1),
	GREATER(1),
	INCOMPARABLE(Integer.MAX_VALUE);

	private final int value;

	Comparison(int value) {
		this.value = value;
	}

	public static Comparison fromInt(int value) {
		if (value == 0) return EQUAL;
		if (value < 0) return LESS;
		if (value > 0) return GREATER;
		return INCOMPARABLE;
	}

	public int getValue() {
		return value;
	}
}
