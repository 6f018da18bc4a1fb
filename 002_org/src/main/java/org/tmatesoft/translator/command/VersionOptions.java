package org.tmatesoft.translator.command;

import org.tmatesoft.translator.process.CommandLineInput;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Parsed command line of the invocation that names no command definition: NoArgumentsCommand
 * under the names VersionCommand reads it with.
 */
public class VersionOptions extends NoArgumentsCommand {

    /**
     * Parsing of commandLine is left to NoArgumentsCommand, and its TranslatorException passes
     * through.
     */
    public VersionOptions(CommandLineInput commandLine) throws TranslatorException {
        super(commandLine);
    }

    /**
     * Forwards to hasVersionOption under the name VersionCommand reads.
     */
    public boolean isVersionRequested() {
        return hasVersionOption();
    }

    /**
     * True when neither --version nor help is given, so the step of the parsed command runs.
     */
    public boolean hasCommand() {
        return isNormalRun();
    }
}
