/*
 * Activates a registration key for an installed repository. It fills in a default listener, writes
 * the key id into each existing settings store and matching license record it finds, saves the
 * backup license configuration, reports the result and then removes the key file. The backup
 * license config loaded from the context supplies the repository id and the key counts. The
 * console supplies the sync groups that are searched: the main root, an optional default root,
 * then each root listed in the backup. Every collected store and record is checked for writability
 * before any is saved, so a permission error stops the run before anything is written.
 */
package org.tmatesoft.translator.cli;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.chook.RepositoryId;
import org.tmatesoft.translator.config.RepositorySettings;
import org.tmatesoft.translator.hook2.AbstractRepositoryConfigurator;
import org.tmatesoft.translator.registry.LicenseRecord;
import org.tmatesoft.translator.registry.SyncGroup;
import org.tmatesoft.translator.license.RegistryUrl;
import org.tmatesoft.translator.logging.Logger2;
import org.tmatesoft.translator.util.UsageException;
import org.tmatesoft.translator.util.FormattedException;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.Version;

public class ActivateCommand extends AbstractBuilder {

    /**
     * Listener told about a successful registration; withDefaults replaces null with
     * ActivationListener.DEFAULT.
     */
    private ActivationListener key;

    public ActivateCommand(@NotNull AbstractRepositoryConfigurator provider) {
        super(provider);
    }

    protected ActivateCommand self3() {
        return this;
    }

    public ActivationListener getKey() {
        return key;
    }

    /**
     * Returns this through self3 so calls can be chained.
     */
    public ActivateCommand setKey(ActivationListener key) {
        this.key = key;
        return self3();
    }

    /**
     * Fills in the default listener first, then hands on to the superclass key resolution and
     * casts its result back to this type.
     */
    protected ActivateCommand withDefaults() throws TranslatorException {
        if (getKey() == null) {
            setKey(ActivationListener.DEFAULT);
        }

        return (ActivateCommand) super.resolveKey();
    }

    /**
     * The key file is deleted only when applyRegistration returns normally; any exception from it
     * leaves the file in place.
     */
    public void activate() throws TranslatorException {
        withDefaults();
        applyRegistration();
        deleteKeyFile();
    }

    public void applyRegistration() throws TranslatorException {
        // Without a backup config there is nothing to activate, so this fails as a usage error
        // naming the working directory.
        if (!getContext().hasBackupConfig()) {
            throw UsageException.create("%s is not yet installed at '%s'",
                    Version.getInstance().getName(), getWorkingDir());
        }

        final String key = getRegistrationKey().getKeyId();

        if (key == null) {
            throw FormattedException.create("Invalid registration key.");
        }

        final RepositorySettings backup = getContext().loadLicenseConfig();
        final RepositoryId id = backup.getRepositoryId();

        final RepositoryId repositoryId;

        // Prefers the repository id stored in the backup license config and falls back to the
        // context's id only when none is stored.
        if (id == null) {
            repositoryId = getContext().getRepositoryId();
        } else {
            repositoryId = id;
        }

        // Both counts are read from the backup before setRegistrationKey and save run, and are
        // passed unchanged to the listener at the end.
        final int maximumRepositories = backup.getMaximumRepositories(key);
        final int maximumRegistrations = backup.getRegisteredRepositories(key);
        final List<SyncGroup> groups = new ArrayList<SyncGroup>();

        groups.add(getConsole().openGroup(getConsole().getMainRoot()));

        final RegistryUrl defaultRoot = getConsole().getDefaultRoot();

        if (defaultRoot != null) {
            groups.add(getConsole().openGroup(defaultRoot));
        }

        final Iterator<RegistryUrl> iterator = backup.getRoots().iterator();

        while (iterator.hasNext()) {
            final RegistryUrl root = iterator.next();

            groups.add(getConsole().openGroup(root));
        }

        final List<RepositorySettings> configs = new ArrayList<RepositorySettings>();
        final List<LicenseRecord> records = new ArrayList<LicenseRecord>();
        final Iterator<SyncGroup> iterator2 = groups.iterator();

        while (iterator2.hasNext()) {
            final SyncGroup g = iterator2.next();
            // A store is collected only if it already exists; missing stores are skipped, not
            // created.
            final RepositorySettings cfg = g.openStore(repositoryId);

            cfg.reload();

            if (cfg.exists()) {
                if (!cfg.isWritable()) {
                    throw createPermissionError();
                }

                configs.add(cfg);
            }

            final LicenseRecord r = g.openEntry(key);

            r.reload();

            // Only records that match this repository id are collected, and each must be writable
            // or the whole activation aborts before the write loops.
            if (r.matches(repositoryId)) {
                if (!r.isWritable()) {
                    throw createPermissionError();
                }

                records.add(r);
            }
        }

        // Writes start only after every group has passed the checks above; if a save fails
        // partway, earlier saves are not rolled back here.
        final Iterator<RepositorySettings> commit1 = configs.iterator();

        while (commit1.hasNext()) {
            final RepositorySettings next = commit1.next();

            next.setRegistrationKey(key);
            next.save();
        }

        final Iterator<LicenseRecord> commit2 = records.iterator();

        while (commit2.hasNext()) {
            final LicenseRecord next = commit2.next();

            next.setRepositoryId(repositoryId);
            next.save();
        }

        backup.setRegistrationKey(key);
        backup.save();
        // Reloads the license configuration from the context after the save, before the listener
        // is notified.
        getContext().loadLicenseConfig();
        getKey().registered(getRegistrationKey(), maximumRepositories, maximumRegistrations);
    }

    /**
     * A failed delete is logged and swallowed, so a completed registration is not reported as
     * failed.
     */
    private void deleteKeyFile() {
        try {
            SVNFileUtil.deleteFile(getSettings().getKeyFile());
        } catch (SVNException e) {
            Logger2.getInstance().logException(e);
        }
    }

    /**
     * Routes the superclass hook through withDefaults, so the default listener is set whenever
     * keys are resolved.
     */
    @Override
    protected AbstractBuilder resolveKey() throws TranslatorException {
        return withDefaults();
    }

    @Override
    protected AbstractBuilder self() {
        return self3();
    }
}
