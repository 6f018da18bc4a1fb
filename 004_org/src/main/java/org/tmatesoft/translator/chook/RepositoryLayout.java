/*
 * Describes how Subversion paths map to Git refs for one repository: a fetch binding, ordered
 * branch and tag binding lists, an optional shelf binding, and excluded branch and tag patterns,
 * all fixed at construction. The constructor derives two BranchInfo mappings once: fetchMapping
 * over these bindings, and fullMapping over the same SVN patterns rebound under refs/svn/root/
 * plus the root path. Lookups go through fetchMapping, while mapToRemote and mapToLocal cross
 * between the two mappings by the SVN pattern both sides share. classifyRef gives each found
 * binding a RefType, and the later public methods are thin aliases over these lookups.
 */
package org.tmatesoft.translator.chook;

import com.miratra.svngitkit.core.fetch.BranchBinding;
import com.miratra.svngitkit.core.internal.BranchInfo;
import com.miratra.svngitkit.core.internal.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.push.Ref2;
import org.tmatesoft.translator.graph.RefType;

public class RepositoryLayout {
    /**
     * Git-side prefix of every remote binding; createBinding appends the root path and the SVN
     * pattern to it.
     */
    public static final String SVN_ROOT_PREFIX = "refs/svn/root/";
    /**
     * Default bindings used by create. TRUNK has no * in either pattern, unlike the other three.
     */
    public static final BranchBinding TRUNK = new BranchBinding("trunk", "refs/heads/master");
    public static final BranchBinding BRANCHES = new BranchBinding("branches/*", "refs/heads/*");
    public static final BranchBinding SHELVES = new BranchBinding("shelves/*", "refs/shelves/*");
    public static final BranchBinding TAGS = new BranchBinding("tags/*", "refs/tags/*");

    /**
     * Declared after the four bindings above because static fields initialise in order and create
     * reads them. If it were moved earlier, the layout would be built with null bindings.
     */
    public static final RepositoryLayout DEFAULT_LAYOUT = create("/");

    /**
     * Builds the default layout for a root path: trunk as the fetch binding, one branches, one
     * shelves and one tags binding, and no exclusions. A null root becomes "" in the constructor.
     */
    public static RepositoryLayout create(@Nullable final String rootPath) {
        return new RepositoryLayout(
                rootPath,
                TRUNK,
                Collections.singletonList(BRANCHES),
                SHELVES,
                Collections.singletonList(TAGS),
                Collections.<String>emptyList(),
                Collections.<String>emptyList()
        );
    }

    /**
     * Never null, because the constructor turns null into "". createBinding and resolvePath both
     * accept it with or without a leading slash.
     */
    @NotNull
    private final String rootPath;

    @NotNull
    private final BranchBinding fetchBinding;

    @NotNull
    private final List<BranchBinding> branchBindings;

    @Nullable
    private final BranchBinding shelfBinding;

    @NotNull
    private final List<BranchBinding> tagBindings;

    @NotNull
    private final List<String> excludedBranches;

    @NotNull
    private final List<String> excludedTags;

    /**
     * fetchMapping and fullMapping are computed once in the constructor and are never rebuilt
     * afterwards.
     */
    @NotNull
    private final BranchInfo fetchMapping;

    @NotNull
    private final BranchInfo fullMapping;

    /**
     * Assigns every field before calling buildMapping and buildFullMapping, because those read the
     * binding lists, the exclusions and, through createBinding, rootPath. The lists are stored as
     * passed in.
     */
    public RepositoryLayout(@Nullable String rootPath,
                            @NotNull BranchBinding fetchBinding, @NotNull List<BranchBinding> branchBindings, @Nullable BranchBinding shelfBinding, @NotNull List<BranchBinding> tagBindings,
                            @NotNull List<String> excludedBranches,
                            @NotNull List<String> excludedTags) {
        this.rootPath = rootPath != null ? rootPath : "";
        this.fetchBinding = fetchBinding;
        this.branchBindings = branchBindings;
        this.shelfBinding = shelfBinding;
        this.tagBindings = tagBindings;
        this.excludedBranches = excludedBranches;
        this.excludedTags = excludedTags;
        this.fetchMapping = buildMapping();
        this.fullMapping = buildFullMapping();
    }

