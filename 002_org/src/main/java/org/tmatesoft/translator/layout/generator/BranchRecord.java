/*
 * Holds one mapping from a source path pattern, which may have one wildcard segment, to a target
 * ref path, along with the paths the pattern matches and the paths it covers by mistake. The
 * branch names are the source segments at the wildcard index. getCandidatePaths puts each name
 * into the target's wildcard. disambiguatePath renames one target segment with _1, _2 and so on
 * until it avoids a given set.
 */
package org.tmatesoft.translator.layout.generator;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

class BranchRecord {
    /**
     * A negative value means not loaded yet; RecordRevisionComparator caches the last-modified
     * value here.
     */
    public long weight = -1;
    String kind = "branches";
    PathTree sourcePath;
    PathTree targetPath;
    PathSet matchedPaths;
    PathSet unmatchedPaths;

    final Set getBranchNames() {
        final int nestingLevel = sourcePath.getWildcardIndex();
        if (nestingLevel < 0) {
            return Collections.emptySet();
        }

        final Set branchNames = new HashSet();

        for (PathTree pathTree : (Collection<PathTree>) matchedPaths.getPaths()) {
            branchNames.add(pathTree.getSegment(nestingLevel));
        }
        return branchNames;
    }

    public void disambiguatePath(int nestingLevel, Set unavailables) {
        PathTree trial = targetPath.subPath(0, nestingLevel + 1);

        int revision = 1;
        // The suffix is built from the segment as it was, so retries go foo_1, foo_2 rather than
        // foo_1_1. The target segments after the chosen one are reattached on the last line.
        String trailingPlaceholder = trial.getSegment(trial.getSegmentCount() - 1) + "_%s";
        while (unavailables.contains(trial)) {
            trial = trial.subPath(0, trial.getSegmentCount() - 1).append(String.format(trailingPlaceholder, revision++));
        }
        this.targetPath = trial.concat(targetPath.removeLeading(nestingLevel + 1));
    }

    final PathSet getCandidatePaths() {
        final int sourceNestingLevel = sourcePath.getWildcardIndex();
        final int targetNestingLevel = targetPath.getWildcardIndex();

        PathSet candidatePaths = new PathSet();
        if (sourceNestingLevel < 0) {
            return candidatePaths.plus(targetPath);
        }
        
        for (PathTree pathTree : (Collection<PathTree>) matchedPaths.getPaths()) {
            candidatePaths = candidatePaths.plus(targetPath.replaceSegment(targetNestingLevel, pathTree.getSegment(sourceNestingLevel)));
        }
        
        return candidatePaths;
    }

    public String describe(PathTree location) {
        final StringBuilder builder = new StringBuilder();
        if (sourcePath != null) builder.append(sourcePath.toString().substring(location.toString().length()));
        else builder.append("?");
        builder.append(":");
        if (targetPath != null) builder.append(targetPath.toString().substring(1));
        else builder.append("?");
        return builder.toString();
    }
}
