package com.miratra.svngitkit.core.fetch;

/**
 * Which Subversion properties a repository translates to and from Git: svn:externals, svn:ignore,
 * svn:eol-style with svn:mime-type, the fourth (tags) flag and all other properties, plus one more
 * flag and the length limit above which an attribute value is stored as a blob instead of inline.
 * GitConfigFile keeps the first five flags and the threshold in its core section.
 */
public class GitSvnSettings {

	/**
	 * The threshold used whenever a constructor is not given one.
	 */
	public static final int DEFAULT_ATTRIBUTES_THRESHOLD = 1024;

	/**
	 * Nothing is translated, as with a core section that has none of the keys.
	 */
	public static final GitSvnSettings DEFAULT = new GitSvnSettings(false, false, false, false, false, DEFAULT_ATTRIBUTES_THRESHOLD);

	private final boolean externals;
	private final boolean ignores;
	private final boolean eols;
	private final boolean tags;
	private final boolean otherProperties;
	/**
	 * The one flag behind both isExecutableFlag and isCreateIntermediate. It is false unless the
	 * six-flag constructor sets it.
	 */
	private final boolean sixthFlag;
	private final int attributesThreshold;

	public GitSvnSettings(boolean externals, boolean ignores, boolean eols, boolean tags, boolean otherProperties) {
		this(externals, ignores, eols, tags, otherProperties, false, DEFAULT_ATTRIBUTES_THRESHOLD);
	}

	public GitSvnSettings(boolean externals, boolean ignores, boolean eols, boolean tags, boolean otherProperties, boolean sixthFlag) {
		this(externals, ignores, eols, tags, otherProperties, sixthFlag, DEFAULT_ATTRIBUTES_THRESHOLD);
	}

	/**
	 * No public constructor sets both the sixth flag and a threshold, because the full one is
	 * private.
	 */
	public GitSvnSettings(boolean externals, boolean ignores, boolean eols, boolean tags, boolean otherProperties, int attributesThreshold) {
		this(externals, ignores, eols, tags, otherProperties, false, attributesThreshold);
	}

	private GitSvnSettings(boolean externals, boolean ignores, boolean eols, boolean tags, boolean otherProperties, boolean sixthFlag, int attributesThreshold) {
		this.externals = externals;
		this.ignores = ignores;
		this.eols = eols;
		this.tags = tags;
		this.otherProperties = otherProperties;
		this.sixthFlag = sixthFlag;
		this.attributesThreshold = attributesThreshold;
	}

	public boolean isProcessExternals() {
		return externals;
	}

	public boolean isProcessIgnores() {
		return ignores;
	}

	public boolean isProcessEols() {
		return eols;
	}

	public boolean isProcessTags() {
		return tags;
	}

	public boolean isProcessOtherProperties() {
		return otherProperties;
	}

	public int getAttributesThreshold() {
		return attributesThreshold;
	}

	// The flags under the names the property handlers use.

	public boolean isExternals() {
		return externals;
	}

	public boolean isIgnore() {
		return ignores;
	}

	public boolean isEol() {
		return eols;
	}

	/**
	 * Special files follow the other-properties flag.
	 */
	public boolean isSpecialFile() {
		return otherProperties;
	}

	public boolean isExecutableFlag() {
		return sixthFlag;
	}

	public boolean isCreateIntermediate() {
		return sixthFlag;
	}

	/**
	 * Line endings are kept as they are unless eols are translated.
	 */
	public boolean isKeepLineEndings() {
		// Always the opposite of isEol.
		return !eols;
	}

	/**
	 * .gitattributes matters for eol and for other-property translation, .gitignore for ignores.
	 */
	public boolean isGitAttributesEnabled() {
		// Only the eol flag counts here; other-property translation has its own switch,
		// isGitSvnAttributesEnabled.
		return eols;
	}

	public boolean isGitSvnAttributesEnabled() {
		return otherProperties;
	}

	public boolean isGitIgnoreEnabled() {
		return ignores;
	}

	/**
	 * Same value as getAttributesThreshold.
	 */
	public int getMaxAttributeValueLength() {
		return attributesThreshold;
	}
}
