/*
 * Adds authentication options (user name, password, non-interactive mode, server certificate
 * trust, private key and its passphrase) to the repository options. findOption resolves these six
 * first, and initialize rejects trust-server-cert without non-interactive once the parent's checks
 * pass. The getters read the parsed values through getValue and hasOption of the base classes.
 */
package org.tmatesoft.translator.command;

import java.util.Arrays;

import java.io.File;

import org.tmatesoft.translator.process.CommandLineInput;
import org.tmatesoft.translator.process.CommandOption;
import org.tmatesoft.translator.util.FormattedMessageException;
import org.tmatesoft.translator.util.TranslatorException;

public class AuthOptionsCommand extends RepositoryCommand implements RepositoryFileSource {
  /**
   * The four options created with true as third argument are read through getValue; the two
   * created with false are read only through hasOption.
   */
  public static final CommandOption usernameOption = CommandOption.create("username", null, true, true);
  public static final CommandOption passwordOption = CommandOption.create("password", null, true, true);
  public static final CommandOption nonInteractiveOption = CommandOption.create("non-interactive", null, false, true);
  public static final CommandOption trustServerCertOption = CommandOption.create("trust-server-cert", null, false, true);
  public static final CommandOption privateKeyOption = CommandOption.create("private-key", null, true, true);
  public static final CommandOption privateKeyPassphraseOption = CommandOption.create("private-key-passphrase", null, true, true);

  public AuthOptionsCommand(CommandLineInput input) throws TranslatorException {
    super(input);
  }

  @Override
  protected CommandOption findOption(String optionName, boolean isLongOption) {
    // Options are looked up among the six authentication options and then among the six options
    // listed by RepositoryCommand.
    final CommandOption option = findOptionIn(optionName, isLongOption, Arrays.asList(usernameOption, passwordOption, nonInteractiveOption,
        trustServerCertOption, privateKeyOption, privateKeyPassphraseOption));
    // CommandOption.EMPTY marks a miss. Because the auth list is searched first, an auth option
    // would shadow a parent option of the same name.
    return option != CommandOption.EMPTY ? option : super.findOption(optionName, isLongOption);
  }

  @Override
  protected void initialize() throws FormattedMessageException {
    // The parent's option conflicts are checked first, so those errors are raised before the
    // trust-server-cert rule.
    super.initialize();
    // For example, trust-server-cert alone fails here, while trust-server-cert with
    // non-interactive passes; non-interactive alone is allowed.
    if (isTrustServerCert() && !isNonInteractive()) {
      throw FormattedMessageException.create("Option %s requires %s", trustServerCertOption.getPrefixedName(), nonInteractiveOption.getPrefixedName());
    }
  }

  public String getUsername() {
    return getValue(usernameOption);
  }

  public String getPassword() {
    return getValue(passwordOption);
  }

  public boolean isNonInteractive() {
    return hasOption(nonInteractiveOption);
  }

  public boolean isTrustServerCert() {
    return hasOption(trustServerCertOption);
  }

  public File getPrivateKeyFile() {
    final String fileName = getValue(privateKeyOption);
    // Without the option the result is null, not a File. The given path is used as is, not made
    // absolute as getCloneTarget does.
    if (fileName == null) {
      return null;
    }
    return new File(fileName);
  }

  public String getPrivateKeyPassphrase() {
    return getValue(privateKeyPassphraseOption);
  }

}
