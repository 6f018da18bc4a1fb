/*
 * One line of a key file: an optional key and a trimmed value, with parsing helpers for the
 * integer and date forms that License stores. Keyless entries hold comment or free-text lines as
 * they are, and toString gives the 'key: value' text that is both written to files and fed to
 * License's digests.
 */
package org.tmatesoft.translator.license;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class LicenseEntry {

  @Nullable
  private final String key;

  @NotNull
  private final String value;

  LicenseEntry(String key, @NotNull String value) {
    // Trims and turns CRLF into LF, so equality and digests don't depend on the platform that
    // wrote the file.
    this.key = normalize(key);
    this.value = normalize(value);
  }

  private String normalize(@Nullable String str) {
    if (str == null) {
      return null;
    }

    return str.trim().replace("\r\n", "\n");
  }

  @Nullable
  private String getKey() {
    return key;
  }

  @NotNull
  final String getValue() {
    return value;
  }

  final boolean keyMatches(@NotNull String key) {
    // Case-insensitive, and always false for keyless entries because equalsIgnoreCase(null)
    // returns false.
    return key.equalsIgnoreCase(getKey());
  }

  @NotNull
  final Integer getIntValue() throws LicenseException {
    // 'unlimited' in any letter case is -1, matching License.setInt; '12' gives 12, while '12.0'
    // throws.
    if ("unlimited".equalsIgnoreCase(value)) {
      return -1;
    }

    try {
      return Integer.parseInt(value);
    } catch (NumberFormatException e) {
      throw LicenseException.wrapWithMessage(e, "Invalid registration key: '%s' entry is not an integer", key);
    }
  }

  @NotNull
  final Date getDateValue() throws LicenseException {
    try {
      // A fresh formatter is made for each call because SimpleDateFormat is not thread-safe.
      return new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(value);
    } catch (ParseException e) {
      throw LicenseException.wrapWithMessage(e, "Invalid registration key: '%s' entry is not a date", key);
    }
  }

  final boolean isComment() {
    return toString().startsWith("#");
  }

  final boolean isSection() {
    // Every section line also counts as a comment, so digests skip it as well.
    return toString().startsWith("###");
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    LicenseEntry that = (LicenseEntry) o;

    // Keys are compared case-sensitively here, unlike in keyMatches.
    if (key != null ? !key.equals(that.key) : that.key != null) return false;
    if (!value.equals(that.value)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = key != null ? key.hashCode() : 0;
    result = 31 * result + value.hashCode();
    return result;
  }

  @Override
  public String toString() {
    if (key == null) {
      return value;
    }

    // Exactly one space follows the colon; since this text is hashed, the spacing is part of the
    // checksum.
    return key + ":" + " " + value;
  }

}
