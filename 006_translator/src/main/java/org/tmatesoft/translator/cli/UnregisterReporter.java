/*
 * Prints the console side of unregistering. begin prints the version. registered prints a
 * registration block and the success banner for a License. failed prints an error banner. License
 * fields that are null are left out.
 */
package org.tmatesoft.translator.cli;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.process.ReportMessages;
import org.tmatesoft.translator.license.License;

public class UnregisterReporter implements ActivationListener {

  private final ReportMessages output;

  public UnregisterReporter(ReportMessages output) {
    this.output = output;
  }

  @Override
  public void begin() {
    output.printVersion();
  }

  @Override
  public void registered(@NotNull License context, int activeDays, int totalDays) {
    output.printNewline();
    output.printLine("Registration information:");
    output.printNewline();

    final String registeredBy = context.getRegisteredBy();
    if (registeredBy != null) {
      output.printLine("    Registered by: %s", registeredBy);
    }

    final String purchaseId = context.getPurchaseId();
    if (purchaseId != null) {
      output.printLine("    Purchase ID:   %s", purchaseId);
    }

    output.printNewline();
    output.printLine("REPOSITORY UNREGISTERED");
  }

  @Override
  public void end() {
  }

  @Override
  public void failed() {
    output.printNewline();
    output.printErrorLine("FAILED TO UNREGISTER REPOSITORY");
    output.printNewline();
  }
}
