/*
 * Pluggable logger and throwable factory held in one static instance that a subclass installs
 * through setInstance; License and LicenseException use it for their log lines and exception
 * causes. It also renders SHA-1 digests as hex text for License's checksums and ids.
 */
package org.tmatesoft.translator.license;

public abstract class LicenseLogger {
  private static LicenseLogger instance;

  public static LicenseLogger getInstance() {
    return instance;
  }

  protected static void setInstance(LicenseLogger newInstance) {
    instance = newInstance;
  }

  public abstract void log(Throwable e, String messageFormat, Object... args);

  public abstract Throwable createLogged (String messageFormat, Object... args);

  public abstract Throwable createThrowable(String messageFormat, Object... args);

  public abstract Throwable wrapThrowable (Throwable e, String messageFormat, Object... args);

  /**
   * Reads the first 20 bytes, a SHA-1 digest, as five big-endian ints and writes each as 8
   * lowercase hex digits; a shorter array throws.
   */
  public static String toHex(byte[] bytes) {
    final int b1, b2, b3, b4, b5;
    b1 = readInt(bytes, 0);
    b2 = readInt(bytes, 4);
    b3 = readInt(bytes, 8);
    b4 = readInt(bytes, 12);
    b5 = readInt(bytes, 16);

    final char[] buf = new char[40];
    writeHex(buf, 0, b1);
    writeHex(buf, 8, b2);
    writeHex(buf, 16, b3);
    writeHex(buf, 24, b4);
    writeHex(buf, 32, b5);

    return new String(buf);
  }

  private static final char[] HEX_DIGITS = new char[] {
      '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
  };

  private static int readInt(byte[] b, int s) {
    // The first byte is not masked because its sign bits are shifted out by the later shifts; e.g.
    // bytes 0x12 0x34 0x56 0x78 give 0x12345678.
    return ((((((b[s]     <<  8) | (b[s + 1] & 0xff)) << 8) | (b[s + 2] & 0xff)) << 8) | (b[s + 3] & 0xff));
  }

  static void writeHex(char[] chars, int p, int b) {
    int i = 7;
    int n = b;
    // Fills from the right end and stops once the remaining bits are zero, then pads with zeros;
    // because of >>>, negative ints use all 8 digits. E.g. 0xab gives '000000ab'.
    while (i >= 0 && n != 0) {
      chars[p + i] = HEX_DIGITS[n & 0xf];
      i--;
      n >>>= 4;
    }

    while (i >= 0) {
      chars[p + i] = '0';
      i--;
    }
  }

}