    /**
     * The result is kept as fetchMapping, which findBinding, findByRefName and isFetchable
     * consult.
     */
    @NotNull
    public BranchInfo buildMapping() {
        final List<BranchBinding> selectedBranches = new ArrayList<BranchBinding>();
        // The first branch binding is the head, the first tag binding the tag, and all other
        // bindings, shelves included, the extra heads. With the default layout that gives
        // head=branches, tag=tags, extra=[shelves]. With no extra heads the list is null, not empty.
        final BranchBinding selectedHead = branchBindings.size() > 0 ? branchBindings.get(0) : null;
        if (branchBindings.size() > 1)
            selectedBranches.addAll(branchBindings.subList(1, branchBindings.size()));
        if (shelfBinding != null)
            selectedBranches.add(shelfBinding);
        final BranchBinding selectedTag = tagBindings.size() > 0 ? tagBindings.get(0) : null;
        if (tagBindings.size() > 1)
            selectedBranches.addAll(tagBindings.subList(1, tagBindings.size()));
        final List<BranchBinding> selectedHeads = selectedBranches.isEmpty() ? null : selectedBranches;
        // Branch and tag exclusions share one list in the mapping, with branches first.
        final List<String> excluded = new ArrayList<String>();
        excluded.addAll(getExcludedBranches());
        excluded.addAll(getExcludedTags());
        return new BranchInfo(
                fetchBinding,
                selectedHead,
                selectedTag,
                selectedHeads,
                excluded);
    }

    /**
     * Like buildMapping, this takes the first branch binding as head and the first tag binding as
     * tag; unlike it, all other bindings, shelves included, go into one list that is never null.
     */
    @NotNull
    public BranchInfo buildFullMapping() {
        final BranchBinding remoteFetchBinding = getRemoteFetchBinding();
        final List<BranchBinding> remoteBranchBindings = getRemoteBranchBindings();
        final BranchBinding remoteShelfBinding = getRemoteShelfBinding();
        final List<BranchBinding> remoteTagBindings = getRemoteTagBindings();

        final List<BranchBinding> selectedBranches = new ArrayList<BranchBinding>();
        final BranchBinding selectedHead;
        if (remoteBranchBindings.size() > 0) {
            selectedHead = remoteBranchBindings.get(0);
            selectedBranches.addAll(remoteBranchBindings.subList(1, remoteBranchBindings.size()));
        } else {
            selectedHead = null;
        }
        if (remoteShelfBinding != null)
            selectedBranches.add(remoteShelfBinding);
        final BranchBinding selectedTag;
        if (remoteTagBindings.size() > 0) {
            selectedTag = remoteTagBindings.get(0);
            selectedBranches.addAll(remoteTagBindings.subList(1, remoteTagBindings.size()));
        } else {
            selectedTag = null;
        }

        final List<String> excluded = new ArrayList<String>();
        excluded.addAll(getExcludedBranches());
        excluded.addAll(getExcludedTags());
        return new BranchInfo(
                remoteFetchBinding,
                selectedHead,
                selectedTag,
                selectedBranches,
                excluded);
    }

    /**
     * The remote-side mapping used by isMapped, mapToRemote and mapToLocal.
     */
    @NotNull
    public BranchInfo getFullMapping() {
        return fullMapping;
    }

    /**
     * Null when the fetch binding is a wildcard; otherwise it is that binding's Git reference.
     */
    @Nullable
    public com.miratra.svngitkit.core.fetch.Ref2 getFetchRef() {
        return fetchBinding.isWildcard() ? null : fetchBinding.getGitReference();
    }

    @NotNull
    public BranchBinding getFetchBinding() {
        return fetchBinding;
    }

    @NotNull
    public List<BranchBinding> getBranchBindings() {
        return branchBindings;
    }

    @Nullable
    public BranchBinding getShelfBinding() {
        return shelfBinding;
    }

    @NotNull
    public List<BranchBinding> getTagBindings() {
        return tagBindings;
    }

