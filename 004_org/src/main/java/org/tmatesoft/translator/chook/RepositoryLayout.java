package org.tmatesoft.translator.chook;

import com.miratra.svngitkit.core.c.X;
import com.miratra.svngitkit.core.c.a;
import com.miratra.svngitkit.core.internal.ai;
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

/**
 * Maps Subversion paths (left side of a binding) to Git refs (right side). Local mappings use the
 * configured refs; remote mappings put the same paths under refs/svn/root/ plus the root path.
 */
public class RepositoryLayout {
    public static final String SVN_ROOT_PREFIX = "refs/svn/root/";
    public static final a TRUNK = new a("trunk", "refs/heads/master");
    public static final a BRANCHES = new a("branches/*", "refs/heads/*");
    public static final a SHELVES = new a("shelves/*", "refs/shelves/*");
    public static final a TAGS = new a("tags/*", "refs/tags/*");

    public static final RepositoryLayout DEFAULT_LAYOUT = create("/");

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

    @NotNull
    private final String rootPath;

    @NotNull
    private final a fetchBinding;

    @NotNull
    private final List<a> branchBindings;

    @Nullable
    private final a shelfBinding;

    @NotNull
    private final List<a> tagBindings;

    @NotNull
    private final List<String> excludedBranches;

    @NotNull
    private final List<String> excludedTags;

    @NotNull
    private final ai fetchMapping;

    @NotNull
    private final ai fullMapping;

    public RepositoryLayout(@Nullable String rootPath,
                            @NotNull a fetchBinding, @NotNull List<a> branchBindings, @Nullable a shelfBinding, @NotNull List<a> tagBindings,
                            @NotNull List<String> excludedBranches,
                            @NotNull List<String> excludedTags) {
        // A null root path is stored as "", so rootPath is never null.
        this.rootPath = rootPath != null ? rootPath : "";
        this.fetchBinding = fetchBinding;
        this.branchBindings = branchBindings;
        this.shelfBinding = shelfBinding;
        this.tagBindings = tagBindings;
        this.excludedBranches = excludedBranches;
        this.excludedTags = excludedTags;
        // Both mappings are built once in the constructor; later changes to the passed lists do
        // not update them.
        this.fetchMapping = buildMapping();
        this.fullMapping = buildFullMapping();
    }

    @NotNull
    public ai buildMapping() {
        final List<a> selectedBranches = new ArrayList<a>();
        selectedBranches.addAll(branchBindings);
        selectedBranches.addAll(tagBindings);
        if (shelfBinding != null)
            selectedBranches.add(shelfBinding);
        // Positional split of one combined list: first entry is the head, second the tag, the rest
        // the extra heads. With the default layout that gives head=branches, tag=tags,
        // extra=[shelves]. With one or two entries the extra list is null, not empty.
        final a selectedHead = selectedBranches.size() > 0 ? selectedBranches.get(0) : null;
        final a selectedTag = selectedBranches.size() > 1 ? selectedBranches.get(1) : null;
        final List<a> selectedHeads = selectedBranches.size() > 2 ? selectedBranches.subList(2, selectedBranches.size()) : null;
        final List<String> excluded = new ArrayList<String>();
        excluded.addAll(getExcludedBranches());
        excluded.addAll(getExcludedTags());
        return new ai(
                fetchBinding,
                selectedHead,
                selectedTag,
                selectedHeads,
                excluded);
    }

    /**
     * Unlike buildMapping, this takes the first branch binding as head and the first tag binding
     * as tag, and puts all other bindings, shelves included, into one non-null list.
     */
    @NotNull
    public ai buildFullMapping() {
        final a remoteFetchBinding = getRemoteFetchBinding();
        final List<a> remoteBranchBindings = getRemoteBranchBindings();
        final a remoteShelfBinding = getRemoteShelfBinding();
        final List<a> remoteTagBindings = getRemoteTagBindings();

        final List<a> selectedBranches = new ArrayList<a>();
        final a selectedHead;
        if (remoteBranchBindings.size() > 0) {
            selectedHead = remoteBranchBindings.get(0);
            selectedBranches.addAll(remoteBranchBindings.subList(1, remoteBranchBindings.size()));
        } else {
            selectedHead = null;
        }
        if (remoteShelfBinding != null)
            selectedBranches.add(remoteShelfBinding);
        final a selectedTag;
        if (remoteTagBindings.size() > 0) {
            selectedTag = remoteTagBindings.get(0);
            selectedBranches.addAll(remoteTagBindings.subList(1, remoteTagBindings.size()));
        } else {
            selectedTag = null;
        }

        final List<String> excluded = new ArrayList<String>();
        excluded.addAll(getExcludedBranches());
        excluded.addAll(getExcludedTags());
        return new ai(
                remoteFetchBinding,
                selectedHead,
                selectedTag,
                selectedBranches,
                excluded);
    }

