// A refusing stand-in: the first commit lacks this class, the alphabet codec that turns the licence
// key strings (KeyHolder's embedded keys, registration keys) into numbers. That codec would decode
// strings the code hides, so this build has none: every conversion between text and numbers refuses
// with an IOException, every KeyHolder stays empty and every licence check refuses. The plain
// conversions between numbers and bytes are ordinary arithmetic and work.
package org.tmatesoft.translator.license;

import java.io.IOException;
import java.math.BigInteger;

final class ExtraChars {

    /** The alphabet is not part of this build. */
    static final int ALPHABET_SIZE = 0;

    private ExtraChars() {
    }

    /**
     * Always an empty array, so any code that walks the alphabet walks nothing.
     */
    static char[] getChars() {
        return new char[0];
    }

    /**
     * Text-to-number conversion always throws, so every caller that reads a key string fails with
     * an IOException.
     */
    static BigInteger toBigInteger(String digits) throws IOException {
        throw new IOException("The licence key alphabet is not part of this build");
    }

    /**
     * Number-to-text conversion always throws as well.
     */
    static String toDigits(BigInteger number) throws IOException {
        throw new IOException("The licence key alphabet is not part of this build");
    }

    /**
     * Signum 1 reads the bytes as an unsigned big-endian magnitude, so a leading 0xFF byte never
     * makes the value negative.
     */
    static BigInteger toBigInteger(byte[] bytes) {
        return new BigInteger(1, bytes);
    }

    /**
     * Inverse of toBigInteger(byte[]) for non-negative numbers: only the sign byte BigInteger adds
     * is dropped, for example 255 gives {0x00, 0xFF} from toByteArray and {0xFF} here.
     */
    static byte[] toBytes(BigInteger number) {
        byte[] bytes = number.toByteArray();
        // The length check keeps zero as the single byte {0x00} instead of an empty array.
        if (bytes.length > 1 && bytes[0] == 0) {
            byte[] unsigned = new byte[bytes.length - 1];
            System.arraycopy(bytes, 1, unsigned, 0, unsigned.length);
            return unsigned;
        }
        return bytes;
    }
}
