package org.tmatesoft.translator.config;

/**
 * Stand-in for the decoder of the hidden texts the program keeps in its resource bundle (the
 * headers of the passwd and authors files that configure writes). Those texts are hidden from a
 * reader and are not shipped: nothing is decoded here and no plain text stands in their place, so
 * the decoded text is always empty and those files are written without their headers.
 */
public final class PasswordCodec {

    private PasswordCodec() {
    }

    /**
     * Always the empty text: the hidden text is not available in this build.
     */
    public static String decode(String hidden) {
        // The argument is never read; every input, null included, gives the same result.
        return "";
    }
}
