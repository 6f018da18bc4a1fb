/*
 * Lists the lifecycle states, each with a short string form; toString gives that form and
 * fromValue maps it back to the state.
 */
package com.miratra.svngitkit.core.fetch;

import org.jetbrains.annotations.Nullable;

public enum DetachedState {
	NOT_STARTED("notStarted"),
	DETACHED_CHECKOUT("checkout"),
	DETACHED_FETCH("fetch"),
	DETACHED_JOIN("join"),
	FINISHED("finished");

	/**
	 * Linear scan with an exact, case-sensitive match; unknown text or null yields null rather
	 * than an exception.
	 */
	@Nullable
	public static DetachedState fromValue(final String state)
	{
		for (DetachedState eItem : DetachedState.values())
			if (eItem.value.equals(state))
				return eItem;
		return null;
	}

	private final String value;

	DetachedState(String value)
	{
		this.value = value;
	}

	@Override
	public String toString()
	{
		return value;
	}
}
