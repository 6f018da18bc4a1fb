/*
 * Declares a configuration store addressed like a Git config file. load and save move its contents
 * to and from backing storage, and fromText replaces them from text. Typed getters take a default
 * value, and setters, unset and unsetSection edit single keys or whole sections. The last four
 * defaults forward plain string access and section removal to the abstract methods.
 */
package com.miratra.svngitkit.core.internal;

import java.io.File;
import java.util.List;
import java.util.Set;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.jetbrains.annotations.Nullable;

/**
 * Values are addressed by section, optional subsection and name, as in a Git config file.
 * getDirectory may return null. getDirectory and getFile, like getPath and toText, are one
 * accessor under two names: an implementation overrides one of each pair.
 */
public interface GitConfigStore {
	void load();

	void save();

	@Nullable
	default File getDirectory() {
		return getFile();
	}

	@Nullable
	default File getFile() {
		return getDirectory();
	}

	/**
	 * getInt and getBoolean have forms with and without a subsection; getLong, getString and the
	 * list accessors take only the subsection form.
	 */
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

	/**
	 * setStringList and getStringList are the multi-value counterparts: one name holds several
	 * values under the same section and subsection.
	 */
	void setStringList(String section, String subsection, String name, List<String> values);

	String[] getStringList(String section, String subsection, String name);

	void unset(String section, String subsection, String name);

	void unsetSection(String section, String subsection);

	default String getPath() {
		return toText();
	}

	default String toText() {
		return getPath();
	}

	/**
	 * ConfigInvalidException is the JGit error for text that is not valid config syntax.
	 */
	void fromText(String text) throws ConfigInvalidException;

	/**
	 * Passing null as the subsection targets the section itself rather than one of its named
	 * subsections.
	 */
	default void removeSection(String section) {
		unsetSection(section, null);
	}

	/**
	 * readString, writeString and removeString add no behaviour of their own; they call getString,
	 * setString and unset with the same arguments.
	 */
	default String readString(String section, String subsection, String name) {
		return getString(section, subsection, name);
	}

	default void writeString(String section, String subsection, String name, String value) {
		setString(section, subsection, name, value);
	}

	default void removeString(String section, String subsection, String name) {
		unset(section, subsection, name);
	}
}
