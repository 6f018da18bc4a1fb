package com.miratra.svngitkit.core.commit;

public enum RangeInclusion {
	/**
	 * Range start or end is included
	 */
	INCLUDING,
	/**
	 * Range start or end is not included (as "exclusive bound" in math)
	 */
	EXCLUDING
}
