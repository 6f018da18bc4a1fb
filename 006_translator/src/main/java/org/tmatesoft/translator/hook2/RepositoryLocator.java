/*
 * Finds the SVN-side repository layout, either from a file system path or from a Git repository's
 * synchronization settings. locateRepository probes a path first as a RepositoryLayout and then as
 * a SubgitLayout, accepting whichever has readable configuration. locateFromGit opens the linked
 * GitSvnRepository and requires exactly one remote. It resolves the layout either from a path
 * stored in metadata or from a file URL, then checks that the repository directory exists.
 * localUrlToFile turns such file URLs, including Windows UNC hosts, into absolute paths.
 */
package org.tmatesoft.translator.hook2;

import org.tmatesoft.translator.chook.RepositoryKey;

import java.io.File;
import java.util.Collection;
import java.util.Collections;

import org.eclipse.jgit.lib.Repository;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.io.fs.FSFS;
import org.tmatesoft.svn.core.internal.util.SVNEncodingUtil;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.repository.RepositoryLayout;
import org.tmatesoft.translator.sync.SubgitLayout;
import org.tmatesoft.translator.util.FormattedException;
import org.tmatesoft.translator.util.FileUtil;
import org.tmatesoft.translator.util.LinkException;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.Version;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.fetch.Config2;
import com.miratra.svngitkit.core.fetch.SvnSessionCallbacks;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.fetch.RepositoryLocation;
import org.tmatesoft.translator.chook.GitRepositoryAccess;
import com.miratra.svngitkit.core.internal.RemoteInfo;
import com.miratra.svngitkit.core.internal.Scope;

public class RepositoryLocator {
    @NotNull
    public static RepositoryInfo locateRepository(@NotNull File path) throws TranslatorException {
        // A missing or effectively empty path gets a RepositoryLayout without any readability
        // checks.
        if (!path.exists()) {
            return RepositoryLayout.open(path);
        }

        if (FileUtil.isEffectivelyEmpty(path)) {
            return RepositoryLayout.open(path);
        }

        if (!path.isDirectory()) {
            throw TranslatorException.create("'%s' is not a directory.", path);
        }

        // Kept so the RepositoryLayout error is reported only if the SubgitLayout fallback also
        // fails.
        TranslatorException e1 = null;

        try {
            RepositoryInfo info = RepositoryLayout.open(path);
            File thConfigFile = info.getConfigFile();
            File svnDirectory = info.getSvnDirectory();
            // This format file sits in the parent of the SVN directory.
            File svnRepoFormatFile = new File(svnDirectory.getParentFile(), "format");
            if (FileUtil.isReadableFile(thConfigFile)) {
                return info;
            }

            // Also accepted when the SVN directory and the format file beside it are readable.
            if (FileUtil.isReadableFile(svnDirectory) && FileUtil.isReadableFile(svnRepoFormatFile)) {
                return info;
            }
        } catch (TranslatorException e) {
            e1 = e;
        }

        // Tried even when RepositoryLayout.open threw.
        RepositoryInfo info = SubgitLayout.at(path);
        if (FileUtil.isReadableFile(info.getConfigFile())) {
            return info;
        }

        if (e1 != null) {
            throw e1;
        }

        // Reached when neither layout has readable configuration and no exception was raised.
        throw FormattedException.create(
            "'%s' is not a valid configured location; %s configuration file is missing.",
            path, Version.getInstance().getReadableName());
    }

