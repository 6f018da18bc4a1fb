/*
 * Undo step that removes the Subversion hooks: when undo runs, it builds an SVN HookInstaller from
 * the stored directory, the platform's operating system type and the settings, then calls
 * uninstallSvnHooks.
 */
package org.tmatesoft.translator.undo;

import java.io.File;

import org.tmatesoft.translator.config.SvnGitSettings;
import org.tmatesoft.translator.hook2.HookInstaller;
import org.tmatesoft.translator.util.Config2;

public class RevertGlobalUndo implements Undoable {

    private final File dir;
    private final Config2 platform;
    private final SvnGitSettings config;

    public RevertGlobalUndo(File dir, Config2 platform, SvnGitSettings config) {
        this.dir = dir;
        this.platform = platform;
        this.config = config;
    }

    @Override
    public void undo() {
        // Unlike the Git undo steps, no layout or location options are needed here.
        HookInstaller resolver = HookInstaller.createSvnHook(dir, platform.getOsType(), config);
        resolver.uninstallSvnHooks();
    }
}
