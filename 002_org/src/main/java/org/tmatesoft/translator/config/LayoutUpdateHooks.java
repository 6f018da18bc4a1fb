/*
 * Runs external hook programs when the translator reports Git or Subversion layout changes, with
 * one hook file for each side. Each callback returns silently when its hook file is null, the
 * change list is empty or the file is not a regular file. Otherwise it passes the viewer user name
 * as the only argument, turns the changes into newline-joined text as input, logs the call and
 * starts the program through PlatformSupport.runAndForget. Any Throwable is logged and swallowed,
 * so a failing hook never reaches the caller.
 */
package org.tmatesoft.translator.config;

import java.io.File;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.tmatesoft.translator.hooks.GitLayoutChange;
import org.tmatesoft.translator.log.Log;
import org.tmatesoft.translator.repository.LayoutUpdateListener;
import org.tmatesoft.translator.repository.SvnLayoutChange;
import org.tmatesoft.translator.util.PlatformSupport;

public class LayoutUpdateHooks implements LayoutUpdateListener {

    private final File svnHookFile;
    private final File gitHookFile;

    public LayoutUpdateHooks(File svnHookFile, File gitHookFile) {
        this.svnHookFile = svnHookFile;
        this.gitHookFile = gitHookFile;
    }

    @Override
    public void gitLayoutUpdated(String viewerUsername, List changes) {
        if (gitHookFile == null) {
            return;
        }
        if (changes.isEmpty()) {
            return;
        }
        if (!gitHookFile.isFile()) {
            return;
        }

        // A ClassCastException from a list element of the wrong type is also caught here and only
        // logged.
        try {
            List arguments = Arrays.asList(viewerUsername);
            String input = formatGitEntries(changes);

            Log.getInstance().log("Executing Git layout update hook %s\narguments: %s\ninput:\n%s", gitHookFile, arguments, input);
            PlatformSupport.runAndForget(gitHookFile, arguments, input);
        } catch (Throwable ex) {
            Log.getInstance().log(ex);
        }
    }

    /**
     * Joins each change's toString with '\n' between entries and none at the end, so two changes A
     * and B give "A\nB".
     */
    private String formatGitEntries(List changes) {
        StringBuilder builder = new StringBuilder();
        for (Iterator iterator = changes.iterator(); iterator.hasNext(); ) {
            builder.append((GitLayoutChange) iterator.next());
            if (iterator.hasNext()) {
                builder.append('\n');
            }
        }

        return builder.toString();
    }

    @Override
    public void svnLayoutUpdated(String viewerUsername, List changes) {
        if (svnHookFile == null) {
            return;
        }
        if (changes.isEmpty()) {
            return;
        }
        if (!svnHookFile.isFile()) {
            return;
        }

        try {
            List arguments = Arrays.asList(viewerUsername);
            String input = formatSvnEntries(changes);

            Log.getInstance().log("Executing SVN layout update hook %s\narguments: %s\ninput:\n%s", svnHookFile, arguments, input);
            PlatformSupport.runAndForget(svnHookFile, arguments, input);
        } catch (Throwable ex) {
            Log.getInstance().log(ex);
        }
    }

    /**
     * Joins the changes the same way as formatGitEntries, but casts each element to
     * SvnLayoutChange.
     */
    private String formatSvnEntries(List changes) {
        StringBuilder builder = new StringBuilder();
        for (Iterator iterator = changes.iterator(); iterator.hasNext(); ) {
            builder.append((SvnLayoutChange) iterator.next());
            if (iterator.hasNext()) {
                builder.append('\n');
            }
        }

        return builder.toString();
    }
}
