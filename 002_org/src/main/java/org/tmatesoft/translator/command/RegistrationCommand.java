/*
 * Registers a license key for one installed repository and reports the result through a progress
 * listener. register sets a default listener if none is set, runs activate, and deletes the
 * registration file only after activate returns without throwing. activate first visits every
 * registry location and collects the configs and project licenses that hold this repository. It
 * then writes the key to each collected item and finally to the repository's own license. The
 * self/self2 and checkRegistration/ensureRegistration pairs route the base class hooks to this
 * subclass, so fluent calls return a RegistrationCommand.
 */
package org.tmatesoft.translator.command;

import java.util.ArrayList;
import java.util.List;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.config.PathMapper;
import org.tmatesoft.translator.license.RegistryAccess;
import org.tmatesoft.translator.license.RegistryUrl;
import org.tmatesoft.translator.license.RepositoryLicense;
import org.tmatesoft.translator.log.Log;
import org.tmatesoft.translator.repository.AbstractRepository;
import org.tmatesoft.translator.repository.RepositoryId;
import org.tmatesoft.translator.util.Version;
import org.tmatesoft.translator.util.ContextException;
import org.tmatesoft.translator.util.FormattedMessageException;
import org.tmatesoft.translator.util.TranslatorException;

public class RegistrationCommand extends RegistrationCommand2 {
    /**
     * Listener that gets the final registration report; it stays null until setRegistration or
     * ensureRegistration assigns it.
     */
    private ProgressListener registration2;

    public RegistrationCommand(AbstractRepository repository) {
        super(repository);
    }


    protected RegistrationCommand self2() {
        return this;
    }

    public ProgressListener getRegistration2() {
        return registration2;
    }

    public RegistrationCommand setRegistration(ProgressListener register) {
        this.registration2 = register;
        return self2();
    }

    /**
     * Falls back to ProgressListener.DEFAULT so that reporting at the end of activate always has
     * a listener to call.
     */
    protected RegistrationCommand ensureRegistration() throws TranslatorException {
        if (getRegistration2() == null) {
            setRegistration(ProgressListener.DEFAULT);
        }
        // The explicit super is required: calling checkRegistration() here would re-enter the
        // override at the bottom of this class and recurse without end.
        return (RegistrationCommand) super.checkRegistration();
    }

    public void register() throws TranslatorException {
        ensureRegistration();
        activate();
        deleteRegistrationFile();
    }

    public void activate() throws TranslatorException {
        // Registration needs an installed repository with stored properties; otherwise activate
        // throws before reading or writing anything.
        if (!getRepository().hasProperties()) {
            throw FormattedMessageException.create("%s is not yet installed at '%s'",
                Version.getInstance().getReadableName(), getRepositoryPath());
        }

        final String key = getRegistration().getId();
        if (key == null) {
            throw ContextException.create("Invalid registration key.");
        }
        // License loaded with recovery; its RepositoryId identifies the repository in every
        // registry, and a fresh id is created when it holds none.
        final PathMapper repositoryLicense = getRepository().loadLicenseWithRecovery();

        RepositoryId info = repositoryLicense.getRepositoryId();
        if (info == null) {
            info = getRepository().createRepositoryInfo();
        }
        // Both figures are read before any registry is changed below, so they describe the
        // registries as they were when this call began.
        final int repositoriesAllowed = repositoryLicense.getRepositoriesLimit(key);
        final int repositoriesEverUsed = countRegisteredRepositories(key);

        final List registryAccesses = new ArrayList();

        // Registries are visited in this order: the system location, then the user location when
        // one is configured, then each registry URL listed in the repository license.
        registryAccesses.add(getStatus().getRegistration(getStatus().getSystemLocation()));

        final RegistryUrl registryUrl = getStatus().getUserLocation();
        if (registryUrl != null) {
            registryAccesses.add(getStatus().getRegistration(registryUrl));
        }

        for (RegistryUrl registryUrl1 : (List<RegistryUrl>) repositoryLicense.getRegistryUrls()) {
            registryAccesses.add(getStatus().getRegistration(registryUrl1));
        }

        final List repositoryConfigs = new ArrayList();
        final List repositoryLicenses = new ArrayList();

        // First pass only collects. A config that is not valid, or a project license that does not
        // contain the repository, is skipped. One that qualifies but fails writeUuid or isDirty
        // aborts with a permission error. The throw comes before any setRepositoryLicense/flush or
        // resetRepository/persist step below.
        for (RegistryAccess registryAccess : (List<RegistryAccess>) registryAccesses) {
            final PathMapper repoLicense = registryAccess.openRepository(info);
            repoLicense.load();
            if (repoLicense.isValid()) {
                if (repoLicense.writeUuid()) {
                    repositoryConfigs.add(repoLicense);
                } else {
                    throw createPermissionError();
                }
            }
            final RepositoryLicense license = registryAccess.openProject(key);
            license.save();
            if (license.containsRepository(info)) {
                if (license.isDirty()) {
                    repositoryLicenses.add(license);
                } else {
                    throw createPermissionError();
                }
            }
        }

        // Second pass: the key is stored in each collected repository config, and each config is
        // flushed.
        for (Object repositoryConfig : repositoryConfigs) {
            final PathMapper config = (PathMapper) repositoryConfig;
            config.setRepositoryLicense(key);
            config.flush();
        }

        // Project licenses are updated only after every collected config has been flushed.
        for (Object techSupport : repositoryLicenses) {
            final RepositoryLicense license = (RepositoryLicense) techSupport;
            license.resetRepository(info);
            license.persist();
        }

        // The repository's own license receives the key last, after all registry locations.
        repositoryLicense.setRepositoryLicense(key);
        repositoryLicense.flush();

        // Reloaded after the flush; the returned value is discarded, and the report reads the
        // global committers limit from the instance already held.
        getRepository().loadLicenseWithRecovery();
        // Arguments map to the listener's parameters as committers limit, repositories allowed by
        // the key, and repositories already registered with it. For example 10, 5, 3 tells the
        // reporter that 2 of 5 remain.
        getRegistration2().onProgress(getRegistration(), repositoryLicense.getGlobalCommittersLimit(key), repositoriesAllowed, repositoriesEverUsed);
    }

    /**
     * The repositories registered with the key in the system registry (as repository.RegistrationTask
     * counts them for the same report).
     */
    private int countRegisteredRepositories(String key) throws TranslatorException {
        // Only the system location is counted; user and license-listed registries do not
        // contribute to this figure.
        final RepositoryLicense license = getStatus().getRegistration(getStatus().getSystemLocation()).getRepositoryLicense(key);
        license.save();
        return license.getActiveRepositories().size();
    }

    private void deleteRegistrationFile() {
        try {
            // An SVNException is logged at debug level and swallowed, so a failed delete never
            // turns a completed registration into a failure.
            SVNFileUtil.deleteFile(getLocation().getFile());
        } catch (SVNException e) {
            Log.instance().debug(e);
        }
    }

    @Override
    protected RegistrationCommand2 checkRegistration() throws TranslatorException {
        return ensureRegistration();
    }

    @Override
    protected RegistrationCommand2 self() {
        return self2();
    }
}
