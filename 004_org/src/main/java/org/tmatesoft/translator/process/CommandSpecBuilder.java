/*
 * Fluent builder for CommandSpec: each setter returns this, options and sub-commands accumulate in
 * call order, and build wraps the current state.
 */
package org.tmatesoft.translator.process;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CommandSpecBuilder {
    @Nullable
    private String name;
    private boolean visible;
    @NotNull
    List<CommandOption> options;
    @NotNull
    List<CommandOption> commands;

    public CommandSpecBuilder() {
        this.options = new ArrayList();
        this.commands = new ArrayList();
        // A spec is visible unless setVisible(false) is called, and its name starts null.
        this.visible = true;
    }

    @Nullable
    public String getName() {
        return this.name;
    }

    public CommandSpecBuilder setName(@Nullable String name) {
        this.name = name;
        return this;
    }

    public boolean isVisible() {
        return this.visible;
    }

    public CommandSpecBuilder setVisible(boolean visible) {
        this.visible = visible;
        return this;
    }

    @NotNull
    public CommandSpecBuilder addOption(@NotNull CommandOption option) {
        this.options.add(option);
        return this;
    }

    @NotNull
    public CommandSpecBuilder addCommand(CommandOption option) {
        this.commands.add(option);
        return this;
    }

    // The names the 006 daemon handlers and the apply-patch command use.

    public CommandSpecBuilder name(@Nullable String name) {
        return setName(name);
    }

    @NotNull
    public CommandSpecBuilder option(@NotNull CommandOption option) {
        return addOption(option);
    }

    @NotNull
    public CommandSpec build() {
        return new CommandSpec(this);
    }
}
