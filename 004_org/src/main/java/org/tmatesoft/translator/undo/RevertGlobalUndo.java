package org.tmatesoft.translator.undo;

import java.io.File;

import org.tmatesoft.translator.config.LaunchConfig;
import org.tmatesoft.translator.chook.JavaHomeResolver;
import org.tmatesoft.translator.util.Platform2;

public class RevertGlobalUndo implements Undoable {

    private final File dir;
    private final Platform2 platform;
    private final LaunchConfig config;

    public RevertGlobalUndo(File dir, Platform2 platform, LaunchConfig config) {
        this.dir = dir;
        this.platform = platform;
        this.config = config;
    }

    @Override
    public void undo() {
        // Unlike the other revert actions, no repository or ref name is passed here.
        JavaHomeResolver resolver = JavaHomeResolver.create(dir, platform.getOsType(), config);
        resolver.revertGlobal();
    }
}
