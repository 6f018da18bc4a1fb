/*
 * Holds a license's version coverage as a major number plus an EAP flag, read from text such as
 * "2.*.* EAP" or "*" and written back in that form by toString. parse and isSupported both take
 * the leading digits through parseMajor. isSupported rejects non-EAP builds when the license is
 * EAP-only, then accepts builds whose major is at most the license's. ANY and ANY_EAP use
 * Integer.MAX_VALUE, so the major comparison passes for any build.
 */
package org.tmatesoft.translator.license;

public class LicenseVersion {

  public static final LicenseVersion ANY = new LicenseVersion(Integer.MAX_VALUE, false);
  public static final LicenseVersion ANY_EAP = new LicenseVersion(Integer.MAX_VALUE, true);
  public static final LicenseVersion FIRST = new LicenseVersion(1, false);
  public static final LicenseVersion FIRST_EAP = new LicenseVersion(1, true);
  public static final LicenseVersion SECOND_EAP = new LicenseVersion(2, true);
  public static final LicenseVersion THIRD_EAP = new LicenseVersion(3, true);

  private final int major;
  private final boolean eap;

  public static LicenseVersion parse(String value) {
    String v = value.trim();
    // Only the exact suffixes "EAP" and "eap" count; "Eap" does not.
    boolean eap = v.endsWith("EAP") || v.endsWith("eap");

    if (v.startsWith("*")) {
      return eap ? ANY_EAP : ANY;
    }

    int major = parseMajor(v);
    // Text with no leading digits, as in "x.*.*", gives -1 from parseMajor and falls back to major
    // 1.
    if (major < 0) {
      major = 1;
    }

    return new LicenseVersion(major, eap);
  }

  /**
   * Takes digits from the start up to the first non-digit, so "12.3" gives 12. An empty digit run,
   * or one too large for int, makes parseInt throw; that is logged and returned as -1.
   */
  private static int parseMajor(String value) {
    String v = value.trim();
    StringBuilder sb = new StringBuilder();

    for (int i = 0; i < v.length(); i++) {
      char c = v.charAt(i);
      if (!Character.isDigit(c)) {
        break;
      }

      sb.append(c);
    }

    try {
      return Integer.parseInt(sb.toString());
    } catch (NumberFormatException ex) {
      LicenseLogger.getInstance().log(ex, "Failed to parse version mask from '%s'", v);
      return -1;
    }
  }

  LicenseVersion(int major, boolean eap) {
    this.major = major;
    this.eap = eap;
  }

  public int getMajor() {
    return major;
  }

  public boolean isEap() {
    return eap;
  }

  public boolean isSupported(String version, boolean eap) {
    int major = parseMajor(version);

    if (this.eap && !eap) {
      LicenseLogger.getInstance().log(null, "License supports only EAP builds: '%s'", toString());
      return false;
    }
    // An unreadable build version counts as major 0. For example, a license of major 2 accepts
    // "1.9", "2.0" and "x", but not "3.0".
    if (major < 0) {
      major = 0;
    }

    if (this.major >= major) {
      LicenseLogger.getInstance().log(null, "License supports version: '%s' >= '%s'", toString(), major);
      return true;
    }

    return false;
  }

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

  @Override
  public String toString() {
    // Majors of 10000 and up, including the wildcard constants, print as "*.*.*", which parse
    // reads back as ANY.
    if (major >= 10000) {
      return "*.*.*";
    }

    String buf = major >= 10000
          ? "*.*.*"
          : major + ".*.*";

    if (eap) {
      buf += " EAP";
    }

    return buf;
  }

}