    /**
     * The remote getters return fresh bindings on each call. Each keeps the SVN pattern and order
     * but gets a Git side rebuilt by createBinding under SVN_ROOT_PREFIX.
     */
    public BranchBinding getRemoteFetchBinding() {
        return toRemoteBinding(fetchBinding);
    }

    public List<BranchBinding> getRemoteBranchBindings() {
        return toRemoteBindings(branchBindings);
    }

    public List<BranchBinding> getRemoteTagBindings() {
        return toRemoteBindings(tagBindings);
    }

    @Nullable
    public BranchBinding getRemoteShelfBinding() {
        return shelfBinding == null ? null : toRemoteBinding(shelfBinding);
    }

    @NotNull
    public List<String> getExcludedBranches() {
        return excludedBranches;
    }

    @NotNull
    protected List<String> getExcludedTags() {
        return excludedTags;
    }

    /**
     * Only the SVN pattern survives and the Git side is rebuilt, so a local binding and its remote
     * binding are linked by that pattern alone.
     */
    private BranchBinding toRemoteBinding(@NotNull BranchBinding binding) {
        return createBinding(binding.getSvnPattern(), SVN_ROOT_PREFIX);
    }

    private List<BranchBinding> toRemoteBindings(@NotNull List<BranchBinding> bindings) {
        List<BranchBinding> res = new ArrayList<BranchBinding>(bindings.size());
        for (BranchBinding binding : bindings)
            res.add(toRemoteBinding(binding));
        return res;
    }

    @NotNull
    public BranchBinding createBinding(String lhs, String rhs) {
        if (!rhs.endsWith("/"))
            rhs += "/";
        final String translatorRootPath = rootPath;
        if (translatorRootPath.startsWith("/"))
            rhs += translatorRootPath.substring("/".length());
        else
            rhs += translatorRootPath;
        // An empty lhs names the root itself, so the Git side loses its trailing slash; for any
        // other lhs, a slash is added before lhs if missing.
        if (lhs.length() == 0) {
            if (rhs.endsWith("/"))
                rhs = rhs.substring(0, rhs.length() - "/".length());
        } else {
            if (!rhs.endsWith("/"))
                rhs += "/";
        }
        return new BranchBinding(lhs, rhs + lhs);
    }

    /**
     * Searches fetchMapping by name. mapToLocal passes an SVN pattern here, while
     * findRepositoryInfoByName passes the caller's name.
     */
    @Nullable
    public BranchBinding findByRefName(@NotNull String name) {
        return fetchMapping.findBinding(name);
    }

    @Nullable
    public BranchBinding findBinding(@NotNull com.miratra.svngitkit.core.fetch.Ref2 ref) {
        return fetchMapping.findMatching(ref);
    }

    public boolean hasBinding(@NotNull com.miratra.svngitkit.core.fetch.Ref2 ref) {
        return findBinding(ref) != null;
    }

    public boolean isMapped(@NotNull com.miratra.svngitkit.core.fetch.Ref2 ref) {
        return getFullMapping().findMatching(ref) != null;
    }

    /**
     * The name the 006 hooks and SyncDaemon use for hasBinding: is a pushed Git ref (refs/heads/...,
     * refs/tags/...) in the layout (isMapped asks the remote refs/svn/... mapping instead).
     */
    public boolean hasRef(@NotNull com.miratra.svngitkit.core.fetch.Ref2 ref) {
        return hasBinding(ref);
    }

    /**
     * Works in two steps, and either may give null: first the local binding matching ref, then the
     * fullMapping binding found by that binding's SVN pattern. The result is the remote binding's
     * Git reference.
     */
    @Nullable
    public com.miratra.svngitkit.core.fetch.Ref2 mapToRemote(@NotNull com.miratra.svngitkit.core.fetch.Ref2 ref) {
        final BranchBinding binding = findBinding(ref);
        if (binding == null)
            return null;

        final String localName = binding.getSvnPattern();
        final BranchBinding fullBinding = getFullMapping().findBinding(localName);
        if (fullBinding == null)
            return null;

        return fullBinding.getGitReference();
    }

