package org.tmatesoft.translator.config;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.process.CommandLineParser;
import org.tmatesoft.translator.util.FileUtil;

/**
 * Represents path and arguments of a command
 */
public class ProcessCommand {

    /**
     * Parses command line into path and arguments.
     * @param commandLine command line including path to evaluate
     * @param baseDir directory to resolve the command path against, if it is relative
     * @return path to evaluate along with its arguments if {@code commandLine} isn't {@code null} and
     * contains at least one element, otherwise {@code null}
     */
    public static ProcessCommand parse(@Nullable String commandLine, @NotNull File baseDir) {
        if (commandLine == null) {
            return null;
        }
        List<String> arguments = CommandLineParser.splitArguments(commandLine);
        // A null or empty split result gives null, the same as a null command line.
        if (arguments == null || arguments.size() == 0) {
            return null;
        }
        String command = arguments.get(0);
        File path = new File(command);
        // The arguments are a subList view of the parsed list, not a copy.
        List<String> properArguments = arguments.size() > 1
                ? arguments.subList(1, arguments.size())
                : Collections.<String>emptyList();
        // A relative command resolves against baseDir. For example, "bin/hook a b" with baseDir
        // /repo gives path /repo/bin/hook and arguments [a, b].
        if (path.isAbsolute()) {
            return new ProcessCommand(path, properArguments);
        } else {
            return new ProcessCommand(new File(baseDir, command), properArguments);
        }
    }

    @NotNull
    private final File path;

    @NotNull
    private final List<String> arguments;

    private ProcessCommand(File path, List<String> arguments) {
        this.path = path;
        this.arguments = arguments;
    }

    public File getPath() {
        return path;
    }

    public List<String> getArguments() {
        return arguments;
    }

    /**
     * @return whether the command path is executable
     */
    public boolean isExecutable() {
        return FileUtil.isExecutable(getPath());
    }

    @Override
    public String toString() {
        return String.format("[path: %s; arguments: %s]", path, arguments);
    }
}
