/*
 * Infers a branch layout for the repository subtree at location. It takes the paths the
 * PathScanner reports there, drops paths nested inside others, and groups the rest into wildcard
 * or single-path patterns. It then sorts those patterns into trunk, branches, tags, shelves and
 * explicit records, each mapped to a Git ref path. generateLayout runs the whole pipeline in one
 * call, classifying patterns in TreeMap order, picking the most recently modified candidate per
 * category, and renaming colliding targets. Its results are stored in layout and excludedPaths,
 * which stay null until it completes.
 */
package org.tmatesoft.translator.layout.generator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.fetch.BranchBinding;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.translator.history.ForwardingSyncListener;
import org.tmatesoft.translator.log.Log;
import org.tmatesoft.translator.chook.RepositoryLayout;
import org.tmatesoft.translator.util.TranslatorException;

public class LayoutResolver extends ForwardingSyncListener {
    
    /**
     * Package-visible because RecordRevisionComparator reads it through its owner to load
     * last-modified values.
     */
    final PathScanner repository;

    private final PathTree location;
    private final PathTree trunkPath;

    private RepositoryLayout layout;
    /**
     * Holds the relative suffixes of nested branch paths dropped by stripNestedBranches; null
     * until generateLayout completes.
     */
    private Collection excludedPaths;
    
    public LayoutResolver(PathTree location, PathTree trunkPath, PathScanner repository) {
        this.repository = repository;
        this.location = location;
        this.trunkPath = trunkPath;
    }

    /**
     * Uses the shared DepthHolder.instance. Its depth is the minimum number of mapped paths a
     * wildcard pattern needs when none of them is contained in the repository.
     */
    public void generate() {
        this.generateLayout(DepthHolder.instance);
    }