    /**
     * Inverse of mapToRemote: the remote binding matching ref supplies an SVN pattern, which is
     * then looked up in fetchMapping. Returns null if either step finds nothing.
     */
    @Nullable
    public com.miratra.svngitkit.core.fetch.Ref2 mapToLocal(@NotNull com.miratra.svngitkit.core.fetch.Ref2 ref) {
        final BranchBinding remoteBinding = getFullMapping().findMatching(ref);
        if (remoteBinding == null)
            return null;

        final BranchBinding localBinding = findByRefName(remoteBinding.getSvnPattern());
        if (localBinding == null)
            return null;

        return localBinding.getGitReference();
    }

    /**
     * Pairs the found binding's Git reference with its RefType. classifyRef may return null, and
     * that value is passed to Log.notNull before Ref2.create.
     */
    @Nullable
    public Ref2 findRepositoryInfoByName(@NotNull String name) {
        final BranchBinding binding = findByRefName(name);
        if (binding == null)
            return null;
        final RefType kind = classifyRef(binding);
        Log.notNull(kind);
        return Ref2.create(binding.getGitReference(), kind);
    }

    @Nullable
    public Ref2 findRepositoryInfo(@NotNull com.miratra.svngitkit.core.fetch.Ref2 ref) {
        final BranchBinding binding = findBinding(ref);
        if (binding == null)
            return null;
        final RefType kind = classifyRef(binding);
        Log.notNull(kind);
        return Ref2.create(binding.getGitReference(), kind);
    }

    /**
     * The first match wins, in this order: the fetch binding and the branch bindings give BRANCH,
     * then the shelf gives SHELF, then the tags give TAG. A binding that matches none gives null.
     */
    @Nullable
    private RefType classifyRef(@NotNull final BranchBinding binding) {
        final RefType kind;
        if (matches(binding, fetchBinding))
            kind = RefType.BRANCH;
        else if (matchesAny(binding, branchBindings))
            kind = RefType.BRANCH;
        else if (shelfBinding != null && matches(binding, shelfBinding))
            kind = RefType.SHELF;
        else if (matchesAny(binding, tagBindings))
            kind = RefType.TAG;
        else
            kind = null;
        return kind;
    }

    /**
     * Stops at the first match and returns false for an empty list.
     */
    private boolean matchesAny(@NotNull BranchBinding binding, @NotNull List<BranchBinding> toBindings) {
        boolean res = false;
        for (BranchBinding toBinding : toBindings) {
            if (matches(binding, toBinding)) {
                res = true;
                break;
            }
        }
        return res;
    }

    /**
     * Both sides must fit: toBinding has to accept the SVN pattern and also the Git reference of
     * binding.
     */
    private boolean matches(@NotNull BranchBinding binding, @NotNull BranchBinding toBinding) {
        return toBinding.matchesSvnPath(binding.getSvnPattern()) && toBinding.matchesGitReference(binding.getGitReference());
    }

    /**
     * Returns a new list on each call, in the fixed order fetch, branches, shelf if present, tags.
     * Callers may change it without touching the layout.
     */
    List<BranchBinding> getAllBindings() {
        final List<BranchBinding> bindings = new ArrayList<BranchBinding>();
        bindings.add(fetchBinding);
        bindings.addAll(branchBindings);
        if (shelfBinding != null)
            bindings.add(shelfBinding);
        bindings.addAll(tagBindings);
        return bindings;
    }

    /**
     * A null kind means every binding. BRANCH gives the fetch binding followed by the branch
     * bindings, TAG a read-only view of the tag list, SHELF zero or one binding, and any other
     * kind an empty list. This order decides which binding findRefByKind tries first.
     */
    @NotNull
    private List<BranchBinding> getBindingsOf(@Nullable RefType kind) {
        if (kind == null)
            return getAllBindings();
        if (kind == RefType.BRANCH) {
            final List<BranchBinding> branchBindings = new ArrayList<BranchBinding>();
            branchBindings.add(fetchBinding);
            branchBindings.addAll(this.branchBindings);
            return branchBindings;
        }
        if (kind == RefType.TAG)
            return Collections.unmodifiableList(tagBindings);
        if (kind == RefType.SHELF)
            return shelfBinding != null ? Collections.singletonList(shelfBinding) : Collections.<BranchBinding>emptyList();
        return Collections.emptyList();
    }

