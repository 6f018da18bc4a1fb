/*
 * Collects the settings for a RepoDir through setters, then hands itself to the RepoDir
 * constructor in build, which reads every value back through the getters. RepoDir.fromRepository
 * is the shown caller that fills it from configuration.
 */
package org.tmatesoft.translator.daemon;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CommandConfigBuilder {

    private File   baseDirectory = null;
    private File   workDirectory = null;
    private String commandName;
    private String commandPath   = null;
    /**
     * Starts at RepoDir.MODE_DEFAULT, which is 0.
     */
    private int     priority      = RepoDir.MODE_DEFAULT;
    private int     retryCount     = 5;
    private boolean verbose        = false;
    /**
     * Arguments keep insertion order and duplicates; getArguments returns this list itself, not a
     * copy.
     */
    private final List arguments;

    public CommandConfigBuilder() {
        this.arguments = new ArrayList();
    }

    public File getWorkDirectory() {
        return workDirectory;
    }

    public void setWorkDirectory(File workDirectory) {
        this.workDirectory = workDirectory;
    }

    public String getCommandName() {
        return commandName;
    }

    public void setCommandName(String commandName) {
        this.commandName = commandName;
    }

    public File getBaseDirectory() {
        return baseDirectory;
    }

    public void setBaseDirectory(File baseDirectory) {
        this.baseDirectory = baseDirectory;
    }

    public String getCommandPath() {
        return commandPath;
    }

    public void setCommandPath(String commandPath) {
        this.commandPath = commandPath;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void addArgument(String value) {
        arguments.add(value);
    }

    public List getArguments() {
        return arguments;
    }

    /**
     * Each call creates a new RepoDir from the values set so far; RepoDir wraps this builder's
     * argument list rather than copying it.
     */
    public RepoDir build() {
        return new RepoDir(this);
    }

    public boolean isVerbose() {
        return verbose;
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

}
