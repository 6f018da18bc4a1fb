/*
 * Checked exception for all key-file failures, built only through static factories that let the
 * installed LicenseLogger create or wrap the cause. Each factory calls
 * LicenseLogger.getInstance(), so an instance must be set before any of them runs.
 */
package org.tmatesoft.translator.license;

public class LicenseException extends Exception {
  public LicenseException(String message, Throwable cause) {
    super(message, cause);
  }

  public static LicenseException formatted(String messageFormat, Object... args) {
    Throwable cause = LicenseLogger.getInstance().createLogged(messageFormat, args);
    return new LicenseException(String.format(messageFormat, args), cause);
  }

  public static LicenseException formattedNoCause(String messageFormat, Object... args) {
    final Throwable cause = LicenseLogger.getInstance().createThrowable(messageFormat, args);
    // A null args array leaves the message null instead of formatting it.
    return new LicenseException(args != null ? String.format(messageFormat, args) : null, cause);
  }
  public static LicenseException wrap(Throwable e) {
    // The original message is used as the format string, with no arguments.
    return wrapWithMessage(e, e.getMessage());
  }

  public static LicenseException wrapWithMessage(Throwable e, String messageFormat, Object... args) {
    final Throwable cause = LicenseLogger.getInstance().wrapThrowable(e, messageFormat, args);
    return new LicenseException(args != null ? String.format(messageFormat, args) : messageFormat, cause);
  }
}