    /**
     * Returns the first binding of the kind that yields a fetchable ref for fullName. A wildcard
     * binding substitutes fullName into its pattern. A plain binding is taken when its ref name
     * ends in "/" plus fullName, so "master" and "/master" both match refs/heads/master but "ster"
     * does not.
     */
    @Nullable
    public Ref2 findRefByKind(@NotNull String fullName, @NotNull final RefType kind) {
        Ref2 ref2 = null;
        for (BranchBinding binding : getBindingsOf(kind)) {
            if (binding.isWildcard()) {
                final com.miratra.svngitkit.core.fetch.Ref2 ref = binding.expandWildcards(fullName).getGitReference();
                if (isFetchable(ref)) {
                    ref2 = Ref2.create(ref, kind);
                    break;
                }
            } else {
                final com.miratra.svngitkit.core.fetch.Ref2 ref = binding.getGitReference();
                final String suffix = fullName.startsWith("/") ? fullName : "/" + fullName;
                if (ref.getName().endsWith(suffix) && isFetchable(ref)) {
                    ref2 = Ref2.create(ref, kind);
                    break;
                }
            }
        }
        return ref2;
    }

    public boolean hasShelf() {
        return shelfBinding != null;
    }

    /**
     * True when any binding, the fetch binding included, has "" or "." as its SVN pattern.
     */
    public boolean hasRootBinding() {
        boolean res = false;
        for (BranchBinding binding : getAllBindings()) {
            String lhs = binding.getSvnPattern();
            if ("".equals(lhs) || ".".equals(lhs)) {
                res = true;
                break;
            }
        }
        return res;
    }

    /**
     * A ref counts only if fetchMapping matches it and its name contains no '*'. The second test
     * rejects names that still hold a wildcard.
     */
    private boolean isFetchable(@NotNull com.miratra.svngitkit.core.fetch.Ref2 ref) {
        return fetchMapping.findMatching(ref) != null && !ref.getName().contains("*");
    }

    /**
     * Prefixes relativePath with rootPath minus any leading slash, adding a separator only when
     * needed. With "trunk": root "" or "/" leaves it unchanged, and "/proj" or "proj/" both give
     * "proj/trunk".
     */
    public String resolvePath(String relativePath) {
        String res;
        if ("".equals(rootPath) || "/".equals(rootPath)) {
            res = relativePath;
        } else {
            String path = rootPath;
            if (path.startsWith("/"))
                path = path.substring("/".length());
            if (path.endsWith("/"))
                res = path + relativePath;
            else
                res = path + "/" + relativePath;
        }
        return res;
    }

    /**
     * Binding lists are compared in order, but the excluded lists are compared as sets, so the
     * order and duplicates of exclusions do not matter.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RepositoryLayout that = (RepositoryLayout) o;

        if (!branchBindings.equals(that.branchBindings)) return false;
        if (!fetchBinding.equals(that.fetchBinding)) return false;
        if (!java.util.Objects.equals(shelfBinding, that.shelfBinding)) return false;
        if (!tagBindings.equals(that.tagBindings)) return false;
        if (!java.util.Objects.equals(new HashSet<String>(excludedBranches), new HashSet<String>(that.excludedBranches)))
            return false;
        if (!java.util.Objects.equals(new HashSet<String>(excludedTags), new HashSet<String>(that.excludedTags)))
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Mixes in the fields that equals compares. A null shelf is skipped rather than hashed.
        int result = fetchBinding.hashCode();
        result = 31 * result + branchBindings.hashCode();
        if (shelfBinding != null)
            result = 31 * result + shelfBinding.hashCode();
        result = 31 * result + tagBindings.hashCode();
        // excluded lists are compared as sets in equals, so hash them as sets too
        result = 31 * result + new HashSet<String>(excludedBranches).hashCode();
        result = 31 * result + new HashSet<String>(excludedTags).hashCode();
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("RepositoryLayout");
        sb.append("[fetchBinding=").append(fetchBinding);
        sb.append(", branchesBinding=").append(bindingsToString(branchBindings));
        sb.append(", shelvesBinding=").append(shelfBinding);
        sb.append(", tagsBinding=").append(bindingsToString(tagBindings));
        sb.append(", excludedBranches=").append(stringsToString(excludedBranches));
        sb.append(", excludedTags=").append(stringsToString(excludedTags));
        sb.append(']');
        return sb.toString();
    }

    /**
     * Formats a list as [a, b], gives "[]" when it is empty and "null" for a null list.
     * stringsToString does the same for strings.
     */
    private String bindingsToString(List<BranchBinding> bindings) {
        if (bindings == null)
            return String.valueOf(bindings);
        final Iterator<BranchBinding> it = bindings.iterator();
        if (!it.hasNext())
            return "[]";
        final StringBuilder sb = new StringBuilder();
        sb.append('[');
        while (true) {
            BranchBinding e = it.next();
            sb.append(e);
            if (!it.hasNext())
                return sb.append(']').toString();
            sb.append(", ");
        }
    }

