// Stands in for the org.tmatesoft.svn library: opens a session for a URL by its scheme (the set-up schemes only), and makes local repositories.
package org.tmatesoft.svn.core.io;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Stream;

import org.apache.subversion.javahl.ClientException;
import org.apache.subversion.javahl.SVNRepos;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.io.javahl.JavaHL;

public abstract class SVNRepositoryFactory {

    private static final Map<String, Function<SVNURL, SVNRepository>> FACTORIES = new ConcurrentHashMap<>();

    /** Makes sessions for URLs whose scheme matches the pattern (a regular expression), as the scheme's setup() asks. */
    protected static void registerRepositoryFactory(String schemePattern, Function<SVNURL, SVNRepository> factory) {
        FACTORIES.put(schemePattern, factory);
    }

    public static SVNRepository create(SVNURL url) throws SVNException {
        String scheme = url.getProtocol();
        for (Map.Entry<String, Function<SVNURL, SVNRepository>> factory : FACTORIES.entrySet()) {
            if (scheme.matches(factory.getKey())) {
                return factory.getValue().apply(url);
            }
        }
        throw new SVNException(SVNErrorMessage.create(SVNErrorCode.RA_ILLEGAL_URL,
                "Unable to open an ra_local session to URL: no repository access is set up for ''{0}''", url));
    }

    /**
     * Makes a repository (FSFS) in the directory with JavaHL, as svnadmin create does; the uuid,
     * when given, is set; enableRevisionProperties installs a pre-revprop-change hook that allows
     * every change; force replaces what is in the directory. The compatibility flags are not
     * used: the repository has the format of the installed Subversion.
     */
    public static SVNURL createLocalRepository(File path, String uuid, boolean enableRevisionProperties, boolean force,
                                               boolean pre14Compatible, boolean pre15Compatible, boolean pre16Compatible,
                                               boolean pre17Compatible, boolean pre18Compatible, boolean with17Compatible) throws SVNException {
        JavaHL.load();
        try {
            if (path.exists()) {
                String[] children = path.list();
                if (children != null && children.length > 0) {
                    if (!force) {
                        throw new SVNException(SVNErrorMessage.create(SVNErrorCode.IO_ERROR, "''{0}'' exists and is not empty", path));
                    }
                    try (Stream<Path> walk = Files.walk(path.toPath())) {
                        walk.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
                    }
                }
            }
            SVNRepos repos = new SVNRepos();
            repos.create(path, false, false, null, "fsfs");
            if (uuid != null) {
                byte[] dump = ("SVN-fs-dump-format-version: 2\n\nUUID: " + uuid + "\n\n").getBytes(StandardCharsets.UTF_8);
                repos.load(path, new ByteArrayInputStream(dump), false, true, false, false, null, null);
            }
            if (enableRevisionProperties) {
                // Only a shell script, named with no extension, is written on every platform;
                // SVNKit writes a batch-file hook on Windows.
                File hook = new File(new File(path, "hooks"), "pre-revprop-change");
                Files.write(hook.toPath(), "#!/bin/sh\nexit 0\n".getBytes(StandardCharsets.UTF_8));
                if (!hook.setExecutable(true, false)) {
                    throw new SVNException(SVNErrorMessage.create(SVNErrorCode.IO_ERROR, "Can't make ''{0}'' executable", hook));
                }
            }
            return SVNURL.fromFile(path);
        } catch (ClientException e) {
            throw JavaHL.convert(e);
        } catch (IOException e) {
            throw new SVNException(SVNErrorMessage.create(SVNErrorCode.IO_ERROR, e), e);
        }
    }
}
