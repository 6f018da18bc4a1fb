/*
 * Carries out the "map" command, which looks up how SVN and Git names correspond in configured
 * repositories. Given an SVN URL or SVN path it reports the Git ref and path; given a Git ref it
 * reports the SVN path; given the author option it maps between an SVN author and a Git "name
 * <email>" identity. run chooses which repositories to query and calls mapFile for each of them.
 * mapFile opens a RepositoryTranslator and sends results to a MapListener, and its two flags
 * decide whether a non-repository fails the command and whether such skips are reported.
 */
package org.tmatesoft.translator.command;

import com.miratra.svngitkit.core.fetch.Ref2;
import com.miratra.svngitkit.core.fetch.RepositoryLocation;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.jgit.lib.PersonIdent;
import org.tmatesoft.translator.chook.RepositoryId;
import org.tmatesoft.translator.cli.ConfigureCommandBase;
import org.tmatesoft.translator.cli.ConfigureContext;
import org.tmatesoft.translator.hook2.RepositoryTranslator;

public class MapCommand extends ConfigureCommandBase<MapOptions> {

    /**
     * Defines the command with only the author option and built disabled; MapOptions resolves
     * option names against this definition's option list.
     */
    public static final org.tmatesoft.translator.process.Command COMMAND = new org.tmatesoft.translator.process.CommandDefinitionBuilder().name("map").option(MapOptions.AUTHOR_OPTION).setEnabled(false).build();

    public static org.tmatesoft.translator.process.TaskFactory<MapOptions, ConfigureContext, MapCommand> createDescriptor() {
        return org.tmatesoft.translator.process.TaskFactory.create(COMMAND, MapOptions.class, MapCommand.class);
    }

    public MapCommand(ConfigureContext context, MapOptions options) {
        super(context, options);
    }

    /**
     * Three cases follow. With no repository, every configured repository is queried and missing
     * or non-repository ones are skipped silently. With a repository whose licenses file lists
     * repositories, each listed one is queried and skips are reported. Otherwise the given
     * directory itself is queried, and a failure there is thrown.
     */
    @Override
    protected void run() throws org.tmatesoft.translator.util.TranslatorException {
        Ref2 gitRef = getOptions().getGitRef();
        String gitRefName = getOptions().getGitRefName();
        String svnPath = getOptions().getSvnPath();
        RepositoryLocation svnUrl = getOptions().getSvnUrl();
        File targetFile = getOptions().getRepository();
        String author = getOptions().getAuthor();
        // One listener is shared by every mapFile call, so all results go to the same output.
        ReportingListener listener = new ReportingListener(getOutput());
        if (targetFile == null) {
            // collectConfiguredFiles returns a HashSet, so the repositories come out in no
            // particular order.
            for (Iterator it = collectConfiguredFiles(getEnvironment()).iterator(); it.hasNext(); ) {
                mapFile(svnUrl, svnPath, gitRef, gitRefName, (File) it.next(), author, false, false, listener);
            }
            return;
        }
        Collection files = listRepositoryFiles(targetFile);
        if (files.size() > 0) {
            for (Iterator it = files.iterator(); it.hasNext(); ) {
                mapFile(svnUrl, svnPath, gitRef, gitRefName, (File) it.next(), author, false, true, listener);
            }
            return;
        }
        mapFile(svnUrl, svnPath, gitRef, gitRefName, targetFile, author, true, true, listener);
    }

    /**
     * Returns an empty list when the licenses file is absent or lists no repositories; run then
     * treats the given file as a repository itself. run casts the elements to File.
     */
    private Collection listRepositoryFiles(File file) throws org.tmatesoft.translator.util.TranslatorException {
        File configFile = org.tmatesoft.translator.sync2.HooksInstaller.forRepository(file).getLicensesFile();
        if (!configFile.isFile()) {
            return Collections.emptyList();
        }
        List repositories = new org.tmatesoft.translator.sync2.LicenseStore(configFile).getRepositories();
        return repositories == null ? Collections.emptyList() : repositories;
    }