    public void generateLayout(DepthHolder depth) {
        checkInterrupted();
        onStart();

        Log.getInstance().info("Layout generation started");

        Log.getInstance().logFormatted("location: %s", location);
        Log.getInstance().logFormatted("trunk: %s", trunkPath);

        // Shadows the field. It is filled here with strings sorted and deduplicated by
        // SVNPathUtil.PATH_COMPARATOR, and is published to the field only at the end of the run.
        final Collection excludedPaths = new TreeSet<String>(SVNPathUtil.PATH_COMPARATOR);

        final PathSet allKnownBranches = repository.collectPaths(location);        
        Log.getInstance().logFormatted("all known branches (%s):", allKnownBranches.size());
        for (PathTree path : (Collection<PathTree>) allKnownBranches.getPaths()) {
            Log.getInstance().logFormatted("  %s", path);
        }

        // Each outer/inner nesting is settled by dropping one side, so no path in knownBranches
        // lies inside another. Suffixes of dropped inner paths land in excludedPaths.
        final PathSet knownBranches = stripNestedBranches(allKnownBranches, excludedPaths);
        Log.getInstance().logFormatted("number of known branches without nested: %s", knownBranches.size());        
        if (!excludedPaths.isEmpty()) {
            Log.getInstance().logFormatted("excluded paths (resolved nested branches) (%s):", excludedPaths.size());
            for (String excludedPath : (Collection<String>) excludedPaths) {
                Log.getInstance().logFormatted("  %s", excludedPath);
            }
        }
        
        // Keys are source patterns, wildcard or plain, in TreeMap order; each value is the set of
        // known branches the pattern stands for. The loop below relies on that order for its
        // ambiguity checks.
        final Map patternMappings = collectPatternMappings(knownBranches);

        BranchRecord chosenTrunkRecord = null;
        BranchRecord chosenShelvesRecord = null;
        BranchRecord chosenBranchesRecord = null;
        BranchRecord chosenTagsRecord = null;
        
        // explicitRecords collects one-off mappings whose targets are derived later from their
        // source paths. The three candidate lists hold accepted wildcard patterns that wait for
        // the recency contest.
        final Collection explicitRecords = new ArrayList();
        final List branchCandidates = new ArrayList();
        final List tagCandidates = new ArrayList();
        final List shelvesCandidates = new ArrayList();

        Log.getInstance().info("suggested branches patterns:");
        for (PathTree pattern : (Set<PathTree>) patternMappings.keySet()) {
            final PathSet pathMappings = (PathSet) patternMappings.get(pattern);
            if (pathMappings.size() > 1) {
                Log.getInstance().logFormatted("  %s (maps %s branches)", pattern, pathMappings.size());
            } else {
                Log.getInstance().logFormatted("  %s", pattern, pathMappings.size());
            }
        }
        
        Log.getInstance().info("processing patterns:");
        
        // Only accepted wildcard patterns are added here. A pattern is therefore dissected when an
        // earlier accepted pattern is its ancestor with the same wildcard index.
        final List patternsPreviouslyHandled = new ArrayList();
        for (PathTree pattern : (Set<PathTree>) patternMappings.keySet()) {
            checkInterrupted();

            PathSet pathMappings = (PathSet) patternMappings.get(pattern);

            if (pattern.isWildcard() && pathMappings.getPaths().contains(trunkPath)) {
                Log.getInstance().logFormatted("  pattern '%s' modified: includes trunk branch", pattern);

                chosenTrunkRecord = createExplicitRecord(trunkPath);
                Log.getInstance().logFormatted("    pattern '%s': trunk", pattern);

                pathMappings = pathMappings.minus(new PathSet().plus(trunkPath));

                // Built only to read branch names; the record used for classification is rebuilt
                // below from the reduced mappings.
                final BranchRecord pathRecord = buildRecord(pattern, pathMappings, knownBranches);
                // A branch named master would collide with trunk's master ref, so it is split out
                // as an explicit record.
                if (pathRecord.getBranchNames().contains("master")) {
                    final PathTree masterFolder = pattern.replaceSegment(pattern.getWildcardIndex(), "master");

                    explicitRecords.add(createBranchRecord(masterFolder));
                    Log.getInstance().logFormatted("    pattern '%s': explicit mapping", masterFolder);
    
                    pathMappings = pathMappings.minus(new PathSet().plus(masterFolder));
                }
                
                // Nothing is left for the pattern once trunk and master are removed.
                if (pathMappings.getPaths().isEmpty()) {
                    continue;
                }
            }
            
            // Tests run in order: ambiguity with an earlier pattern, then more non-branches than
            // branches, then existence or size. Each failure falls back to an explicit record for
            // every mapped path.
            if (pattern.isWildcard()) {
                final BranchRecord record = buildRecord(pattern, pathMappings, knownBranches);

                final PathTree ambigous = findAmbiguousPattern(patternsPreviouslyHandled, pattern);
                
                if (ambigous != null) {
                    Log.getInstance().logFormatted("  pattern '%s' dissected: ambigous with '%s'", pattern, ambigous);
                    
                    for (PathTree mappedPath : (Collection<PathTree>) pathMappings.getPaths()) {                        
                        explicitRecords.add(createBranchRecord(mappedPath));
                        Log.getInstance().logFormatted("    branch '%s': explicit mapping", mappedPath);
                    }
                } else if (record.unmatchedPaths.size() >= record.matchedPaths.size()) {
                    // A tie also dissects the pattern: 2 matched and 2 unmatched paths is
                    // rejected.
                    Log.getInstance().logFormatted("  pattern '%s' dissected: maps more non-branches (%s), than branches (%s)", 
                        pattern, record.unmatchedPaths.size(), record.matchedPaths.size());
                    
                    for (PathTree mappedPath : (Collection<PathTree>) pathMappings.getPaths()) {
                        explicitRecords.add(createBranchRecord(mappedPath));
                        Log.getInstance().logFormatted("    branch '%s': explicit mapping", mappedPath);
                    }
                } else {
                    // A shelves pattern that covers only branches counts as existing. Otherwise at
                    // least one matched path must be contained in the repository.
                    boolean existingPattern = record.unmatchedPaths.size() == 0 && isShelvesPath(pattern);

                    if (!existingPattern) {
                        existingPattern = countKnownBranches(record.matchedPaths) != 0;
                    }

                    // A pattern with no contained paths is still accepted when it maps at least
                    // depth.getDepth() branches. With depth 3, two such branches are dissected
                    // while three are kept.
                    if (existingPattern || record.matchedPaths.size() >= depth.getDepth()) {
                        Log.getInstance().logFormatted("  pattern '%s': includes %s branches, excludes %s non-branches",
                            pattern, record.matchedPaths.size(), record.unmatchedPaths.size());
                        
                        // Shelves is checked before tags, so a shelves pattern with no unmatched
                        // paths never becomes a tags candidate. Anything else not named like tags
                        // becomes a branches candidate.
                        if (record.unmatchedPaths.size() == 0 && isShelvesPath(pattern)) {
                            Log.getInstance().info("    default shelves candidate");

                            shelvesCandidates.add(record);
                        } else if (isTagsPath(pattern)) {
                            Log.getInstance().info("    default tags candidate");

                            tagCandidates.add(record);
                        } else {
                            Log.getInstance().info("    default branches candidate");

                            branchCandidates.add(record);
                        }
                        patternsPreviouslyHandled.add(pattern);
                    } else {
                        Log.getInstance().logFormatted("  pattern '%s' dissected: none of the mapped branches present at latest revision and total number " +
                            "of mapped branches is small (%s).", pattern, record.matchedPaths.size());
                        
                        for (PathTree mappedPath : (Collection<PathTree>) pathMappings.getPaths()) {
                            explicitRecords.add(createBranchRecord(mappedPath));
                            Log.getInstance().logFormatted("    branch '%s': explicit mapping", mappedPath);
                        }
                    }
                }
            } else {
                // A plain path is either trunk itself or one explicit branch or tag; isTagsPath in
                // createBranchRecord decides which.
                if (pattern.equals(trunkPath)) {
                    chosenTrunkRecord = createExplicitRecord(trunkPath);
                    Log.getInstance().logFormatted("  pattern '%s': trunk", pattern);
                    continue;
                }

                explicitRecords.add(createBranchRecord(pattern));
                Log.getInstance().logFormatted("  pattern '%s': explicit mapping", pattern);
            }
        }

        // With no trunk among the patterns, the trunk source becomes trunk's own path if the
        // repository finds nothing there. Otherwise it becomes that path with _1, _2 and so on
        // appended, each joined under location.
        if (chosenTrunkRecord == null) {
            chosenTrunkRecord = createCandidate("/refs/heads/master", 
                new String[] {
                    trunkPath.removeLeading(location.getSegmentCount()).toString(), 
                    trunkPath.removeLeading(location.getSegmentCount()).toString() + "_%s"
                });
            
            Log.getInstance().info("no trunk record created while processing patterns");
            Log.getInstance().logFormatted("trunk record created: %s:%s", chosenTrunkRecord.sourcePath, chosenTrunkRecord.targetPath);
        }

        Log.getInstance().info("ordering records candidates");
        
        // Each list is ordered most recently modified source first, so index 0 below wins its
        // category.
        Collections.sort(branchCandidates, new RecordRevisionComparator(this));
        Collections.sort(tagCandidates, new RecordRevisionComparator(this));
        Collections.sort(shelvesCandidates, new RecordRevisionComparator(this));

        Log.getInstance().info("records candidates ordered");
        
        // The winner gets the fixed shelves target. Losing shelves candidates become ordinary
        // branch records, and the explicit-record loop derives their targets from their source
        // paths.
        if (shelvesCandidates.size() > 0) {
            chosenShelvesRecord = (BranchRecord) shelvesCandidates.remove(0);
            chosenShelvesRecord.targetPath = new PathTree("/refs/shelves/*");
            
            for (BranchRecord extraCandidate : (List<BranchRecord>) shelvesCandidates) {
                extraCandidate.kind = "branches";
            }

            Log.getInstance().logFormatted("shelves candidate selected: %s:%s", chosenShelvesRecord.sourcePath, 
                chosenShelvesRecord.targetPath);

            explicitRecords.addAll(shelvesCandidates);
        }

        if (branchCandidates.size() > 0) {
            chosenBranchesRecord = (BranchRecord) branchCandidates.remove(0);
            chosenBranchesRecord.targetPath = new PathTree("/refs/heads/*");
            
            for (BranchRecord extraCandidate : (List<BranchRecord>) branchCandidates) {
                extraCandidate.kind = "branches";
            }

            Log.getInstance().logFormatted("branches candidate selected: %s:%s", chosenBranchesRecord.sourcePath, 
                chosenBranchesRecord.targetPath);
            
            explicitRecords.addAll(branchCandidates);
        }

        if (tagCandidates.size() > 0) {
            // Losing tag candidates keep kind tags, so they are later mapped under /refs/tags
            // rather than /refs/heads.
            chosenTagsRecord = (BranchRecord) tagCandidates.remove(0);
            chosenTagsRecord.targetPath = new PathTree("/refs/tags/*");
            
            for (BranchRecord extraCandidate : (List<BranchRecord>) tagCandidates) {
                extraCandidate.kind = "tags";
            }

            Log.getInstance().logFormatted("tags candidate selected: %s:%s", chosenTagsRecord.sourcePath, 
                chosenTagsRecord.targetPath);
            
            explicitRecords.addAll(tagCandidates);
        }

        // Example with location /proj: source /proj/branches/master gets an explicit record whose
        // derived target ends as /refs/heads/master_branch, so trunk's /refs/heads/master stays
        // unique.
        if (chosenBranchesRecord != null) {
            if (chosenBranchesRecord.getBranchNames().contains("master")) {
                final PathTree masterFolder = chosenBranchesRecord.sourcePath.replaceSegment(chosenBranchesRecord.sourcePath.getWildcardIndex(), "master");

                explicitRecords.add(createBranchRecord(masterFolder));
                chosenBranchesRecord.matchedPaths.minus(new PathSet().plus(masterFolder));
                
                Log.getInstance().logFormatted("branch '%s': explicit mapping as trunk sibling named 'master'", masterFolder);
            }
        }

        if (!trunkPath.equals(location)) {
            String publicLocation = "";
            PathTree publicTrunkSuffix = trunkPath.removeLeading(location.getSegmentCount());
            if (publicTrunkSuffix.getSegmentCount() > 1) {
                publicLocation = publicTrunkSuffix.removeLeading(1).toString();
            }
            
            if (chosenShelvesRecord == null) {
                chosenShelvesRecord = createCandidate("/refs/shelves/*", 
                    new String[] {
                        "/shelves/*" + publicLocation, 
                        "/git_shelves/*" + publicLocation, 
                        "/git_shelves_%s/*" + publicLocation
                    });
                Log.getInstance().logFormatted("shelves candidate created: %s:%s", chosenShelvesRecord.sourcePath, 
                    chosenShelvesRecord.targetPath);
            }

            if (chosenBranchesRecord == null) {
                chosenBranchesRecord = createCandidate("/refs/heads/*", 
                    new String[] {
                        "/branches/*" + publicLocation, 
                        "/git_branches/*" + publicLocation, 
                        "/git_branches_%s/*" + publicLocation
                    });
                Log.getInstance().logFormatted("branches candidate created: %s:%s", chosenBranchesRecord.sourcePath, 
                    chosenBranchesRecord.targetPath);
            }

            if (chosenTagsRecord == null) {
                chosenTagsRecord = createCandidate("/refs/tags/*", 
                    new String[] {
                        "/tags/*" + publicLocation, 
                        "/git_tags/*" + publicLocation, 
                        "/git_tags_%s/*" + publicLocation
                    });
                Log.getInstance().logFormatted("tags candidate created: %s:%s", chosenTagsRecord.sourcePath, 
                    chosenTagsRecord.targetPath);
            }
        }
        
        // Kind is the key addToLayoutMap files each record under, so the chosen records are
        // labelled here whatever earlier steps set.
        chosenTrunkRecord.kind = "trunk";
        if (chosenShelvesRecord != null) {
            chosenShelvesRecord.kind = "shelves";
        }
        if (chosenBranchesRecord != null) {
            chosenBranchesRecord.kind = "branches";
        }
        if (chosenTagsRecord != null) {
            chosenTagsRecord.kind = "tags";
        }

        // At this point every explicit record has kind branches or tags, set by createBranchRecord
        // or by the candidate reassignments above. Its target is built from its source path.
        for (BranchRecord explicitRecord : (Collection<BranchRecord>) explicitRecords) {
            final PathTree branchPath = explicitRecord.sourcePath;

            // Example with location /proj and trunk /proj/trunk: source /proj/branches/release/1.0
            // loses the reserved segment and becomes /proj/release/1.0. It shares no suffix with
            // trunk, drops the location to /release/1.0, and ends as /refs/heads/release/1.0.
            PathTree targetPath = new PathTree("/");
            for (int i = 0; i < branchPath.getSegmentCount(); i++) {
                String branchSegment = branchPath.getSegment(i);
                // Wildcard segments and reserved names such as branches or Tags never become part
                // of a derived ref name.
                if (!"*".equals(branchSegment) && !matchesAny(getReservedPatterns(), branchSegment)) {
                    targetPath = targetPath.append(branchSegment);
                }
            }

            // A suffix shared with trunk is cut unless that would empty the path. With trunk
            // /proj/trunk/app, /proj/release/app becomes /proj/release.
            int commonSuffixSize = commonSuffixLength(trunkPath, targetPath);
            if (commonSuffixSize > 0 && commonSuffixSize < targetPath.getSegmentCount()) {
                targetPath = targetPath.subPath(0, targetPath.getSegmentCount() - commonSuffixSize);
            }

            if (location.getSegmentCount() > 0 && location.isAncestorOf(targetPath)) {
                targetPath = targetPath.removeLeading(location.getSegmentCount());
            }

            // A source made only of location, wildcard and reserved segments would give an empty
            // target, so the name svn is used instead.
            if (targetPath.getSegmentCount() == 0) {
                targetPath = targetPath.append("svn");
            }
            
            if ("branches".equals(explicitRecord.kind)) {
                // A plain branch named master would clash with trunk's ref.
                if (targetPath.equals(new PathTree("/master"))) {
                    targetPath = new PathTree("/master_branch");
                }
                
                explicitRecord.targetPath = new PathTree("/refs/heads").concat(targetPath);
            } else if ("tags".equals(explicitRecord.kind)) {
                explicitRecord.targetPath = new PathTree("/refs/tags").concat(targetPath);
            }
            
            // A wildcard source maps each matched name under the derived prefix, so the target
            // keeps a trailing wildcard.
            if (explicitRecord.sourcePath.isWildcard()) {
                explicitRecord.targetPath = explicitRecord.targetPath.append("*");
            }
            
            Log.getInstance().logFormatted("other %s: %s:%s", explicitRecord.kind, explicitRecord.sourcePath, 
                explicitRecord.targetPath);
        }        
                
        // Collects the unmatched paths of every record added to the layout, meaning paths a
        // pattern covers that are not branches.
        Collection excludeRecordsPaths = new TreeSet();
        
        // Chosen records go in before explicit ones, so they come first within each kind.
        // resolveConflicts sorts with the stable Arrays.sort, so when targets are equal the
        // earlier record keeps its name.
        Map layoutMap = addToLayoutMap(chosenTrunkRecord, null, excludeRecordsPaths);
        
        layoutMap = addToLayoutMap(chosenBranchesRecord, layoutMap, excludeRecordsPaths);
        layoutMap = addToLayoutMap(chosenTagsRecord, layoutMap, excludeRecordsPaths);        
        layoutMap = addToLayoutMap(chosenShelvesRecord, layoutMap, excludeRecordsPaths);
        
        for (BranchRecord explicitRecord : (Collection<BranchRecord>) explicitRecords) {
            layoutMap = addToLayoutMap(explicitRecord, layoutMap, excludeRecordsPaths);
        }

        Log.getInstance().info("resolving potential right-side mapping conflicts");

        // Only branches and tags are de-conflicted. A kind that never got a record yields null,
        // which resolveConflicts ignores.
        resolveConflicts((Collection) layoutMap.get("branches"));
        resolveConflicts((Collection) layoutMap.get("tags"));
        
        Log.getInstance().info("generated layout:");

        Log.getInstance().logFormatted("  trunk = %s:%s", chosenTrunkRecord.sourcePath, chosenTrunkRecord.targetPath);
        for (BranchRecord branchRecord : (Collection<BranchRecord>) layoutMap.getOrDefault("branches", Collections.emptyList())) {
            Log.getInstance().logFormatted("  branches = %s:%s", branchRecord.sourcePath, branchRecord.targetPath);
        }
        
        for (BranchRecord tagRecord : (Collection<BranchRecord>) layoutMap.getOrDefault("tags", Collections.emptyList())) {
            Log.getInstance().logFormatted("  tags = %s:%s", tagRecord.sourcePath, tagRecord.targetPath);
        }
        
        if (chosenShelvesRecord != null) {
            Log.getInstance().logFormatted("  shelves = %s:%s", chosenShelvesRecord.sourcePath, chosenShelvesRecord.targetPath);
        }
        
        if (!excludeRecordsPaths.isEmpty()) {
            Log.getInstance().info("excluded branches (paths that could be matched by layout, but are not branches):");
            
            for (PathTree excludeBranchRecordPath : (Collection<PathTree>) excludeRecordsPaths) {
                Log.getInstance().logFormatted("  excludeBranch = %s", excludeBranchRecordPath);
            }
        }
        
        if (!excludedPaths.isEmpty()) {
            Log.getInstance().info("excluded paths (paths within branches that are branches):");

            for (String path : (Collection<String>) excludedPaths) {
                Log.getInstance().logFormatted("  excludePath = %s", path);
            }
        }

        // Missing branches or tags lists become empty lists, and a null shelves record stays null
        // in the layout.
        layout = new RepositoryLayout("", toGitRecord(chosenTrunkRecord), 
            toBranchDescriptors((Collection) layoutMap.get("branches")),
            toGitRecord(chosenShelvesRecord), 
            toBranchDescriptors((Collection) layoutMap.get("tags")),
            toRelativePaths(excludeRecordsPaths), Collections.emptyList());

        this.excludedPaths = excludedPaths;

        Log.getInstance().info("Layout generation completed");

        onStop();
    }

