/*
 * Splits a command-line string into a program file and its arguments, resolving a relative program
 * against a base directory. The executable test on that file is what decides whether the author
 * mapping chain runs it or reads it.
 */
package org.tmatesoft.translator.config;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.tmatesoft.translator.process.CommandLine;
import org.tmatesoft.translator.util.FileUtil;

public class CredentialHelper {

    /**
     * Null input or a line with no tokens gives null. For example, "map.sh --x" with base /repo
     * gives /repo/map.sh with arguments [--x]. An absolute first token is kept as it is. The
     * arguments are a subList view of the split result.
     */
    public static CredentialHelper parse(String unparsed, File base) {
        if (unparsed == null) {
            return null;
        }

        List<String> commandLine = CommandLine.splitArguments(unparsed);
        if (commandLine == null || commandLine.size() == 0) {
            return null;
        }

        String str = commandLine.get(0);
        File file = new File(str);

        List<String> args = commandLine.size() > 1 ? commandLine.subList(1, commandLine.size()) : Collections.<String>emptyList();
        if (file.isAbsolute()) {
            return new CredentialHelper(file, args);
        }
        return new CredentialHelper(new File(base, str), args);
    }

    private final File path;
    private final List<String> arguments;

    private CredentialHelper(File path, List<String> arguments) {
        this.path = path;
        this.arguments = arguments;
    }

    public File getPath() {
        return path;
    }

    public List<String> getArguments() {
        return arguments;
    }

    public boolean isExecutable() {
        return FileUtil.isExecutable(getPath());
    }

    @Override
    public String toString() {
        return String.format("[path: %s; arguments: %s]", path, arguments);
    }

    /**
     * The names under which the 006 callers (AuthorMapping there) ask for the program or file and
     * whether it is run as a script.
     */
    public File getFile() {
        return getPath();
    }

    public boolean isScript() {
        return isExecutable();
    }
}