    /**
     * failOnNotRepo makes a missing path or an open failure throw; without it they are skipped.
     * showNotRepo decides whether "not a repository" failures are reported through the listener.
     */
    private void mapFile(RepositoryLocation svnUrl, String svnPath, Ref2 gitRef, String gitRefName,
                          File file, String author, boolean failOnNotRepo, boolean showNotRepo,
                          MapListener listener) {
        try {
            if (!file.exists()) {
                if (!failOnNotRepo) {
                    return;
                }
                throw org.tmatesoft.translator.util.UsageException.create("'%s' doesn't exist.", file);
            }
            RepositoryTranslator mapper = null;
            try {
                mapper = RepositoryTranslator.open(file, getEnvironment());
            } catch (org.tmatesoft.translator.util.TranslatorException me) {
                if (!failOnNotRepo) {
                    String message = me.getMessage();
                    String productName = org.tmatesoft.translator.util.Version.getInstance().getProductName();
                    // A "not a repository" failure is recognised by message text that includes the
                    // product name; for product "X" the text "is not a X configured repository"
                    // matches. Such failures are reported only when showNotRepo is set, while any
                    // other open failure is always reported.
                    boolean notRepo = message != null && (message.contains(String.format("is not a %s configured repository", productName)) || message.contains(String.format("is not a valid configured location; %s configuration file is missing", productName)));
                    if (showNotRepo || !notRepo) {
                        listener.reportSkipped(file, me);
                    }
                    return;
                }
                throw me;
            }
            if (author != null) {
                // These asserts are checked only when assertions are enabled; MapOptions leaves
                // all four query values null in author mode.
                assert (svnUrl == null);
                assert (svnPath == null);
                assert (gitRefName == null);
                assert (gitRef == null);
                // A value ending in ">" is parsed as a Git identity: the trimmed text before the
                // first '<' is the name and the text up to the last '>' is the email, so "a b <c>"
                // gives name "a b" and email "c", which is then looked up as an SVN author. Any
                // other value is treated as an SVN author name.
                if (author.trim().endsWith(">")) {
                    int lt = author.indexOf('<');
                    int gt = author.lastIndexOf('>');
                    // Without a '<' there is no identity to parse and nothing is reported.
                    if (lt >= 0 && gt >= 0) {
                        String name = author.substring(0, lt).trim();
                        String email = author.substring(lt + 1, gt);
                        String svnAuthor = mapper.getSvnAuthor(new PersonIdent(name, email));
                        if (svnAuthor != null) {
                            listener.reportAuthorIdent(file, svnAuthor, author);
                        }
                    }
                } else {
                    PersonIdent gitAuthor = mapper.getGitAuthor(author);
                    if (gitAuthor != null) {
                        listener.reportAuthorIdent(file, author, gitAuthor.getName() + " <" + gitAuthor.getEmailAddress() + ">");
                    }
                }
            } else if (svnUrl != null) {
                Ref2 ref = mapper.getGitRepository(svnUrl);
                String refName = mapper.getGitPath(svnUrl);
                if (ref != null && refName != null) {
                    listener.reportRef(file, ref, refName);
                }
            } else if (svnPath != null) {
                Ref2 ref = mapper.getGitRepositoryBySvnPath(svnPath);
                String refName = mapper.getGitPathBySvnPath(svnPath);
                if (ref != null && refName != null) {
                    listener.reportRef(file, ref, refName);
                }
            } else if (gitRef != null && gitRefName != null) {
                String revisionDetails = mapper.getSvnPath(gitRef, gitRefName);
                RepositoryLocation svnRoot = mapper.getSvnRoot();
                if (revisionDetails != null) {
                    listener.reportRevision(file, svnRoot, revisionDetails);
                }
            }
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    /**
     * Gathers repository directories from both the primary and the secondary root. Every record is
     * validated first, so one invalid record aborts the whole command. Absolute paths in a set
     * mean a repository named by several records is queried only once.
     */
    private static Set collectConfiguredFiles(org.tmatesoft.translator.util.Config2 context) throws org.tmatesoft.translator.util.TranslatorException {
        Set files = new HashSet();
        org.tmatesoft.translator.license.RegistryUrl[] types = new org.tmatesoft.translator.license.RegistryUrl[]{
                context.getPrimaryRoot(), context.getSecondaryRoot()};
        for (int t = 0; t < types.length; t++) {
            org.tmatesoft.translator.license.RegistryUrl type = types[t];
            org.tmatesoft.translator.registry.SyncGroup group = context.getGroup(type);
            for (Iterator it2 = group.getKeys().iterator(); it2.hasNext(); ) {
                String name = (String) it2.next();
                org.tmatesoft.translator.registry.LicenseRecord metadata = group.get(name);
                metadata.validate();
                for (Iterator it3 = metadata.getRepositoryIds().iterator(); it3.hasNext(); ) {
                    RepositoryId repositoryId = (RepositoryId) it3.next();
                    File file = metadata.getRepositoryDirectory(repositoryId);
                    if (file != null) {
                        files.add(file.getAbsoluteFile());
                    }
                }
            }
        }
        return files;
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }
}
