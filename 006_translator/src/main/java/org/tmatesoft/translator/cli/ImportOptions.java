/*
 * Parses and checks the import command's options, resolving names against
 * ImportCommand.IMPORT_COMMAND. It adds username, password, private key settings and two flags on
 * top of the options inherited from ExtraOptions. validate runs the inherited checks first and
 * then rejects trust-server-cert unless non-interactive is also set. ImportCommand reads the
 * getters to build its AuthConfiguration.
 */
package org.tmatesoft.translator.cli;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.process.CommandLine;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.UsageException;
import org.tmatesoft.translator.process.CommandOption;

public class ImportOptions extends ExtraOptions implements AuthenticationOptions {

    /**
     * The four value options are read with getValue, and the two flags (non-interactive and
     * trust-server-cert) are read with hasOption. In the create calls the two kinds differ only in
     * the third argument.
     */
    public static final CommandOption USERNAME_OPTION = CommandOption.create("username", null, true, true);
    public static final CommandOption PASSWORD_OPTION = CommandOption.create("password", null, true, true);
    public static final CommandOption NON_INTERACTIVE_OPTION = CommandOption.create("non-interactive", null, false, true);
    public static final CommandOption TRUST_SERVER_CERT_OPTION = CommandOption.create("trust-server-cert", null, false, true);
    public static final CommandOption PRIVATE_KEY_OPTION = CommandOption.create("private-key", null, true, true);
    public static final CommandOption PRIVATE_KEY_PASSPHRASE_OPTION = CommandOption.create("private-key-passphrase", null, true, true);

    public ImportOptions(@NotNull CommandLine delegate) throws TranslatorException {
        super(delegate);
    }

    @Override
    @NotNull
    protected CommandOption getOption(@NotNull String option, boolean argument) {
        return findOption(option, argument, ImportCommand.IMPORT_COMMAND.getOptions());
    }

    @Override
    protected void validate() throws UsageException {
        super.validate();

        // Example: trust-server-cert alone fails, trust-server-cert together with non-interactive
        // passes, and non-interactive alone passes.
        if (isTrustServerCert() && !isNonInteractive()) {
            throw UsageException.create("Option %s requires %s", TRUST_SERVER_CERT_OPTION.getPrefixedName(),
                    NON_INTERACTIVE_OPTION.getPrefixedName());
        }
    }

    @Nullable
    public String getUsername() {
        return getValue(USERNAME_OPTION);
    }

    @Nullable
    public String getPassword() {
        return getValue(PASSWORD_OPTION);
    }

    public boolean isNonInteractive() {
        return hasOption(NON_INTERACTIVE_OPTION);
    }

    public boolean isTrustServerCert() {
        return hasOption(TRUST_SERVER_CERT_OPTION);
    }

    @Nullable
    public File getPrivateKey() {
        // The path is wrapped as given, with no check that the file exists; null means the option
        // was absent.
        String privateKey = getValue(PRIVATE_KEY_OPTION);
        return privateKey == null ? null : new File(privateKey);
    }

    @Nullable
    public String getPrivateKeyPassphrase() {
        return getValue(PRIVATE_KEY_PASSPHRASE_OPTION);
    }
}
