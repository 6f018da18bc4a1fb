package org.tmatesoft.translator.config;

import org.tmatesoft.translator.util.TranslatorException;

/**
 * Stand-in for the decoder of the hidden texts the program keeps in its resource bundle (the
 * headers of the passwd and authors files that configure writes). Those texts are hidden from a
 * reader; they are not decoded here and no plain text stands in their place, so every call
 * refuses.
 */
public final class PasswordCodec {

    private PasswordCodec() {
    }

    /**
     * Always refuses: the hidden text is not available in this build.
     */
    public static String decode(String hidden) {
        throw TranslatorException.create("The hidden text of the program is not available in this build.");
    }
}
