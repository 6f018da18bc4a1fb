package org.tmatesoft.translator.license;

import org.tmatesoft.translator.logging.Log2;
import org.tmatesoft.translator.util.AuthErrors;
import org.tmatesoft.translator.util.TranslatorException;

public class TranslatorLogger extends LicenseLogger  {

    public static void install() {
        LicenseLogger.setInstance(new TranslatorLogger());
    }

    @Override
    public void log(Throwable ex, String s, Object ... args) {
        Log2.getInstance().logWithCause(ex, s, args);
    }

    @Override
    public Throwable createLogged(String s, Object... args) {
        return AuthErrors.create(s, args);
    }

    @Override
    public Throwable createThrowable(String s, Object... args) {
        return TranslatorException.of(s, args);
    }

    @Override
    public Throwable wrapThrowable(Throwable throwable, String s, Object... args) {
        return TranslatorException.translate(throwable, s, args);
    }

}