    /**
     * Each configuration problem raises a LinkException, and a GitKitException2 is wrapped in a
     * TranslatorException; the GitSvnRepository handle is closed on every exit path.
     */
    @NotNull
    public static RepositoryInfo locateFromGit(
        @NotNull Repository repository, @NotNull GitRepositoryAccess svnRepositoryLocation, @NotNull RepositoryKey gitRepositoryLocation)
        throws TranslatorException, LinkException {
        GitSvnRepository contextHandle = null;

        try {
            // The GitSvnRepository is opened in this directory, and relative metadata paths below
            // are resolved against it.
            File svnPath = svnRepositoryLocation.getDirectory(gitRepositoryLocation);
            contextHandle = GitSvnRepository.open(svnPath, SvnSessionCallbacks.NULL, Config2.NOOP);
            GitSvnRepository context = contextHandle;
            context.reopenRepository();

            File fullPath = context.getLayout().getConfigFile();
            if (!fullPath.isFile()) {
                throw new LinkException(gitRepositoryLocation, "Invalid Git repository configuration: configuration file '%s' is missing", fullPath);
            }
            if (!fullPath.canRead()) {
                // The user name appears in the message only when the user.name system property is
                // set.
                String userName = System.getProperty("user.name", /* default */null);
                if (userName == null) {
                    throw new LinkException(gitRepositoryLocation, "Invalid Git repository configuration: not enough permissions to read configuration file '%s'", fullPath);
                }
                throw new LinkException(gitRepositoryLocation, "Invalid Git repository configuration: not enough permissions to read configuration file '%s' for user %s", fullPath, userName);
            }

            Collection<RemoteInfo> remoteRepos = context.getRemoteConfig().getAllRemotes();
            // Exactly one remote is required; having none and having several are rejected with
            // separate messages.
            if (remoteRepos.size() == 0) {
                throw new LinkException(gitRepositoryLocation, "Invalid Git repository configuration: no SVN repository specified");
            }
            if (remoteRepos.size() != 1) {
                throw new LinkException(gitRepositoryLocation, "Invalid Git repository configuration: multiple SVN repositories synchronized");
            }

            RemoteInfo remoteRepo = remoteRepos.iterator().next();
            Scope type = remoteRepo.getScope();
            RepositoryLocation remoteSvnRepository = remoteRepo.getUrl();

            RepositoryInfo layout;
            // For this scope the location comes from the metadata key translator.<remote
            // name>.path instead of the remote URL.
            if (type instanceof com.miratra.svngitkit.core.internal.SvnUrlMapping) {
                String layoutPath = contextHandle.getMetadata().getString(
                    "translator", remoteRepo.getName().toString(), "path");

                if (layoutPath == null) {
                    throw new LinkException(gitRepositoryLocation, "Invalid Git repository configuration: no SVN repository specified");
                }

                File layoutLocation = null;
                if (SVNPathUtil.isAbsolute(layoutPath)) {
                    layoutLocation = new File(layoutPath);
                } else {
                    // Relative layout paths are resolved against the SVN path
                    layoutLocation = new File(svnPath, layoutPath);
                }
                layout = SubgitLayout.at(layoutLocation);
            } else {
                if (remoteSvnRepository == null) {
                    throw new LinkException(gitRepositoryLocation, "Could not find synchronized SVN repository for Git repository at %s", gitRepositoryLocation.getPath());
                }
                // Only file URLs pass, so the repository must be on the local file system or a UNC
                // share.
                if (!remoteSvnRepository.getProtocol().startsWith("file")) {
                    throw new LinkException(gitRepositoryLocation, "Invalid SVN repository path specified: %s", remoteSvnRepository);
                }

                layout = RepositoryLayout.open(localUrlToFile(gitRepositoryLocation, remoteSvnRepository.getSvnUrl()));
            }

            // This existence check applies to both branches.
            if (!layout.getRepositoryDirectory().exists()) {
                throw new LinkException(gitRepositoryLocation, "Non-existent SVN repository path specified: '%s'",
                    remoteSvnRepository.getDecodedString());
            }

            return layout;
        } catch (GitKitException2 svnGitException) {
            throw TranslatorException.wrap(svnGitException);
        } finally {
            if (contextHandle != null) {
                contextHandle.close();
            }
        }
    }

    private static File localUrlToFile(@NotNull RepositoryKey gitRepositoryLocation, @NotNull SVNURL localUrl) throws LinkException {
        final String host = localUrl.getHost();
        boolean windowsUNCURL = !"".equals(host) && !"localhost".equalsIgnoreCase(host);

        // We don't support 'file://unc-host/path' on Unix
        if (!SVNFileUtil.isWindows && windowsUNCURL) {
            throw new LinkException(
                gitRepositoryLocation,
                "Local URL '%s' contains unsupported hostname",
                localUrl.toDecodedString());
        }

        // SVNKit's FSFS.findRepositoryRoot gives the root of the repository containing the decoded
        // path, or null if none is found.
        String layoutPath = FSFS.findRepositoryRoot(
            windowsUNCURL ? host : null,
            SVNEncodingUtil.uriDecode(localUrl.getURIEncodedPath()));

        if (layoutPath == null) {
            throw new LinkException(
                gitRepositoryLocation,
                "Failed to find Subversion repository by local URL '%s'",
                localUrl.toDecodedString());
        }

        // Replaces the first '|' with ':', so "/C|/svn/repo" becomes "/C:/svn/repo".
        layoutPath = layoutPath.replaceFirst("\\|", "\\:");

        return windowsUNCURL ? new File("\\\\" + host, layoutPath).getAbsoluteFile() : new File(layoutPath).getAbsoluteFile();
    }
}
