/*
 * Gives commands their name, their argument list and their standard input text.
 */
package org.tmatesoft.translator.process;

import java.util.List;

public interface CommandLineInput {

  String getCommand();

  List getArguments();

  String getInput();

}