    /**
     * Counts the paths for which repository.containsPath is true. generateLayout takes a nonzero
     * count as proof that a pattern is in use.
     */
    private int countKnownBranches(PathSet pathSet) {
        int result = 0;

        for (PathTree branch : (Collection<PathTree>) pathSet.getPaths()) {
            if (this.repository.containsPath(branch)) {
                result++;
            }
        }

        return result;
    }

    /**
     * Strips location's string prefix and one leading slash, drops paths equal to location, and
     * returns the rest sorted and deduplicated. For location /proj, /proj/tags/old becomes
     * tags/old.
     */
    private List toRelativePaths(Collection paths) {
        Collection relPaths = new TreeSet();
        for (PathTree path : (Collection<PathTree>) paths) {
            String relPath = path.toString().substring(location.toString().length());
            if (relPath.startsWith("/")) {
                relPath = relPath.substring(1);
            }
            if (relPath.length() > 0) {
                relPaths.add(relPath);
            }
        }
        
        return new ArrayList(relPaths);
    }

    /**
     * Renames targets so no two records claim the same ref and no full ref is also the prefix of a
     * longer target. Level i is a segment index starting at 2, the first segment after refs and
     * heads or tags. At each level, targets of exactly i+1 segments claim their candidate paths,
     * and longer targets are renamed at level i against the claims so far. Example: with
     * /refs/heads/foo claimed, /refs/heads/foo/bar becomes /refs/heads/foo_1/bar, and a second
     * /refs/heads/foo becomes foo_1.
     */
    private void resolveConflicts(Collection branchRecords) {
        if (branchRecords == null) {
            return;
        }
        
        BranchRecord[] branchCandidates = 
            (BranchRecord[]) branchRecords.toArray(new BranchRecord[branchRecords.size()]);
        Arrays.sort(branchCandidates, new BranchRecordComparator(this));

        // The bound is at least 3 so the level-2 pass always runs. A target of n segments raises
        // it to n, so its own claim happens at level n-1.
        int maxTailSize = 3;

        for (BranchRecord branchCandidate : branchCandidates) {
            maxTailSize = Math.max(maxTailSize, branchCandidate.targetPath.getSegmentCount());
        }

        Set unavailableTargets = new HashSet();
        for (int i = 2; i < maxTailSize; i++) {
            for (BranchRecord branchCandidate : branchCandidates) {
                if (branchCandidate.targetPath.getSegmentCount() >= i + 1) {
                    if (branchCandidate.targetPath.getSegmentCount() == i + 1) {
                        // Wildcard targets are not renamed at their own last level, but they still
                        // claim every concrete name they map.
                        if (!branchCandidate.targetPath.isWildcard()) {
                            branchCandidate.disambiguatePath(i, unavailableTargets);
                        }

                        unavailableTargets.addAll(branchCandidate.getCandidatePaths().getPaths());
                    } else {
                        branchCandidate.disambiguatePath(i, unavailableTargets);
                    }
                }
            }
        }
    }

