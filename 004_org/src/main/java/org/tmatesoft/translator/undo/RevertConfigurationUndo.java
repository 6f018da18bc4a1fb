/*
 * Undo step that removes the initial Git hook. All inputs are kept from construction, and only
 * when undo runs are they turned into a Git HookInstaller, together with the operating system type
 * taken from the platform, whose uninstallInitialGitHook is then called.
 */
package org.tmatesoft.translator.undo;

import java.io.File;

import org.tmatesoft.translator.chook.WorkspaceLayout;
import org.tmatesoft.translator.config.LocationOptions;
import org.tmatesoft.translator.config.SvnGitSettings;
import org.tmatesoft.translator.hook2.HookInstaller;
import org.tmatesoft.translator.util.Config2;

public class RevertConfigurationUndo implements Undoable {

    private final File dir;
    private final WorkspaceLayout repository;
    private final Config2 platform;
    private final SvnGitSettings config;
    private final LocationOptions refName;

    public RevertConfigurationUndo(File dir, WorkspaceLayout repository, Config2 platform, SvnGitSettings config, LocationOptions refName) {
        this.repository = repository;
        this.platform = platform;
        this.dir = dir;
        this.config = config;
        this.refName = refName;
    }

    @Override
    public void undo() {
        // The installer is built anew on each undo call, so it uses the state of the stored
        // objects at undo time.
        HookInstaller resolver = HookInstaller.createGitHook(dir, repository, platform.getOsType(), config, refName);
        resolver.uninstallInitialGitHook();
    }
}
