/*
 * Combines PathFilter instances with logical OR. Both matches and matchesName ask each added
 * filter in insertion order and return true at the first match, so an empty composite matches
 * nothing.
 */
package com.miratra.svngitkit.core.internal.filter;

import com.miratra.svngitkit.core.fetch.BranchBinding;

import java.util.ArrayList;
import java.util.List;

public class CompositePathFilter
		extends PathFilter {

	private final List<PathFilter> filters;

	public CompositePathFilter() {
		filters = new ArrayList<>();
	}

	@Override
	protected boolean matches(BranchBinding binding, String path, boolean isFile) {
		for (PathFilter filter : filters) {
			if (filter.matches(binding, path, isFile)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean matchesName(BranchBinding binding, String path, boolean isFile) {
		for (PathFilter filter : filters) {
			if (filter.matchesName(binding, path, isFile)) {
				return true;
			}
		}
		return false;
	}

	public boolean addFilter(PathFilter filter) {
		return filters.add(filter);
	}

	public void clearFilters() {
		filters.clear();
	}

	public int filterCount() {
		return filters.size();
	}

	/**
	 * Alias for addFilter that returns the List add result, which for an ArrayList is always true.
	 */
	public boolean add(PathFilter filter) {
		return addFilter(filter);
	}
}
