/*
 * Base for entries that belong to one section of a ConfigFile, identified by a key, an optional
 * alternative subKey and an optional subsection name. applyTo and applySubKey point a ConfigEntry
 * at that section, and formatHeader renders it as a bracketed header.
 */
package org.tmatesoft.translator.config;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class GitConfigEntry {

	protected static final OptionValue DUMMY = OptionValue.of("dummy");

	private ConfigFile config;
	
	private OptionValue key;
	
	private OptionValue subKey;
	
	private String subsection;

	public GitConfigEntry(@NotNull ConfigFile parent, @Nullable OptionValue subKey, @NotNull OptionValue key, @Nullable String subsection) {
		this.config = parent;
		this.key = key;
		this.subKey = subKey;
		this.subsection = subsection;
	}
	
	protected ConfigFile getConfig() {
		return config;
	}
	
	protected String getSubsection() {
		return subsection;
	}
	
	public ConfigEntry applyTo(ConfigEntry entry) {
		return entry.withSection(key.getName()).withSubsection(subsection);
	}

	/**
	 * Returns null when no subKey was given, so callers must check the result before using it.
	 */
	protected ConfigEntry applySubKey(ConfigEntry entry) {
		if 	(subKey != null) {
			return entry.withSection(subKey.getName()).withSubsection(subsection);
		}
		return null;
	}
	
	@NotNull public String formatHeader()
	{	
		// Example: a key named remote with subsection origin gives [remote "origin"], and without
		// a subsection it gives [remote]. The subsection text is inserted as is.
		return subsection != null 
		? "["+key.getName()+" \""+subsection+"\"]"
		: "["+key.getName()+"]";
	}
}