    /**
     * Scans newest first and returns the most recently accepted wildcard pattern that is an
     * ancestor of pathTree with its wildcard at the same index, or null if there is none.
     */
    private PathTree findAmbiguousPattern(List list, PathTree pathTree) {
        for (int i = list.size() - 1; i >= 0; i--) {
            final PathTree PathTree = (PathTree) list.get(i);
            if (PathTree.isWildcard() && PathTree.isAncestorOf(pathTree) && PathTree.getWildcardIndex() == pathTree.getWildcardIndex()) {
                return PathTree;
            }
        }

        return null;
    }

    private BranchRecord createCandidate(String baseTarget, String[] paths) {
        final BranchRecord record = new BranchRecord();
        record.targetPath = new PathTree(baseTarget);
        record.matchedPaths = new PathSet();
        record.unmatchedPaths = new PathSet();

        int revision = 1;
        int i = 0;

        // the last template may contain a counter placeholder and is retried until a free path is found
        for (;;) {
            PathTree pathTree;
            if (i == paths.length - 1 && paths[i].contains("%s")) {
                pathTree = location.concat(new PathTree(String.format(paths[i], revision++)));
            } else {
                pathTree = location.concat(new PathTree(paths[i]));
            }

            if (repository.findPaths(pathTree).size() <= 0) {
                record.sourcePath = pathTree;
                break;
            }

            i = Math.min(paths.length - 1, i + 1);
        }

        return record;
    }