    private String stringsToString(List<String> strings) {
        if (strings == null)
            return String.valueOf(strings);
        final Iterator<String> it = strings.iterator();
        if (!it.hasNext())
            return "[]";
        final StringBuilder sb = new StringBuilder();
        sb.append('[');
        while (true) {
            String e = it.next();
            sb.append(e);
            if (!it.hasNext())
                return sb.append(']').toString();
            sb.append(", ");
        }
    }

    // The forms the 002 push planner (graph, tailsearch, rule, commitsync) calls.

    public boolean hasShelves() {
        return hasShelf();
    }

    /**
     * The same lookup as findRefByKind, converted to a graph RefKey; a null result stays null.
     */
    @Nullable
    public org.tmatesoft.translator.graph.RefKey findLocation(@NotNull String name, @NotNull RefType kind) {
        return toRefKey(findRefByKind(name, kind));
    }

    /**
     * Looks the name up through fetchMapping, takes the kind from classifyRef and converts the
     * result to a RefKey.
     */
    @Nullable
    public org.tmatesoft.translator.graph.RefKey locateByName(@NotNull String path) {
        return toRefKey(findRepositoryInfoByName(path));
    }

    /**
     * Carries over the ref and kind of a Ref2; null in gives null out.
     */
    @Nullable
    private static org.tmatesoft.translator.graph.RefKey toRefKey(@Nullable Ref2 ref) {
        return ref == null ? null : org.tmatesoft.translator.graph.RefKey.of(ref.getRef(), ref.getKind());
    }

    // The forms 002 repository.SyncLocation calls.

    /**
     * The graph key of a local ref mapped by this layout, or null when the layout does not map it.
     */
    @Nullable
    public org.tmatesoft.translator.graph.RefKey mapRef(@NotNull com.miratra.svngitkit.core.fetch.Ref2 ref) {
        return toRefKey(findRepositoryInfo(ref));
    }

    /**
     * Every binding of the layout: fetch, branches, shelf, tags.
     */
    @NotNull
    public List<BranchBinding> getLayoutPaths() {
        return getAllBindings();
    }

    /**
     * Every binding of the layout: trunk, branches, shelves, tags (006 RepositoryLogQuery watches
     * their directories).
     */
    @NotNull
    public List<BranchBinding> getBranchMappings() {
        final List<BranchBinding> result = new ArrayList<BranchBinding>();
        result.add(fetchBinding);
        result.addAll(branchBindings);
        if (shelfBinding != null) {
            result.add(shelfBinding);
        }
        result.addAll(tagBindings);
        return result;
    }

    /**
     * The excluded tag patterns (public name 002 AbstractInstaller reads them under).
     */
    @NotNull
    public List<String> getTagExcludes() {
        return getExcludedTags();
    }

    /**
     * The attic ref namer of this layout (refs/svn/attic/<mapped path>/<revision>), the ref store
     * the push and fetch engines keep replaced branch heads under (006 TranslationLocation's
     * LayoutMapper).
     */
    @NotNull
    public com.miratra.svngitkit.core.internal.AtticRefFactory createAtticRefFactory() {
        return new AtticRefResolver(this);
    }
}
