package org.jallefen.lib.config;

import org.eclipse.jgit.lib.Config;
import org.eclipse.jgit.lib.Config.SectionParser;
import org.eclipse.jgit.lib.CoreConfig.AutoCRLF;

/**
 * Settings of the <code>core</code> section of a git config.
 */
public class CoreConfig {
    /** Obtain the CoreConfig for a {@link Config}. */
    public static final SectionParser<CoreConfig> PARSER = new CoreConfigParser();

    private final boolean fileMode;
    private final AutoCRLF autoCrlf;
    private final String eol;

    CoreConfig(Config rc) {
        // The file-mode check defaults to true when core.filemode is not set.
        fileMode = rc.getBoolean("core", "filemode", true);
        // A missing or unset core.autocrlf is read as FALSE.
        autoCrlf = rc.getEnum(
                "core", null,
                "autocrlf", AutoCRLF.FALSE);
        // Stays null when core.eol is not set; callers must handle null.
        eol = rc.getString("core", null, "eol");
    }

    /**
     * @return true if workdir files should have exec permission bit, false
     *         otherwise
     */
    public boolean isFileMode() {
        return fileMode;
    }

    /**
     * @return The value of the core.autocrlf property
     */
    public AutoCRLF getAutoCrlf() {
        return autoCrlf;
    }

    public String getEol() {
        return eol;
    }
}
