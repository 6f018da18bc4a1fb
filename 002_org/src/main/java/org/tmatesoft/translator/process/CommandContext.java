/*
 * Gives a command run start and stop calls, plus access to its platform support and its console
 * printer.
 */
package org.tmatesoft.translator.process;

import org.tmatesoft.translator.util.PlatformSupport;

public interface CommandContext {

  public void start();

  public void stop();

  public PlatformSupport getContext();

  public ConsolePrinter getLog();
}
