/*
 * Holds a sorted list of repository paths and splits it into groups for layout detection: by a
 * wildcard segment, by first nesting level, or by segment count. with and without return new
 * sorted sets and leave this one unchanged. Sorting uses RepoPath's path comparator, and the
 * nesting checks depend on that order to find a path's descendants right after it.
 */
package org.tmatesoft.translator.history;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class PathSet
{
	public static PathSet of(Collection<String> paths)
	{
		final Collection<RepoPath> tmp = new ArrayList<RepoPath>();
		for(String path : paths)
		{
			tmp.add(new RepoPath(path));
		}
		return new PathSet(tmp);
	}

	public PathSet()
	{

	}

	/**
	 * Duplicates are kept, since the backing list is not a set.
	 */
	public PathSet(Collection<RepoPath> paths)
	{
		for(RepoPath p : paths)
		{
			this.paths.add(p);
		}
		Collections.sort(this.paths);
	}

	public Collection<RepoPath> getPaths()
	{
		return paths;
	}

	public PathSet without(PathSet set)
	{
		final Collection<RepoPath> tmp = new ArrayList<RepoPath>(paths);
		tmp.removeAll(set.paths);
		return new PathSet(tmp);
	}

	public PathSet with(RepoPath p)
	{
		final Collection<RepoPath> tmp = new ArrayList<RepoPath>(paths);
		tmp.add(p);
		return new PathSet(tmp);
	}

	public int size()
	{
		return paths.size();
	}

	public Map<RepoPath, PathSet> groupWildcards(int segment, Collection<Pattern> ignore)
	{
		final Map<RepoPath, PathSet> tmp = new HashMap<RepoPath, PathSet>();
		final List<RepoPath> left = new ArrayList<RepoPath>(paths);
		while(!left.isEmpty())
		{
			// The first remaining path, with the given segment replaced by "*", becomes the key;
			// every remaining path with the same key joins its group.
			final RepoPath head = left.get(0).withSegment(segment, "*");
			final Set<String> seen = new HashSet<String>();
			final Collection<RepoPath> paths = new ArrayList<RepoPath>();
			for(RepoPath subp : left)
			{
				final RepoPath subk = subp.withSegment(segment, "*");
				if(head.equals(subk))
				{
					paths.add(subp);
					seen.add(subp.segmentAt(segment));
				}
			}
			left.removeAll(paths);
			if(seen.size() != paths.size())
			{
				for(RepoPath p : paths)
				{
					// not a wildcard, false positive
					tmp.put(p, new PathSet(Collections.singleton(p)));
				}
			}
			else
			{
				// If any grouped segment value matches an ignore pattern, the whole group is split
				// back into singletons.
				if(!anyMatches(seen, ignore))
				{
					tmp.put(head, new PathSet(paths));
				}
				else
				{
					for(RepoPath p : paths)
					{
						tmp.put(p, new PathSet(Collections.singleton(p)));
					}
				}
			}
		}
		return tmp;
	}

	private boolean anyMatches(Set<String> paths, Collection<Pattern> patterns)
	{
		for(String subp : paths)
		{
			for(Pattern pat : patterns)
			{
				if(pat.matcher(subp).matches())
				{
					return true;
				}
			}
		}
		return false;
	}

	public boolean hasNestedPaths()
	{
		// Checks only adjacent pairs, relying on the sort to place descendants directly after
		// their prefix.
		for(int i = 0; i < paths.size() - 1; i++)
		{
			final RepoPath prev = paths.get(i);
			final RepoPath next = paths.get(i + 1);
			if(prev.isPrefixOf(next))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns at most one entry: the first path that has descendants, mapped to its direct nested
	 * paths. For /a, /a/b, /a/b/c, /a/d the result is /a mapped to {/a/b, /a/d}. An empty map
	 * means no nesting.
	 */
	public Map<RepoPath, PathSet> firstNestedGroup()
	{
		final Map<RepoPath, PathSet> tmp = new HashMap<RepoPath, PathSet>();
		for(int i = 0; i < paths.size() - 1; i++)
		{
			final RepoPath prev = paths.get(i);
			final Collection<RepoPath> next = new ArrayList<RepoPath>();
			for(int j = i + 1; j < paths.size(); j++)
			{
				final RepoPath nextp = paths.get(j);
				// The first non-descendant ends the scan, because sorted order keeps all
				// descendants together.
				if(!nextp.startsWith(prev))
				{
					break;
				}

				boolean first = true;
				for(RepoPath p : next)
				{
					if(nextp.startsWith(p))
					{
						// not first-level nested path
						// or already seen prefix
						// (i.e. /a, /a/a, /a/a/a, )
						first = false;
						break;
					}
				}
				if(first)
				{
					next.add(nextp);
				}
			}
			if(!next.isEmpty())
			{
				tmp.put(prev, new PathSet(next));
				break;
			}
		}
		return tmp;
	}

	public Map<Integer, PathSet> groupBySegmentCount()
	{
		final Map<Integer, PathSet> tmp = new HashMap<Integer, PathSet>();
		for(RepoPath path : paths)
		{
			Integer key = Integer.valueOf(path.segmentCount());
			if(!tmp.containsKey(key))
			{
				tmp.put(key, new PathSet(Collections.singleton(path)));
			}
			else
			{
				// Each addition rebuilds and re-sorts the group through with.
				tmp.put(key, tmp.get(key).with(path));
			}
		}
		return tmp;
	}

	private final List<RepoPath> paths = new ArrayList<RepoPath>();
}
