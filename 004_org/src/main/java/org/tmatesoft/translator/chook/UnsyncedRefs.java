/*
 * Moves every ref under refs/subgit/unsynced/ to a fresh prefix stamped with the current time, and
 * later moves them back. moveToUnsynced returns the prefix it used, and restoreUnsynced needs that
 * same value to find the moved refs; a null prefix makes restore do nothing. Rename failures are
 * logged and skipped, so either step can leave some refs where they were.
 */
package org.tmatesoft.translator.chook;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.RefRename;
import org.eclipse.jgit.lib.Repository;
import org.tmatesoft.translator.logging.Log2;

public class UnsyncedRefs {

    private static final String REFS_UNSYNCED_PREFIX = "refs/subgit/unsynced/";
    /**
     * Group 2 is everything after the prefix, and it must not be empty.
     */
    private static final Pattern unsyncedRefPattern = Pattern.compile("^(" + Pattern.quote(REFS_UNSYNCED_PREFIX) + ")(.+)$");

    public static String moveToUnsynced(Repository repository) {
        Map<String, Ref> refs = repository.getAllRefs();
        String unsyncedRefsPrefix = makeUniquePrefix(refs, REFS_UNSYNCED_PREFIX);

        for (String refName : refs.keySet()) {
            Matcher matcher = unsyncedRefPattern.matcher(refName);

            if (matcher.matches()) {
                // For example "refs/subgit/unsynced/master" becomes
                // "refs/subgit/unsynced-<stamp>/master".
                String newRefName = unsyncedRefsPrefix + "/" + matcher.group(2);

                try {
                    RefRename refRename = repository.renameRef(refName, newRefName);
                    refRename.rename();
                } catch (IOException e) {
                    Log2.getInstance().warn(e);
                }
            }
        }

        return unsyncedRefsPrefix;
    }

    public static void restoreUnsynced(Repository repository, String unsyncedRefsPrefix) {
        if (unsyncedRefsPrefix == null) {
            return;
        }

        Map<String, Ref> refs = repository.getAllRefs();

        for (String refName : refs.keySet()) {
            if (refName.startsWith(unsyncedRefsPrefix + "/")) {
                // Reverses the move, putting the part after "<prefix>/" back under
                // refs/subgit/unsynced/.
                String newRefName = REFS_UNSYNCED_PREFIX + refName.substring((unsyncedRefsPrefix + "/").length());

                try {
                    RefRename refRename = repository.renameRef(refName, newRefName);
                    refRename.rename();
                } catch (IOException e) {
                    Log2.getInstance().warn(e);
                }
            }
        }
    }

    private static String makeUniquePrefix(Map<String, Ref> refs, String prefix) {
        // The trailing slash is dropped so the time suffix joins the name directly.
        if (prefix.endsWith("/")) {
            prefix = prefix.substring(0, prefix.length() - 1);
        }

        // The stamp has one-second resolution and uses the local time zone.
        String dateSuffix = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());

        prefix = prefix + '-' + dateSuffix;

        String result = prefix;
        int iter = 0;

        while (true) {
            boolean contains = false;

            for (String key : refs.keySet()) {
                // A candidate collides when a ref equals it or lies beneath it; refs are taken
                // from the snapshot made before any rename.
                if (key.equals(result) || key.startsWith(result + "/")) {
                    contains = true;

                    break;
                }
            }

            iter++;

            if (contains) {
                // Collisions try "<prefix>-1", then "<prefix>-2", and so on until a candidate is
                // free.
                result = String.format("%s-%d", prefix, iter);
            } else {
                break;
            }
        }

        return result;
    }
}
