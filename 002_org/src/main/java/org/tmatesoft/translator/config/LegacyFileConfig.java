package org.tmatesoft.translator.config;

import java.io.File;

import org.eclipse.jgit.storage.file.FileBasedConfig;
import org.eclipse.jgit.util.FS;

/**
 * The format registration and license data files are kept in: git-config text, as the 004
 * ConfigFile keeps the same data. A config of this class is reopened in the same format (see
 * TranslatorConfig.writeUuid), apart from plain configuration files and encrypted ones.
 */
public class LegacyFileConfig extends FileBasedConfig {

    /**
     * The constructor only records the file and FS. The file is read when load is called on this
     * config.
     */
    public LegacyFileConfig(File cfgLocation, FS fs) {
        super(cfgLocation, fs);
    }
}
