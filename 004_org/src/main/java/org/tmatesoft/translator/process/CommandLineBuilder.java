/*
 * Collects a command name, raw arguments, input text and properties, then build hands them to the
 * package-private CommandLineParser constructor instead of parsing a String array.
 */
package org.tmatesoft.translator.process;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CommandLineBuilder {
    private String commandName = null;
    private List<String> arguments = new ArrayList();
    /**
     * Defaults to an empty string, so a built parser's getInput returns it and never reads
     * System.in, which happens only when stdin is null.
     */
    private String stdin = "";
    private Properties systemProperties = new Properties();
    private Map<String, String> propertyMap;

    public CommandLineBuilder() {
    }

    @Nullable
    public String getCommandName() {
        return this.commandName;
    }

    public void setCommandName(@Nullable String commandName) {
        this.commandName = commandName;
    }

    public void addOption(@NotNull CommandOption option) {
        com.miratra.svngitkit.core.internal.c.a(!option.hasValue());
        this.arguments.add(option.getName());
    }

    /**
     * Adds two list entries, the option name followed by its value, in that order.
     */
    public void addOptionWithValue(@NotNull CommandOption option, @NotNull String value) {
        com.miratra.svngitkit.core.internal.c.a(option.hasValue());
        this.arguments.add(option.getName());
        this.arguments.add(value);
    }

    public void addArgument(@NotNull String argument) {
        this.arguments.add(argument);
    }

    @NotNull
    public String getStdin() {
        return this.stdin;
    }

    public void setStdin(@NotNull String input) {
        this.stdin = input;
    }

    @Nullable
    public Map<String, String> getPropertyMap() {
        return this.propertyMap;
    }

    public void setPropertyMap(@Nullable Map<String, String> propertyMap) {
        this.propertyMap = propertyMap;
    }

    public void setSystemProperty(@NotNull String name, @Nullable String value) {
        this.systemProperties.setProperty(name, value);
    }

    @NotNull
    public CommandLineParser build() {
        // Passes the builder's own list and Properties rather than copies, so later add or set
        // calls on this builder also show in the built parser.
        return new CommandLineParser(this.commandName, this.arguments, this.stdin, this.systemProperties, this.propertyMap);
    }
}
