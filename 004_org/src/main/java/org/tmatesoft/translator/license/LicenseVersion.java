/*
 * Holds a license version mask, made of a major number and an EAP flag, that is parsed from text
 * such as "2.*.*", "3.*.* EAP" or "*". parse and supports both read the major from the leading
 * digits of a string through parseMajor. supports then checks whether a build with a given version
 * and EAP state falls under the mask. toString writes the mask back in the same text form, so a
 * value stored as text can be read again with parse.
 */
package org.tmatesoft.translator.license;

import org.jetbrains.annotations.NotNull;

public class LicenseVersion {

	// versions

	public static final LicenseVersion ANY = new LicenseVersion(Integer.MAX_VALUE, false);
	public static final LicenseVersion ANY_EAP = new LicenseVersion(Integer.MAX_VALUE, true);
	public static final LicenseVersion FIRST = new LicenseVersion(1, false);
	public static final LicenseVersion FIRST_EAP = new LicenseVersion(1, true);
	public static final LicenseVersion SECOND_EAP = new LicenseVersion(2, true);
	public static final LicenseVersion THIRD_EAP = new LicenseVersion(3, true);

	// Parsers

	@NotNull
	public static LicenseVersion parse(@NotNull String version) {
		// Trimming first lets the EAP suffix and the leading '*' be found despite surrounding
		// spaces; the suffix must be all upper or all lower case, so "2.*.* Eap" is read as
		// non-EAP.
		version = version.trim();

		// check eap state
		boolean eap = version.endsWith("EAP") || version.endsWith("eap");

		// check full mask
		if (version.startsWith("*")) { // *, *.*, *.*.*
			// Any leading '*' means every major, so "*.*.* EAP" gives ANY_EAP and "*" gives ANY.
			return eap ? LicenseVersion.ANY_EAP : LicenseVersion.ANY;
		}

		// check masked mask
		int major = LicenseVersion.parseMajor(version);
		// Text with no leading digits, such as "x.1", makes parseMajor return -1, and the mask
		// then falls back to major 1.
		if (major < 0) {
			major = LicenseVersion.FIRST.getMajor();
		}

		return new LicenseVersion(major, eap);
	}

	/**
	 * Collects only the leading digits, so "12.3.4" gives 12. No digits gives an empty string, and
	 * digits beyond int range also fail; either way Integer.parseInt throws, the exception is
	 * logged and -1 is returned.
	 */
	private static int parseMajor(@NotNull String version) {
		version = version.trim();

		StringBuilder digits = new StringBuilder();
		for (int i = 0; i < version.length(); i++) {
			char ch = version.charAt(i);
			if (!Character.isDigit(ch)) {
				break;
			}
			digits.append(ch);
		}

		try {
			return Integer.parseInt(digits.toString());
		} catch (NumberFormatException nfe) {
			LicenseLogger.getInstance().log(nfe, "Failed to parse version mask from '%s'", version);
		}

		return -1;
	}

	// mask

	private final int major;
	private final boolean eap;

	LicenseVersion(int major, boolean eap) {
		this.major = major;
		this.eap = eap;
	}

	public int getMajor() {
		return major;
	}

	public boolean isEap() {
		return this.eap;
	}

	// Check

	public boolean supports(@NotNull String version, boolean eap) {
		// The EAP check comes first, so an EAP-only mask rejects every non-EAP build whatever its
		// version. An unparseable build version counts as 0, and the mask accepts the build when
		// its major is at least the build major: mask "2.*.*" accepts "2.5" (2 >= 2) and "1.0",
		// but rejects "3.0".
		int m = LicenseVersion.parseMajor(version);

		// check eap
		if (this.eap && !eap) {
			LicenseLogger.getInstance().log(null, "License supports only EAP builds: '%s'", this.toString());

			return false;
		}

		// check current
		if (m < 0) {
			m = 0;
		}

		// check supported
		if (this.major >= m) {
			LicenseLogger.getInstance().log(null, "License supports version: '%s' >= '%s'", this.toString(), m);

			return true;
		}

		return false;
	}

	@SuppressWarnings("SimplifiableIfStatement")
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		LicenseVersion that = (LicenseVersion) o;

		if (eap != that.eap) return false;
		if (major != that.major) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = major;
		result = 31 * result + (eap ? 1 : 0);
		return result;
	}

	@NotNull
	@Override
	public String toString() {
		// Majors of 10000 or more print as "*.*.*", which parse reads back as ANY. A smaller major
		// prints as, for example, "3.*.* EAP", and parse turns that back into an equal mask.
		String version = this.major >= 10000
				? "*.*.*"
				: this.major + ".*.*";

		return version + (this.eap ? " EAP" : "");
	}

	/**
	 * Whether the key's scope covers EAP builds (006 cli.RegisterConsole's name of isEap()).
	 */
	public boolean includesEapBuilds() {
		return isEap();
	}
}
