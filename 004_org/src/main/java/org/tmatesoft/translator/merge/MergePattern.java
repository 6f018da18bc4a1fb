/*
 * One compiled merge-message rule and the way its match becomes a MergeMatch. match runs the
 * pattern with find and reads the branch, remote and target groups the rule was built with. Each
 * capture becomes a ref through toRef and trimSlashes, and the MERGE_TO_MASTER and
 * LOOKS_LIKE_SHELF flags are applied. Any exception on the way is logged and reported as no match.
 */
package org.tmatesoft.translator.merge;

import com.miratra.svngitkit.core.fetch.Ref2;

import java.util.EnumSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.chook.RefMapper;

public class MergePattern {
    private final Pattern pattern;
    private final int branchGroup;
    private final int remoteGroup;
    private final int targetGroup;

    EnumSet<MergeFlag> flags;

    MergePattern(final Pattern pattern, final int branchGroup, final int remoteGroup, final int targetGroup, final EnumSet<MergeFlag> flags) {
        this.pattern = pattern;

        this.branchGroup = branchGroup;
        this.remoteGroup = remoteGroup;
        this.targetGroup = targetGroup;

        this.flags = flags;
    }

    final MergeMatch match(final String input) {
        try {
            return buildMatch(input);
        } catch (Throwable e) {
            org.tmatesoft.translator.logging.Log2.getLogger().error(e, "Failed to match regular expression '%' against '%s'", this.pattern.toString(), input);
            return null;
        }
    }

    private MergeMatch buildMatch(final String input) {
        final Matcher matcher = this.pattern.matcher(input);
        if (!matcher.find()) {
            return null;
        }

        Ref2 branchRef = null;
        Ref2 remoteRef = null;
        Ref2 targetRef = null;
        boolean looksLikeShelf = false;

        int groupCount = 0;

        // A group index counts only when positive and present in the pattern; groupCount grows
        // even when toRef rejects the capture and returns null.
        if (branchGroup > 0 && matcher.groupCount() >= branchGroup) {
            branchRef = toRef(matcher.group(branchGroup));
            groupCount++;
        }
        if (remoteGroup > 0 && matcher.groupCount() >= remoteGroup) {
            remoteRef = toRef(matcher.group(remoteGroup));
            groupCount++;
        }
        // MERGE_TO_MASTER overrides any target group: the target becomes master and is not
        // counted.
        if (flags.contains(MergeFlag.MERGE_TO_MASTER)) {
            targetRef = Ref2.master;
        } else
        if (targetGroup > 0 && matcher.groupCount() >= targetGroup) {
            targetRef = toRef(matcher.group(targetGroup));
            groupCount++;
        }

        if (flags.contains(MergeFlag.LOOKS_LIKE_SHELF)) {
            looksLikeShelf = true;
        }

        if (branchRef == null && remoteRef == null && targetRef == null && !looksLikeShelf) {
            return null;
        }

        return new MergeMatch(branchRef, remoteRef, targetRef, looksLikeShelf, groupCount);
    }

    /**
     * Gives null for empty, ignored or all-slash input. refs/remotes/origin/topic is cut to
     * origin/topic, then the text from its first slash, /topic, is trimmed to topic and passed as
     * is to Ref2.fromString; names without refs/ go through Ref2.branch first.
     */
    private @Nullable Ref2 toRef(String input) {
        if (input == null || "".equals(input)) {
            return null;
        }

        if (input.startsWith("refs/remotes/")) {
            input = input.substring("refs/remotes/".length());

            final int pos = input.indexOf('/');
            if (pos >= 0) {
                input = input.substring(pos);
            }
        } else
        if (!input.startsWith("refs/")) {
            input = Ref2.branch(input).toString();
        }

        input = trimSlashes(input);
        if ("".equals(input)) {
            return null;
        }

        if (RefMapper.IGNORED_REFS.contains(input)) {
            return null;
        }

        return Ref2.fromString(input);
    }

    /**
     * Strips leading and trailing slashes, then collapses inner runs: //a//b/ becomes a//b, then
     * a/b.
     */
    private String trimSlashes(String input) {
        while (input.startsWith("/")) {
            input = input.substring("/".length());
        }
        while (input.endsWith("/")) {
            input = input.substring(0, input.length() - "/".length());
        }
        if (input.contains("//")) {
            input = input.replaceAll("//+", "/");
        }

        return input;
    }
}
