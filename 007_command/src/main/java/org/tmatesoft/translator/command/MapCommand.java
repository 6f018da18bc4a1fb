package org.tmatesoft.translator.command;

import com.miratra.svngitkit.core.b.aQ;
import com.miratra.svngitkit.core.b.ao;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.jgit.lib.PersonIdent;
import org.tmatesoft.translator.repository.LocationId;
import org.tmatesoft.translator.repository.RepositoryMapper;

/**
 * Hidden command that reports, for each repository, how an SVN URL, SVN path, Git ref or author
 * maps to the other side.
 */
public class MapCommand extends AbstractCommand {

    public static final org.tmatesoft.translator.process.CommandSpec COMMAND = new org.tmatesoft.translator.process.CommandSpecBuilder().name("map").option(MapOptions.AUTHOR_OPTION).visible(false).build();

    public static org.tmatesoft.translator.process.CommandDescriptor createDescriptor() {
        return org.tmatesoft.translator.process.CommandDescriptors.create(COMMAND, MapOptions.class, MapCommand.class);
    }

    public MapCommand(CommandContext context, MapOptions options) {
        super(context, options);
    }

    @Override
    protected void execute() throws org.tmatesoft.translator.util.TranslatorException {
        ao gitRef = ((MapOptions) getOptions()).getGitRef();
        String gitRefName = ((MapOptions) getOptions()).getGitRefName();
        String svnPath = ((MapOptions) getOptions()).getSvnPath();
        aQ svnUrl = ((MapOptions) getOptions()).getSvnUrl();
        File targetFile = ((MapOptions) getOptions()).getTargetFile();
        String author = ((MapOptions) getOptions()).getAuthor();
        ReportingListener listener = new ReportingListener(getOutput());
        if (targetFile == null) {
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
     * Returns an empty list when the file has no repositories file or it reads as null, so the
     * caller falls back to the file itself.
     */
    private Collection listRepositoryFiles(File file) throws org.tmatesoft.translator.util.TranslatorException {
        File configFile = org.tmatesoft.translator.layout.DirectoryLayout.of(file).getRepositoriesFile();
        if (!configFile.isFile()) {
            return Collections.emptyList();
        }
        List l = new org.tmatesoft.translator.layout.RepositoryListFile(configFile).read();
        return l == null ? Collections.emptyList() : l;
    }

    /**
     * failOnNotRepo turns a missing path or a failed open into an error. showNotRepo also reports
     * locations that are simply not configured repositories; other open errors are reported
     * whenever not failing.
     */
    private void mapFile(aQ svnUrl, String svnPath, ao gitRef, String gitRefName,
                          File file, String author, boolean failOnNotRepo, boolean showNotRepo,
                          MapListener listener) {
        try {
            if (!file.exists()) {
                if (!failOnNotRepo) {
                    return;
                }
                throw org.tmatesoft.translator.util.UsageException.create("'%s' doesn't exist.", file);
            }
            RepositoryMapper mapper = null;
            try {
                mapper = RepositoryMapper.open(file, getEnvironment());
            } catch (org.tmatesoft.translator.util.TranslatorException me) {
                if (!failOnNotRepo) {
                    String me_message = me.getMessage();
                    String product_root = org.tmatesoft.translator.util.VersionInfo.current().getProductName();
                    // This depends on the exact wording of the open error messages, including the
                    // product name. Changing either text turns those skips into visible warnings.
                    boolean notRepo = me_message != null && (me_message.contains(String.format("is not a %s configured repository", product_root)) || me_message.contains(String.format("is not a valid configured location; %s configuration file is missing", product_root)));
                    if (showNotRepo || !notRepo) {
                        listener.reportSkipped(file, me);
                    }
                    return;
                }
                throw me;
            }
            // parseTarget leaves every target field null when the author option is set, which
            // these asserts rely on.
            if (author != null) {
                assert (svnUrl == null);
                assert (svnPath == null);
                assert (gitRefName == null);
                assert (gitRef == null);
                if (author.trim().endsWith(">")) {
                    int lt = author.indexOf('<');
                    int gt = author.lastIndexOf('>');
                    if (lt >= 0 && gt >= 0) {
                        String name = author.substring(0, lt).trim();
                        String email = author.substring(lt + 1, gt);
                        String map = mapper.getSvnAuthor(new PersonIdent(name, email));
                        if (map != null) {
                            listener.reportAuthorIdent(file, map, author);
                        }
                    }
                } else {
                    PersonIdent res = mapper.getGitAuthor(author);
                    if (res != null) {
                        listener.reportAuthorIdent(file, author, res.getName() + " <" + res.getEmailAddress() + ">");
                    }
                }
            } else if (svnUrl != null) {
                ao ref = mapper.getRefForUrl(svnUrl);
                String refName = mapper.getRefPathForUrl(svnUrl);
                if (ref != null && refName != null) {
                    listener.reportRef(file, ref, refName);
                }
            } else if (svnPath != null) {
                ao ref = mapper.getRefForPath(svnPath);
                String refName = mapper.getRefPathForPath(svnPath);
                if (ref != null && refName != null) {
                    listener.reportRef(file, ref, refName);
                }
            } else if (gitRef != null && gitRefName != null) {
                String revisionDetails = mapper.getSvnPath(gitRef, gitRefName);
                aQ svnUrl2 = mapper.getSvnUrl();
                if (revisionDetails != null) {
                    listener.reportRevision(file, svnUrl2, revisionDetails);
                }
            }
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    /**
     * Absolute paths in a set remove duplicates when both scopes register the same location.
     */
    private static Set collectConfiguredFiles(org.tmatesoft.translator.util.Environment context) throws org.tmatesoft.translator.util.TranslatorException {
        Set files = new HashSet();
        org.tmatesoft.translator.registry.RegistryScope[] types = new org.tmatesoft.translator.registry.RegistryScope[]{
                context.getPrimaryScope(), context.getSecondaryScope()};
        for (int t = 0; t < types.length; t++) {
            org.tmatesoft.translator.registry.RegistryScope type = types[t];
            org.tmatesoft.translator.registry.Registry memento = context.getRegistry(type);
            for (Iterator it2 = memento.getNames().iterator(); it2.hasNext(); ) {
                String name = (String) it2.next();
                org.tmatesoft.translator.registry.RegistryEntry metadata = memento.getEntry(name);
                metadata.load();
                for (Iterator it3 = metadata.getLocationIds().iterator(); it3.hasNext(); ) {
                    LocationId revisionId = (LocationId) it3.next();
                    File file = metadata.getLocation(revisionId);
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
