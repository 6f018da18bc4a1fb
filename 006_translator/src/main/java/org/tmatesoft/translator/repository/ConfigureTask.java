/*
 * Sets up translation on a Subversion repository that is not configured yet. It creates the
 * working directories, optionally installs libraries and writes an authors file. It then fills one
 * configuration section with shared settings plus a remote section for each planned location,
 * writes the run settings, copies samples and installs hooks. The authors file (only when this run
 * creates it), the saved configuration file and the samples directory are pushed onto the file
 * tracker as DeleteFileUndo entries so they can be rolled back. The revision given through
 * setRevision or configure is validated into the minimal revision that every remote section
 * receives.
 */
package org.tmatesoft.translator.repository;

import java.io.File;

import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.cli.ConfigSource;
import org.tmatesoft.translator.cli.LibraryInstallation;
import org.tmatesoft.translator.config.ConfigSection;
import org.tmatesoft.translator.config.SyncSession;
import org.tmatesoft.translator.config.PasswordCodec;
import org.tmatesoft.translator.config.ProjectContext;
import org.tmatesoft.translator.config.TranslatorSettings;
import org.tmatesoft.translator.logging.Logger2;
import org.tmatesoft.translator.hook2.BaseCommand;
import org.tmatesoft.translator.process.ReportMessages;
import org.tmatesoft.translator.util.MessageCatalog;
import org.tmatesoft.translator.util.UsageException;
import org.tmatesoft.translator.util.FormattedException;
import org.tmatesoft.translator.util.OsType;
import org.tmatesoft.translator.util.FileUtil;
import org.tmatesoft.translator.util.OwnerIds;
import org.tmatesoft.translator.util.TranslatorException;

import com.miratra.svngitkit.core.fetch.RepositoryLocation;
import org.tmatesoft.translator.undo.DeleteFileUndo;

public class ConfigureTask extends BaseCommand<SyncContext> {

    /**
     * A negative value means no revision was requested; getRevision turns any negative value into
     * -1.
     */
    private long revision;
    private RepositoryLocation gitKit;

    /**
     * resetRevision also runs the base reset, so a new task starts with base defaults and revision
     * -1.
     */
    public ConfigureTask(SyncContext context) {
        super(context);
        resetRevision();
    }

    @NotNull
    private File getRepoDir() {
        return getContext().getRepositoryDirectory();
    }

    /**
     * Any negative value comes back as -1, e.g. -5 returns -1, so callers only need to test for
     * -1.
     */
    public long getRevision() {
        if (revision < 0)
            return -1;
        return revision;
    }

    public ConfigureTask setRevision(long revision) {
        this.revision = revision;
        return this;
    }

    public RepositoryLocation getGitKit() {
        return gitKit;
    }

    /**
     * The reset override below delegates here, so the base reset and clearing the revision always
     * happen together.
     */
    public ConfigureTask resetRevision() {
        super.reset();
        return setRevision(-1);
    }

    /**
     * Calls super.applyConfig directly because this class overrides applyConfig to call configure;
     * going through the override would recurse without end.
     */
    public ConfigureTask configure(ConfigSource config) {
        super.applyConfig(config);
        return setRevision(config.getRevision());
    }

    @Override
    public void execute() throws TranslatorException {
        // Both guards run before anything is created, so a rejected directory is left untouched.
        if (!getContext().isSvnRepository())
            throw UsageException.create("'%s' is not a Subversion repository.", getRepoDir());
        if (getContext().isConfigured())
            throw FormattedException.create("The repository at '%s' is already configured.", getRepoDir());

        // All four directories are prepared before any file is written; the cancellation check
        // lets a cancel stop the run before libraries are installed.
        getFileTracker().prepareDirectory(getLayout().getConfDir());
        getFileTracker().prepareDirectory(getLayout().getSubgitDir());
        getFileTracker().prepareDirectory(getLayout().getLogsDir());
        getFileTracker().prepareDirectory(getLayout().getLibDir());
        getPolicy().checkCancelled();

        File libDir = getLayout().getLibDir();
        // Stays true when no installation is requested, so the lib directory is used. When
        // installation is requested, it is false if the session yields no installer or
        // updateIfStale returns false, and configureOutput then falls back to the class path.
        boolean updated = true;
        if (shouldInstallLibraries()) {
            LibraryInstallation installer = LibraryInstallation.fromSession(getContext().getContext());
            updated = installer != null && installer.updateIfStale(libDir);
        }

        File authors = getLayout().getAuthorsFile();
        // An existing authors file is kept as is, and an undo entry is pushed only when this run
        // creates it.
        if (!authors.exists()) {
            getFileTracker().push(new DeleteFileUndo(authors));
            writeAuthors(authors);
        }

        // The requested revision (-1 when unset) is checked against the repository here; the
        // result becomes the minimal revision of every remote section.
        long minimalRevision = getContext().validateRevision(getRevision(), getGitKit());

        // Loads existing values first so that save keeps settings this method does not touch.
        ConfigSection session = ConfigSection.sourceOf(getLayout());
        session.load();
        // May throw when neither the user nor the group matches, before anything is saved to the
        // section.
        boolean gitconfig = checkOwnership();
        configureSession(session, gitconfig);

        for (PlannedLocation location : getContext().collectSubrepositories(getGitKit(), getReporter(), getPolicy())) {
            configureRemote(session, location, minimalRevision);
        }

        configureOutput(session.getProject(), libDir, updated);
        getPolicy().checkCancelled();

        // Undo for the configuration file is pushed only after the save, when the file exists on
        // disk.
        session.save();
        session.release();

        getFileTracker().push(new DeleteFileUndo(session.getFile()));

        // The result of mkdirs is ignored; samples are copied after the directory exists and are
        // rolled back as one directory.
        getLayout().getSamplesDir().mkdirs();
        getContext().copySamples();

        getFileTracker().push(new DeleteFileUndo(getLayout().getSamplesDir()));
        getContext().installHooks();

    }