    /**
     * Null until generateLayout has run.
     */
    public RepositoryLayout getLayout() {
        return layout;
    }

    public Collection getExcludedPaths() {
        return excludedPaths;
    }
    
    /**
     * Converts each record with toGitRecord and keeps their order. A null collection, meaning the
     * kind never got a record, gives an empty list.
     */
    private List toBranchDescriptors(Collection descriptors) {
        if (descriptors == null) {
            return Collections.emptyList();
        }
        
        final List result = new ArrayList();
        for (BranchRecord record : (Collection<BranchRecord>) descriptors) {
            result.add(toGitRecord(record));
        }
        return result;
    }
    
    /**
     * Null stays null, since shelves may be absent. A GitKitException2 is wrapped, and any throwable
     * leaves through sneakyThrow unchanged, so no checked exception is declared.
     */
    private BranchBinding toGitRecord(BranchRecord record) {
        try {
            if (record == null) {
                return null;
            }

            try {
                // describe yields the source relative to location and the target without its first
                // character, joined by a colon; BranchBinding.parse reads that string.
                return BranchBinding.parse(record.describe(location));
            } catch (GitKitException2 e) {
                throw TranslatorException.wrap(e);
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Creates the map on the first call and files the record under its kind in insertion order. A
     * null record leaves the map unchanged, which lets optional shelves, branches and tags records
     * pass through. The record's unmatched paths are added to excludeRecordsPaths.
     */
    private Map addToLayoutMap(BranchRecord record, Map layoutMap, Collection excludeRecordsPaths) {
        if (layoutMap == null) {
            layoutMap = new HashMap();
        }
        
        if (record == null) {
            return layoutMap;
        }
        
        if (!layoutMap.containsKey(record.kind)) {
            layoutMap.put(record.kind, new ArrayList());
        }
        
        ((Collection) layoutMap.get(record.kind)).add(record);
        excludeRecordsPaths.addAll(record.unmatchedPaths.getPaths());
        
        return layoutMap;
    }

    /**
     * Maps the given path to /refs/heads/master, with that path as its only match; used for trunk.
     */
    private BranchRecord createExplicitRecord(PathTree trunkPath) {
        final BranchRecord result = new BranchRecord();
        result.sourcePath = trunkPath;
        result.targetPath = new PathTree("/refs/heads/master");
        result.matchedPaths = new PathSet(Collections.singleton(trunkPath));
        result.unmatchedPaths = new PathSet();
        return result;
    }

    /**
     * Builds a single-path record with no target yet. Its kind is tags when the segment below
     * location ends in tags, and branches otherwise.
     */
    private BranchRecord createBranchRecord(PathTree basePath) {
        final BranchRecord result = new BranchRecord();
        result.sourcePath = basePath;
        result.matchedPaths = new PathSet(Collections.singleton(basePath));
        result.unmatchedPaths = new PathSet();
        
        if (isTagsPath(basePath)) {
            result.kind = "tags";
        }
        
        return result;
    }

    /**
     * Matched paths are the pattern's mappings. Unmatched paths start as every path the pattern
     * finds in the repository, minus the mapped ones. Any unmatched path that equals or contains a
     * known branch is then removed, so only covered paths with no branch at or under them stay
     * unmatched. reallyUnmatchedPaths holds the removed ones.
     */
    private BranchRecord buildRecord(PathTree pathTree, PathSet pathMappings, PathSet knownBranches) {
        final BranchRecord result = new BranchRecord();
        result.sourcePath = pathTree;
        result.matchedPaths = pathMappings;
        result.unmatchedPaths = repository.findPaths(pathTree).minus(pathMappings);

        PathSet reallyUnmatchedPaths = new PathSet();
        for (PathTree unmatched : (Collection<PathTree>) result.unmatchedPaths.getPaths()) {
            for (PathTree known : (Collection<PathTree>) knownBranches.getPaths()) {
                if (unmatched.equals(known) || unmatched.isAncestorOf(known)) {
                    reallyUnmatchedPaths = reallyUnmatchedPaths.plus(unmatched);
                    break;
                }
            }
        }

        result.unmatchedPaths = result.unmatchedPaths.minus(reallyUnmatchedPaths);
        return result;
    }

    /**
     * Handles each group of equal segment count separately. Levels are tried in nestingDepthOrder,
     * skipping those inside location. At each level, only groups from groupByWildcard with more
     * than one path become patterns, and their paths are withdrawn from later levels. Paths never
     * grouped get a single-path pattern from toWildcardPath.
     */
    private Map collectPatternMappings(PathSet pathSet) {
        final Map result = new TreeMap();
        final Map partitionedPaths = pathSet.partitionBySegmentCount();
        for (Object o : partitionedPaths.keySet()) {
            final int length = (Integer) o;
            checkInterrupted();

            final PathSet knownBranches = (PathSet) partitionedPaths.get(length);

            PathSet pathMappings = knownBranches;

            final int[] searchPriority = nestingDepthOrder(length, knownBranches);
            for (final int nestingLevel : searchPriority) {
                if (nestingLevel >= location.getSegmentCount()) {
                    checkInterrupted();
                    final Map mappings = pathMappings.groupByWildcard(nestingLevel, getReservedPatterns());
                    for (PathTree pathTree : (Set<PathTree>) mappings.keySet()) {
                        final PathSet mapping = (PathSet) mappings.get(pathTree);
                        if (mapping.size() > 1) {
                            result.put(pathTree, mapping);
                            pathMappings = pathMappings.minus(new PathSet(mapping.getPaths()));
                        }
                    }
                }
            }

            for (PathTree remainingPath : (Collection<PathTree>) pathMappings.getPaths()) {
                result.put(toWildcardPath(remainingPath), new PathSet(Collections.singleton(remainingPath)));
            }
        }

        return result;
    }

    // levels ordered starting right before the longest suffix shared with trunk, then deeper, then shallower
    private int[] nestingDepthOrder(int nestingDepthLimit, PathSet pathSet) {
        // Example: limit 4 with a longest shared suffix of 1 gives 2, 3, 1, 0, and no shared
        // suffix gives 3, 2, 1, 0. The start is clamped at 0, and each level below the limit
        // appears exactly once.
        final int[] result = new int[nestingDepthLimit];
        if (nestingDepthLimit == 0) {
            return result;
        }
        int maxCommonSuffix = 0;
        for (PathTree knownBranch : (Collection<PathTree>) pathSet.getPaths()) {
            maxCommonSuffix = Math.max(maxCommonSuffix, commonSuffixLength(trunkPath, knownBranch));
        }
        result[0] = Math.max(nestingDepthLimit - maxCommonSuffix - 1, 0);
        
        int n = result[0] + 1;
        int i = 1;
        while (n < nestingDepthLimit) {
            result[i++] = n++;
        }
        
        n = result[0] - 1;
        while (i < nestingDepthLimit && n >= 0) {
            result[i++] = n--;
        }
        return result;
    }

    /**
     * Counts trailing segments that are equal in both paths, stopping before the segment just
     * below location, which is never compared. A branch shorter than trunk gives 0. Example with
     * location /proj: trunk /proj/x/trunk against /proj/y/trunk gives 1.
     */
    private int commonSuffixLength(PathTree trunkPath, PathTree knownBranch) {
        if (trunkPath == null || knownBranch == null) return 0;

        if (knownBranch.getSegmentCount() < trunkPath.getSegmentCount()) {
            return 0;
        }

        int result = 0;
        while (trunkPath.getSegmentCount() - result - 1 > location.getSegmentCount() &&
               knownBranch.getSegmentCount() - result - 1 > location.getSegmentCount() &&
               trunkPath.getSegment(trunkPath.getSegmentCount() - result - 1).equals(knownBranch.getSegment(knownBranch.getSegmentCount() - result - 1))) {
            result++;
        }

        return result;
    }

    /**
     * Tries each level in priority order, skipping levels inside location and reserved names, and
     * replaces that segment with *. The trial is kept if the repository finds exactly one path for
     * it and the path is a shelves path or contained in the repository. Otherwise the path itself
     * becomes the pattern.
     */
    private PathTree toWildcardPath(PathTree pathTree) {
        final int[] filterPriority = nestingDepthOrder(pathTree.getSegmentCount(), new PathSet().plus(pathTree));
        for (final int nestingLevel : filterPriority) {
            if (nestingLevel >= location.getSegmentCount()) {
                final String fragment = pathTree.getSegment(nestingLevel);
                if (!matchesAny(getReservedPatterns(), fragment)) {
                    final PathTree trial = pathTree.replaceSegment(nestingLevel, "*");
                    if (repository.findPaths(trial).size() != 1) {
                        continue;
                    }
                    if (!isShelvesPath(pathTree) && !repository.containsPath(pathTree)) {
                        continue;
                    }
                    return trial;
                }
            }
        }
        return pathTree;
    }

    /**
     * True when the first segment below location is exactly shelves; unlike the reserved-name
     * check, this match is case-sensitive.
     */
    private boolean isShelvesPath(PathTree pathTree) {
        return pathTree.segmentMatches(location.getSegmentCount(), Pattern.compile("^shelves$"));
    }

    /**
     * A case-insensitive match on a name ending in tags, such as tags, Tags or release-tags, in
     * the first segment below location.
     */
    private boolean isTagsPath(PathTree pathTree) {
        return pathTree.segmentMatches(location.getSegmentCount(), Pattern.compile("^.*tags$", Pattern.CASE_INSENSITIVE));
    }

    private boolean matchesAny(Collection collection, String fragment) {
        for (Object o : collection) {
            final Pattern pattern = (Pattern) o;
            if (pattern.matcher(fragment).matches()) return true;
        }
        return false;
    }

    /**
     * Built afresh on each call. toWildcardPath skips these names when choosing wildcard segments,
     * and the explicit-target loop skips them when deriving targets.
     */
    private Collection getReservedPatterns() {
        final Collection result = new ArrayList();
        result.add(Pattern.compile("^shelves$", Pattern.CASE_INSENSITIVE));
        result.add(Pattern.compile("^tags$", Pattern.CASE_INSENSITIVE));
        result.add(Pattern.compile("^branches$", Pattern.CASE_INSENSITIVE));
        return result;
    }

    /**
     * Loops while result.hasNested(). For each outer path, selectMapping picks the side to drop.
     * When inner paths are dropped, their text after the outer path is recorded: outer /proj/a
     * with inner /proj/a/b records the part after /proj/a. Dropping the outer path records
     * nothing, because its suffix is empty.
     */
    private PathSet stripNestedBranches(PathSet allKnownBranches, Collection excludedPaths) {
        PathSet result = allKnownBranches;
        while (result.hasNested()) {
            checkInterrupted();

            final Map mappings = result.getNestedMappings();
            for (PathTree mappedPath : (Set<PathTree>) mappings.keySet()) {
                final PathSet mappedTo = (PathSet) mappings.get(mappedPath);
                final PathSet fit = selectMapping(mappedPath, mappedTo);

                for (PathTree oFit : (Collection<PathTree>) fit.getPaths()) {
                    final String excludedPath = oFit.toString().substring(mappedPath.toString().length());

                    if (!excludedPath.isEmpty()) excludedPaths.add(excludedPath);
                }


                result = result.minus(fit);
            }
        }
        return result;
    }

    /**
     * Returns the side to drop, and trunk is never that side: trunk as the outer path drops the
     * inner ones, and trunk among the inner paths drops the outer one. Otherwise, when only one
     * side is contained in the repository, that side survives. Failing that, the outer path
     * survives only if its repository.countMatching count strictly exceeds the sum over the inner
     * paths, so a tie drops the outer path.
     */
    private PathSet selectMapping(PathTree mappedPath, PathSet mappedTo) {
        if (mappedPath.equals(trunkPath)) {
            return mappedTo;
        }

        for (PathTree pathTree : (Collection<PathTree>) mappedTo.getPaths()) {
            if (pathTree.equals(trunkPath)) {
                return new PathSet(Collections.singleton(mappedPath));
            }
        }


        final boolean known = repository.containsPath(mappedPath);
        boolean knownDestination = false;
        for (PathTree pathTree : (Collection<PathTree>) mappedTo.getPaths()) {
            knownDestination |= repository.containsPath(pathTree);
        }

        if (known != knownDestination) {
            return known ? mappedTo : new PathSet(Collections.singleton(mappedPath));
        }

        final long matchesThis = repository.countMatching(mappedPath, mappedTo.getPaths());
        long matchesThat = 0L;
        for (PathTree pathTree : (Collection<PathTree>) mappedTo.getPaths()) {
            matchesThat += repository.countMatching(pathTree, Collections.emptyList());
        }

        return matchesThis > matchesThat ? mappedTo : new PathSet(Collections.singleton(mappedPath));
    }

}
