package org.tmatesoft.translator.undo;

import java.io.File;

import org.tmatesoft.translator.config.LaunchConfig;
import org.tmatesoft.translator.config.RefName;
import org.tmatesoft.translator.chook.JavaHomeResolver;
import org.tmatesoft.translator.repository.Repository;
import org.tmatesoft.translator.util.Platform2;

public class RevertConfigurationUndo implements Undoable {

    private final File dir;
    private final Repository repository;
    private final Platform2 platform;
    private final LaunchConfig config;
    private final RefName refName;

    public RevertConfigurationUndo(File dir, Repository repository, Platform2 platform, LaunchConfig config, RefName refName) {
        this.repository = repository;
        this.platform = platform;
        this.dir = dir;
        this.config = config;
        this.refName = refName;
    }

    @Override
    public void undo() {
        // The resolver is created only when undo() runs, from the values captured when this action
        // was constructed.
        JavaHomeResolver resolver = JavaHomeResolver.create(dir, repository, platform.getOsType(), config, refName);
        // Only the configuration is reverted. Installation and layout have their own undo actions.
        resolver.revertConfiguration();
    }
}