    /**
     * Text comes from the message catalog key "authors", passes through PasswordCodec.decode and
     * is written in UTF-8 with a trailing newline. A write failure is only logged, so execute goes
     * on.
     */
    private void writeAuthors(@NotNull File authors) {
        String authorsString = MessageCatalog.getInstance().getString("authors");
        authorsString = PasswordCodec.decode(authorsString);
        try {
            SVNFileUtil.writeToFile(authors, authorsString + '\n', "UTF-8");
        } catch (SVNException e) {
            Logger2.getLogger().error(e);
        }
    }

    /**
     * The shared flag comes from checkOwnership; authors are always read as UTF-8.
     */
    private ConfigSection configureSession(ConfigSection session, boolean gitconfig) {
        session.setShared(gitconfig);
        session.setLogsDirectory(getLayout().getLogsDir());
        session.setAuthorsFile(getLayout().getAuthorsFile());
        session.setAuthorsEncoding("UTF-8");
        session.setDefaultDomain(getDefaultDomain());
        return session;
    }

    private void configureRemote(@NotNull ConfigSection config, PlannedLocation location, long minimalRevision) {
        TranslatorSettings settings = config.createRemoteSection(location.getName());

        settings.setUrl(location.getUrl());
        settings.setRepository(location.getRepository());
        settings.setPathEncoding("UTF-8");

        settings.setTrunk(location.getTrunk() + ":" + "refs/heads/master");
        settings.setBranch(location.getBranches() + "/*:" + "refs/heads/*");
        settings.setShelf(location.getShelves() + "/*:" + "refs/shelves/*");
        settings.setTag(location.getTags() + "/*:" + "refs/tags/*");

        settings.setMinimalRevision(minimalRevision);
        settings.setKeepGitCommitTime(false);
    }

    /**
     * Port 0 is written as the port value. The run settings point at the lib directory when
     * libraries are usable and otherwise at the current class path.
     */
    private void configureOutput(ProjectContext project, File libDir, boolean updated) {
        SyncSession config = new SyncSession(project);
        config.setPidFile(getLayout().getDaemonPidFile());
        config.setPort(0);
        if (updated) {
            config.setLibDirectory(libDir);
        } else {
            config.setClasspath(getContext().getContext().getClassPath());
        }
        config.save();
    }

    // Returns true when the repository has to be shared through the owner's group.
    @SneakyThrows
    private boolean checkOwnership() {
        // On Windows no ownership check is made and the section is never shared.
        if (getContext().getContext().getOsType() == OsType.WINDOWS) {
            return false;
        }

        final String expectedGroup;
        final String expectedUser;
        final String realGroup;
        final String realUserName;

        try {
            OwnerIds ownerIds = FileUtil.getCurrentOwnerIds();

            expectedGroup = ownerIds.getGroup();
            expectedUser = ownerIds.getUser();

            OwnerIds realUser = FileUtil.getOwnerIds(getRepoDir());
            realGroup = realUser.getGroup();
            realUserName = realUser.getUser();

            // The root user is accepted whatever the repository owner is.
            boolean isRoot = "root".equals(expectedUser);
            boolean isUserOk = org.eclipse.jgit.util.a.a(expectedUser, realUserName);
            boolean isGroupOk = org.eclipse.jgit.util.a.a(expectedGroup, realGroup);
            // A user match (or root) wins over a group match and gives a non-shared setup; only a
            // group match without a user match gives a shared setup.
            if (isUserOk || isRoot) {
                getReporter().reportOwnership(false, expectedUser, expectedGroup, realUserName, realGroup);
                return false;
            } else if (isGroupOk) {
                getReporter().reportOwnership(true, expectedUser, expectedGroup, realUserName, realGroup);
                return true;
            }
        } catch (TranslatorException te) {
            Logger2.getLogger().error(te);
            return false;
        }
        // Reached only when neither the user check (nor root) nor the group check passed;
        // @SneakyThrows lets this checked exception out without a throws clause.
        throw FormattedException.create("Unable to configure repository at %s: current user and group " +
                        "(%s:%s) do not match repository owner (%s:%s).\n" +
                        "Either change current user primary group to '%s', or change" +
                        " repository owner user and/or group to %s:%s.",
                ReportMessages.formatPath(getRepoDir().getAbsolutePath()),
                expectedUser, expectedGroup, realUserName, realGroup, realGroup, expectedUser, expectedGroup);
    }

    /**
     * Routes base configuration through configure so the revision is always read as well.
     */
    @Override
    public BaseCommand applyConfig(ConfigSource config) {
        return configure(config);
    }

    @Override
    public BaseCommand reset() {
        return resetRevision();
    }
}
