/*
 * Pairs a ConfigHandle with an IdentityResolver for a sync run; createDefault starts from a fresh
 * ConfigHandle, so the constructor defaults apply.
 */
package com.miratra.svngitkit.core.fetch;

import com.miratra.svngitkit.core.internal.authors.IdentityResolver;

import org.jetbrains.annotations.NotNull;

public class SyncOptions {

	public static SyncOptions createDefault() {
		return new SyncOptions(new ConfigHandle(), IdentityResolver.DEFAULT);
	}

	private final ConfigHandle settings;
	private final IdentityResolver context;

	public SyncOptions(@NotNull ConfigHandle configHandle, @NotNull IdentityResolver context) {
		this.settings = configHandle;
		this.context = context;
	}

	@NotNull
	public ConfigHandle getSettings() {
		return settings;
	}

	@NotNull
	public IdentityResolver getContext() {
		return context;
	}

	/**
	 * Copies the settings through ConfigHandle.copy but shares the same resolver, so setting
	 * changes on the copy do not reach this instance.
	 */
	public SyncOptions copy() {
		return new SyncOptions(settings.copy(), context);
	}
}
