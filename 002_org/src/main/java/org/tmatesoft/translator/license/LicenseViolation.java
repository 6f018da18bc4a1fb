/*
 * Records one failed license check: its type, the date involved, whether an EAP build is
 * concerned, and a message formatted once at construction. Equality and hashing use type, message
 * and EAP flag but not the date, so two violations that differ only in date are equal.
 */
package org.tmatesoft.translator.license;

import java.util.Date;

public class LicenseViolation {

  private final ViolationType type;
  private final String message;

  private final boolean eap;
  private final Date date;

  public LicenseViolation(ViolationType type, Date actual, boolean eap, String message, Object... args) {
    this.type = type;
    this.date = actual;
    this.eap = eap;

    // A format specifier without a matching argument in args makes String.format, and so the
    // constructor, throw.
    this.message = String.format(message, args);
  }

  public ViolationType getType() {
    return type;
  }

  public String getMessage() {
    return message;
  }

  public boolean isEap() {
    return eap;
  }

  public Date getDate() {
    return date;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    LicenseViolation that = (LicenseViolation) o;

    if (!message.equals(that.message)) return false;
    if (type != that.type) return false;
    if (eap != that.eap) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = type.hashCode();
    result = 31 * result + message.hashCode();
    result = 31 * result + (eap ? 1 : 0);

    return result;
  }

  @Override
  public String toString() {
    StringBuilder result = new StringBuilder();

    result.append("LicenseViolation[");
    result.append(type);

    if (eap) {
      result.append("!");
    }

    result.append(": ").append(message);
    result.append(']');

    return result.toString();
  }

}
