/*
 * Resolves Git author names and identities by running an external program, with an optional
 * fallback resolver behind it. Each lookup builds a short text input and runs the program through
 * Config2.run in the given working directory with an empty extra environment, in the chosen
 * encoding. It then reads the first non-blank output lines. When there is no input ident, no
 * output, or not enough output, the call goes to the fallback, or returns null when there is none.
 */
package org.tmatesoft.translator.config;

import com.miratra.svngitkit.core.internal.authors.IdentityResolver;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;

import org.eclipse.jgit.lib.PersonIdent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.logging.Logger2;
import org.tmatesoft.translator.util.Config2;
import org.tmatesoft.translator.util.FileUtil;

/**
 * Maps authors by running an external program.
 */
public class ScriptAuthorsMapper implements IdentityResolver {

    @NotNull
    private final CredentialHelper authorsProgram;
    @Nullable
    private final IdentityResolver fallbackMapper;
    @NotNull
    private final String encoding;
    @NotNull
    private final File workingDirectory;

    public ScriptAuthorsMapper(@NotNull File workingDirectory,
                               @NotNull CredentialHelper program,
                               @Nullable String encoding,
                               @Nullable IdentityResolver fallbackMapper) {
        this.workingDirectory = workingDirectory;
        this.authorsProgram = program;
        // A null encoding becomes UTF-8; mappedOnly passes this already defaulted value on to its
        // copy.
        this.encoding = encoding == null ? "UTF-8" : encoding;
        this.fallbackMapper = fallbackMapper;
    }

    @Override
    public String mapAuthorName(PersonIdent ident) {
        if (ident == null) {
            // Without an ident the program is not run, and the fallback receives the null ident.
            return fallbackName(ident);
        }
        // Program input is two lines, name then email, each ended by the platform line separator;
        // a blank name becomes "anonymous" and a blank email becomes "none".
        StringBuilder sb = new StringBuilder();
        String userName = ident.getName();
        if (userName == null || "".equals(userName.trim())) {
            userName = "anonymous";
        }
        sb.append(userName);
        sb.append(FileUtil.lineSeparator());
        String userEmail = ident.getEmailAddress();
        if (userEmail == null || "".equals(userEmail.trim())) {
            userEmail = "none";
        }
        sb.append(userEmail).append(FileUtil.lineSeparator());
        Logger2.getLogger().info("Fetching short name for %s <%s>; authors script: %s", userName, userEmail, authorsProgram.getFile());

        String output = Config2.run(authorsProgram.getFile(), authorsProgram.getArguments(), sb.toString(), encoding, Collections.<String, String>emptyMap(), workingDirectory);
        if (output == null) {
            Logger2.getLogger().warning("Output is null.");
            return fallbackName(ident);
        } else {
            // Only the first non-blank output line is used; blank output, like a null output,
            // tries the fallback.
            String[] lines = output.split("[\r\n]");
            for (int i = 0; i < lines.length; i++) {
                if (lines[i] != null) {
                    String line = lines[i].trim();
                    if (line.length() > 0) { // on first not empty line:
                        Logger2.getLogger().info("%s <%s> => %s", userName, userEmail, line);
                        return line;
                    }
                }
            }
            Logger2.getLogger().warning("Output is empty.");
            return fallbackName(ident);
        }

    }

    @Override
    public PersonIdent mapIdent(String name, String emailAddress, Date data) {
        if (name == null) {
            return fallbackIdent(name, emailAddress, data);
        }
        // The name is trimmed, and an empty result becomes "anonymous"; this adjusted name is also
        // what the fallback later receives.
        name = name.trim();
        if ("".equals(name)) {
            name = "anonymous";
        }
        // Only the name line is sent here, unlike mapAuthorName, which also sends an email line.
        StringBuilder sb = new StringBuilder();
        sb.append(name);
        sb.append(FileUtil.lineSeparator());
        Logger2.getLogger().info("Fetching Git ident by running '%s'", authorsProgram.getFile());
        Logger2.getLogger().info("name='%s'", name);
        String output = Config2.run(authorsProgram.getFile(), authorsProgram.getArguments(), sb.toString(), encoding, Collections.<String, String>emptyMap(), workingDirectory);
        if (output == null) {
            Logger2.getLogger().warning("Output is null.");
            return fallbackIdent(name, emailAddress, data);
        } else {
            String[] lines = output.split("[\r\n]");
            String userName = null;
            String userEmail = null;
            // The first non-blank line is taken as the name and the next non-blank line as the
            // email; any further output is ignored.
            for (int i = 0; i < lines.length; i++) {
                if (lines[i] != null && lines[i].trim().length() > 0) {
                    if (userName == null) {
                        Logger2.getLogger().info("name='%s'", lines[i].trim());
                        userName = lines[i].trim();
                    } else if (userEmail == null) {
                        Logger2.getLogger().info("email='%s'", lines[i].trim());
                        userEmail = lines[i].trim();
                        break;
                    }
                }
            }
            if (userName == null || "".equals(userName.trim())) {
                Logger2.getLogger().warning("Output is empty.");
                return fallbackIdent(name, emailAddress, data);
            } else {
                // A name without an email is not accepted; the whole output is logged and the
                // fallback decides.
                if (userEmail == null || "".equals(userEmail.trim())) {
                    Logger2.getLogger().warning("Output has no email:");
                    Logger2.getLogger().warning(output);
                    return fallbackIdent(name, emailAddress, data);
                }
                // The identity gets the caller's date with the UTC time zone, whatever zone the
                // source had.
                return new PersonIdent(userName, userEmail, data, TimeZone.getTimeZone("UTC"));
            }
        }
    }


    private PersonIdent fallbackIdent(String name, String emailAddress, Date data) {
        return fallbackMapper != null ? fallbackMapper.mapIdent(name, emailAddress, data) : null;
    }
    /**
     * Public, unlike fallbackIdent; returns null when no fallback is set.
     */
    public String fallbackName(PersonIdent ident) {
        return fallbackMapper != null ? fallbackMapper.mapAuthorName(ident) : null;
    }

    @Override
    public IdentityResolver mappedOnly() {
        // The copy runs the same program in the same directory; only the fallback is replaced by
        // its mappedOnly form.
        return new ScriptAuthorsMapper(workingDirectory, authorsProgram, encoding, fallbackMapper == null ? null : fallbackMapper.mappedOnly());
    }

}
