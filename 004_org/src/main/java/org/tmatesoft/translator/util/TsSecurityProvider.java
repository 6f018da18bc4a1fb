package org.tmatesoft.translator.util;

import java.security.Provider;
import java.security.Security;

/**
 * The program's own security provider. init installs it once, after the platform's providers, so
 * those stay preferred for every algorithm they offer.
 */
public final class TsSecurityProvider extends Provider {

    private static final long serialVersionUID = 1L;

    public static final String NAME = "TsSecurity";

    private TsSecurityProvider() {
        // The name must equal NAME, because init looks the provider up by that name.
        super(NAME, "1.0", "Translator security provider");
    }

    /**
     * Synchronized together with the null check, so concurrent calls cannot register the provider
     * twice; every call after the first does nothing.
     */
    public static synchronized void init() {
        if (Security.getProvider(NAME) == null) {
            Security.addProvider(new TsSecurityProvider());
        }
    }
}
