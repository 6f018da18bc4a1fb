/*
 * Moves every ref under the unsynced prefix into a fresh backup namespace and back again.
 * backupUnsyncedRefs returns the prefix restoreRefs needs. A rename that throws IOException is
 * logged and leaves that ref in place.
 */
package org.tmatesoft.translator.repository;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jgit.lib.Ref;
import org.tmatesoft.translator.log.Log;

public class UnsyncedRefs {

    private static final Pattern UNSYNCED_REF_PATTERN = Pattern.compile("^(" + Pattern.quote(UnsyncedCommit.UNSYNCED_PREFIX) + ")(.+)$");

    public static String backupUnsyncedRefs(org.eclipse.jgit.lib.Repository git) {
        Map<String, Ref> refs = git.getAllRefs();

        String backupPrefix = createBackupNamespace(refs, UnsyncedCommit.UNSYNCED_PREFIX);

        for (String refName : refs.keySet()) {
            Matcher matcher = UNSYNCED_REF_PATTERN.matcher(refName);
            if (!matcher.matches()) {
                continue;
            }

            // Example: refs/subgit/unsynced/heads/master/abc becomes
            // refs/subgit/unsynced-<timestamp>/heads/master/abc; lacking the slash after
            // "unsynced", backups never match the unsynced pattern.
            String newRefName = backupPrefix + "/" + matcher.group(2);
            try {
                git.renameRef(refName, newRefName).rename();
            } catch (IOException e) {
                Log.getInstance().log(e);
            }
        }

        return backupPrefix;
    }

    public static void restoreRefs(org.eclipse.jgit.lib.Repository git, String prefix) {
        if (prefix == null) {
            return;
        }

        for (String refName : git.getAllRefs().keySet()) {
            // Requiring the trailing slash keeps a sibling namespace such as prefix + "-1" out of
            // this restore.
            if (refName.startsWith(prefix + "/")) {
                String newRefName = UnsyncedCommit.UNSYNCED_PREFIX + refName.substring((prefix + "/").length());
                try {
                    git.renameRef(refName, newRefName).rename();
                } catch (IOException e) {
                    Log.getInstance().log(e);
                }
            }
        }
    }


    /**
     * Appends "-" and a second-precision timestamp to the namespace without its trailing slash.
     * While any ref equals or lies under the candidate, it tries base-1, base-2 and so on.
     */
    private static String createBackupNamespace(Map<String, Ref> refs, String namespace) {
        String result = namespace;
        if (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }

        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        result += "-" + format.format(new Date());
        String base = result;

        int i = 0;
        while (true) {
            boolean hasRefToRemove = false;

            for (String refName : refs.keySet()) {
                if (refName.equals(result) || refName.startsWith(result + "/")) {
                    hasRefToRemove = true;
                    i++;
                    result = String.format("%s-%d", base, i);
                    break;
                }
            }

            if (!hasRefToRemove) {
                break;
            }
        }

        return result;
    }

}
