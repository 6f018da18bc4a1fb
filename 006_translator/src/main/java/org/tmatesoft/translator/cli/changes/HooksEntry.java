package org.tmatesoft.translator.cli.changes;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.config.SvnGitSettings;
import org.tmatesoft.translator.hook2.HookInstaller;
import org.tmatesoft.translator.undo.Undoable;
import org.tmatesoft.translator.util.Config2;

/**
 * Undo step of the Subversion hooks install wrote into a repository: removes them again.
 */
public class HooksEntry implements Undoable {

    @NotNull
    private final File directory;
    @NotNull
    private final Config2 platform;
    /**
     * May be null; it is passed to HookInstaller unchanged.
     */
    @Nullable
    private final SvnGitSettings settings;

    public HooksEntry(@NotNull File directory, @NotNull Config2 platform, @Nullable SvnGitSettings settings) {
        this.directory = directory;
        this.platform = platform;
        this.settings = settings;
    }

    @Override
    public void undo() {
        // A new hook installer is built at undo time from the stored directory, OS type and
        // settings, so the undo does not depend on any installer object kept since the install.
        HookInstaller.createSvnHook(directory, platform.getOsType(), settings).uninstallSvnHooks();
    }
}
