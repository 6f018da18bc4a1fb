/*
 * Adapts a JGit StoredConfig to the GitConfigStore interface, so callers read and write git-style
 * section, subsection and name keys through one type. Reads and writes act on the in-memory
 * config, and only load() and save() touch the file, so changes made with the setters and unset
 * calls are lost unless save() follows. The numeric and boolean getters swallow parse failures and
 * return the caller's default, while the string, list and section getters pass straight through.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.error.GitKitException2;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;

import lombok.SneakyThrows;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.storage.file.FileBasedConfig;
import org.jetbrains.annotations.Nullable;

public class ConfigFile implements GitConfigStore
{
	/**
	 * The wrapped config; every call below delegates to it, so any other holder of the same
	 * StoredConfig object sees the same changes.
	 */
	private final StoredConfig config;

	public ConfigFile(final StoredConfig config)
	{
		this.config = config;
	}

	@Override
	public File getDirectory()
	{
		// Only a FileBasedConfig knows its backing file; this returns that file itself, not its
		// parent directory, and null for any other kind of config.
		if (config instanceof FileBasedConfig) {
			return ((FileBasedConfig) config).getFile();
		}
		return null;
	}

	@Override
	@SneakyThrows
	public void load()
	{
		try {
			// A missing file or malformed content is converted by GitKitException2.wrap, and
			// @SneakyThrows lets the wrapped exception propagate without a throws clause.
			config.load();
		} catch (IOException e) {
			throw GitKitException2.wrap(e);
		} catch (ConfigInvalidException e) {
			throw GitKitException2.wrap(e);
		}
	}

	@Override
	@SneakyThrows
	public void save()
	{
		try {
			config.save();
		} catch (IOException e) {
			throw GitKitException2.wrap(e);
		}
	}

	@Override
	public int getInt(String section, String name, int defaultValue)
	{
		try {
			// JGit throws IllegalArgumentException for a value it can't parse, so a key holding
			// "abc" read with default 5 returns 5 here instead of failing.
			return config.getInt(section, name, defaultValue);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	@Override
	public int getInt(String section, String subsection, String name, int defaultValue)
	{
		try {
			return config.getInt(section, subsection, name, defaultValue);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	@Override
	public long getLong(String section, String subsection, String name, long defaultValue)
	{
		try {
			return config.getLong(section, subsection, name, defaultValue);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	@Override
	public boolean getBoolean(String section, String name, boolean defaultValue)
	{
		try {
			return config.getBoolean(section, name, defaultValue);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	@Override
	public boolean getBoolean(String section, String subsection, String name, boolean defaultValue)
	{
		try {
			return config.getBoolean(section, subsection, name, defaultValue);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	@Override
	public String getString(String section, String subsection, String name)
	{
		// Unlike the numeric getters, nothing is caught here, and an absent key yields JGit's
		// null.
		return config.getString(section, subsection, name);
	}

	@Override
	public Set<String> getSubsections(String section)
	{
		return config.getSubsections(section);
	}

	@Override
	public Set<String> getSections()
	{
		return config.getSections();
	}

	@Override
	public void setInt(String section, String subsection, String name, int value)
	{
		config.setInt(section, subsection, name, value);
	}

	@Override
	public void setLong(String section, String subsection, String name, long value)
	{
		config.setLong(section, subsection, name, value);
	}

	@Override
	public void setBoolean(String section, String subsection, String name, boolean value)
	{
		config.setBoolean(section, subsection, name, value);
	}

	@Override
	public void setString(String section, String subsection, String name, String value)
	{
		config.setString(section, subsection, name, value);
	}

	@Override
	public void setStringList(String section, String subsection, String name, List<String> values)
	{
		config.setStringList(section, subsection, name, values);
	}

	@Override
	public String[] getStringList(final String section, final String subsection, final String name)
	{
		return config.getStringList(section, subsection, name);
	}

	@Override
	public void unset(String section, String subsection, String name)
	{
		config.unset(section, subsection, name);
	}

	@Override
	public void unsetSection(String section, String subsection)
	{
		config.unsetSection(section, subsection);
	}

	@Override
	public String getPath()
	{
		return config.toText();
	}

	@Override
	@SneakyThrows
	public void fromText(String text)
	{
		// A ConfigInvalidException from malformed text is rethrown as is through @SneakyThrows,
		// not wrapped as it is in load().
		config.fromText(text);
	}

	@Override
	public String toString()
	{
		return config.toString();
	}

	@Nullable
	public String getPathnameEncoding() {
		// Reads svn.pathnameencoding with no subsection; the result is null when the key is unset.
		return getString("svn", null, "pathnameencoding");
	}

	public void setPathnameEncoding(@Nullable String value) {
		// A null value removes the key rather than storing an empty string; either way the change
		// stays in memory until save().
		if (value == null) {
			unset("svn", null, "pathnameencoding");
		} else {
			setString("svn", null, "pathnameencoding", value);
		}
	}
}
