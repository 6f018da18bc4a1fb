package com.miratra.svngitkit.core.internal;

import java.io.File;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Values are addressed by section, optional subsection and name, as in a Git config file.
 * getDirectory may return null.
 */
public interface GitConfigStore {
	void load();

	void save();

	@Nullable
	File getDirectory();

	int getInt(String section, String name, int defaultValue);

	int getInt(String section, String subsection, String name, int defaultValue);

	long getLong(String section, String subsection, String name, long defaultValue);
	
	boolean getBoolean(String section, String name, boolean defaultValue);

	boolean getBoolean(String section, String subsection, String name, boolean defaultValue);

	String getString(String section, String subsection, String name);

	Set<String> getSubsections(String section);

	Set<String> getSections();

	void setInt(String section, String subsection, String name, int value);

	void setLong(String section, String subsection, String name, long value);
	
	void setBoolean(String section, String subsection, String name, boolean value);
	
	void setString(String section, String subsection, String name, String value);

	void setList(String section, String subsection, String name, List<String> values);

	String[] getStringArray(String section, String subsection, String name);

	void unset(String section, String subsection, String name);

	void removeSubsection(String section, String subsection);

	String getPath();

	void removeSection(String section);
}