    @NotNull
    public ai getFullMapping() {
        return fullMapping;
    }

    @Nullable
    public X getFetchRef() {
        return fetchBinding.c() ? null : fetchBinding.b();
    }

    @NotNull
    public a getFetchBinding() {
        return fetchBinding;
    }

    @NotNull
    public List<a> getBranchBindings() {
        return branchBindings;
    }

    @Nullable
    public a getShelfBinding() {
        return shelfBinding;
    }

    @NotNull
    public List<a> getTagBindings() {
        return tagBindings;
    }

    public a getRemoteFetchBinding() {
        return toRemoteBinding(fetchBinding);
    }

    public List<a> getRemoteBranchBindings() {
        return toRemoteBindings(branchBindings);
    }

    public List<a> getRemoteTagBindings() {
        return toRemoteBindings(tagBindings);
    }

    @Nullable
    public a getRemoteShelfBinding() {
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

    private a toRemoteBinding(@NotNull a binding) {
        // Keeps the Subversion path but moves the ref under refs/svn/root/ plus the root path.
        return createBinding(binding.a(), SVN_ROOT_PREFIX);
    }

    private List<a> toRemoteBindings(@NotNull List<a> bindings) {
        List<a> res = new ArrayList<a>(bindings.size());
        for (a binding : bindings)
            res.add(toRemoteBinding(binding));
        return res;
    }

    /**
     * Builds the ref as rhs + rootPath + lhs with exactly one "/" between parts. Example: rootPath
     * "/proj", lhs "trunk", rhs "refs/svn/root/" gives "refs/svn/root/proj/trunk". An empty lhs
     * drops the trailing slash, giving "refs/svn/root/proj".
     */
    @NotNull
    public a createBinding(String lhs, String rhs) {
        if (!rhs.endsWith("/"))
            rhs += "/";
        final String translatorRootPath = rootPath;
        if (translatorRootPath.startsWith("/"))
            rhs += translatorRootPath.substring("/".length());
        else
            rhs += translatorRootPath;
        if (lhs.length() == 0) {
            if (rhs.endsWith("/"))
                rhs = rhs.substring(0, rhs.length() - "/".length());
        } else {
            if (!rhs.endsWith("/"))
                rhs += "/";
        }
        return new a(lhs, rhs + lhs);
    }

    @Nullable
    public a findByRefName(@NotNull String name) {
        return fetchMapping.a(name);
    }

    @Nullable
    public a findBinding(@NotNull X ref) {
        return fetchMapping.a(ref);
    }

    public boolean hasBinding(@NotNull X ref) {
        return findBinding(ref) != null;
    }

    public boolean isMapped(@NotNull X ref) {
        return getFullMapping().a(ref) != null;
    }

    /**
     * Goes local ref -> Subversion path -> remote ref. Returns null if either mapping lacks the
     * path.
     */
    @Nullable
    public X mapToRemote(@NotNull X ref) {
        final a binding = findBinding(ref);
        if (binding == null)
            return null;

        final String localName = binding.a();
        final a fullBinding = getFullMapping().a(localName);
        if (fullBinding == null)
            return null;

        return fullBinding.b();
    }

    /**
     * The reverse of mapToRemote: remote ref -> Subversion path -> local ref.
     */
    @Nullable
    public X mapToLocal(@NotNull X ref) {
        final a remoteBinding = getFullMapping().a(ref);
        if (remoteBinding == null)
            return null;

        final a localBinding = findByRefName(remoteBinding.a());
        if (localBinding == null)
            return null;

        return localBinding.b();
    }

    @Nullable
    public Ref2 findRepositoryInfoByName(@NotNull String name) {
        final a binding = findByRefName(name);
        if (binding == null)
            return null;
        final RefType kind = classifyRef(binding);
        // Checks the kind, so a binding that matches no configured group is not turned into a Ref2
        // here.
        Log.notNull(kind);
        return Ref2.create(binding.b(), kind);
    }

    @Nullable
    public Ref2 findRepositoryInfo(@NotNull X ref) {
        final a binding = findBinding(ref);
        if (binding == null)
            return null;
        final RefType kind = classifyRef(binding);
        Log.notNull(kind);
        return Ref2.create(binding.b(), kind);
    }

    /**
     * The order matters: the fetch binding and branches come first, so a binding matching several
     * groups is classed as a branch before shelf or tag.
     */
    @Nullable
    private RefType classifyRef(@NotNull final a binding) {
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

    private boolean matchesAny(@NotNull a binding, @NotNull List<a> toBindings) {
        boolean res = false;
        for (a toBinding : toBindings) {
            if (matches(binding, toBinding)) {
                res = true;
                break;
            }
        }
        return res;
    }

    private boolean matches(@NotNull a binding, @NotNull a toBinding) {
        return toBinding.c(binding.a()) && toBinding.b(binding.b());
    }

    List<a> getAllBindings() {
        final List<a> bindings = new ArrayList<a>();
        bindings.add(fetchBinding);
        bindings.addAll(branchBindings);
        if (shelfBinding != null)
            bindings.add(shelfBinding);
        bindings.addAll(tagBindings);
        return bindings;
    }

    @NotNull
    private List<a> getBindingsOf(@Nullable RefType kind) {
        // A null kind means every binding, in the order fetch, branches, shelf, tags.
        if (kind == null)
            return getAllBindings();
        if (kind == RefType.BRANCH) {
            final List<a> branchBindings = new ArrayList<a>();
            branchBindings.add(fetchBinding);
            branchBindings.addAll(this.branchBindings);
            return branchBindings;
        }
        if (kind == RefType.TAG)
            return Collections.unmodifiableList(tagBindings);
        if (kind == RefType.SHELF)
            return shelfBinding != null ? Collections.singletonList(shelfBinding) : Collections.<a>emptyList();
        return Collections.emptyList();
    }

    @Nullable
    public Ref2 findRefByKind(@NotNull String fullName, @NotNull final RefType kind) {
        Ref2 ref2 = null;
        for (a binding : getBindingsOf(kind)) {
            if (binding.c()) {
                // Wildcard bindings get the name filled into the pattern; fixed bindings match
                // only when their ref ends with "/" + name.
                final X ref = binding.g(fullName).b();
                if (isFetchable(ref)) {
                    ref2 = Ref2.create(ref, kind);
                    break;
                }
            } else {
                final X ref = binding.b();
                final String suffix = fullName.startsWith("/") ? fullName : "/" + fullName;
                if (ref.a().endsWith(suffix) && isFetchable(ref)) {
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

    public boolean hasRootBinding() {
        boolean res = false;
        for (a binding : getAllBindings()) {
            String lhs = binding.a();
            if ("".equals(lhs) || ".".equals(lhs)) {
                res = true;
                break;
            }
        }
        return res;
    }

    private boolean isFetchable(@NotNull X ref) {
        // A ref counts as fetchable only if the fetch mapping knows it and it has no "*" left, so
        // unfilled patterns are never returned.
        return fetchMapping.a(ref) != null && !ref.a().contains("*");
    }

    public String resolvePath(String relativePath) {
        String res;
        // Both "" and "/" mean the repository root, so the relative path is returned as is.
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

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RepositoryLayout that = (RepositoryLayout) o;

        if (!branchBindings.equals(that.branchBindings)) return false;
        if (!fetchBinding.equals(that.fetchBinding)) return false;
        // shelfBinding may be null, so a null-tolerant equality helper is used.
        if (!org.eclipse.jgit.util.a.a(shelfBinding, that.shelfBinding)) return false;
        if (!tagBindings.equals(that.tagBindings)) return false;
        // The excluded lists are compared as sets, so order and duplicates do not matter.
        if (!org.eclipse.jgit.util.a.a(new HashSet<String>(excludedBranches), new HashSet<String>(that.excludedBranches)))
            return false;
        if (!org.eclipse.jgit.util.a.a(new HashSet<String>(excludedTags), new HashSet<String>(that.excludedTags)))
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = fetchBinding.hashCode();
        result = 31 * result + branchBindings.hashCode();
        // A null shelf adds nothing to the hash, which agrees with equals treating two null
        // shelves as equal.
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

    private String bindingsToString(List<a> bindings) {
        if (bindings == null)
            return String.valueOf(bindings);
        final Iterator<a> it = bindings.iterator();
        if (!it.hasNext())
            return "[]";
        final StringBuilder sb = new StringBuilder();
        sb.append('[');
        while (true) {
            a e = it.next();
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

    @Nullable
    public org.tmatesoft.translator.graph.RefKey findLocation(@NotNull String name, @NotNull RefType kind) {
        return toRefKey(findRefByKind(name, kind));
    }

    @Nullable
    public org.tmatesoft.translator.graph.RefKey locateByName(@NotNull String path) {
        return toRefKey(findRepositoryInfoByName(path));
    }

    @Nullable
    private static org.tmatesoft.translator.graph.RefKey toRefKey(@Nullable Ref2 ref) {
        return ref == null ? null : org.tmatesoft.translator.graph.RefKey.of(ref.getRef(), ref.getKind());
    }
}
