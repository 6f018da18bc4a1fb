/*
 * Runs Maps.processFile for every file the LicenseStore lists under the hooks directory for this
 * task's root. Each call receives the same source locations, UUID, sync policy and one Config2
 * created for configured access. A TranslatorException from any file stops the remaining files.
 */
package org.tmatesoft.translator.sync2;

import java.io.File;
import java.util.List;

import org.tmatesoft.translator.cli.Maps;
import org.tmatesoft.translator.cli.RepositoryLocation;
import org.tmatesoft.translator.cli.SyncPolicy;
import org.tmatesoft.translator.util.Config2;
import org.tmatesoft.translator.util.TranslatorException;

public class RepositorySyncTask extends SyncTask {
    private final String uuid;
    private final List<RepositoryLocation> sources;

    /**
     * Never null: both the constructor and setPolicy fall back to DEFAULT_POLICY.
     */
    private SyncPolicy policy;

    public RepositorySyncTask(String uuid, List<RepositoryLocation> sources) {
        this.uuid = uuid;
        this.sources = sources;
        policy = SyncPolicy.DEFAULT_POLICY;
    }

    public void setPolicy(SyncPolicy policy) {
        this.policy = policy == null ? SyncPolicy.DEFAULT_POLICY : policy;
    }

    public Void sync() throws TranslatorException {
        HooksInstaller hooks = HooksInstaller.forRoot(getRoot());
        LicenseStore licenses = new LicenseStore(hooks.getDirectory());
        List<File> files = licenses.getFiles();

        Config2 config = Config2.forConfiguredAccess();
        for (File file : files) {
            // Both boolean flags are passed as false for every file.
            Maps.processFile(config, sources, file, uuid, false, false, policy);
        }

        return null;
    }

    @Override
    public Object call() throws TranslatorException {
        return sync();
    }
}
