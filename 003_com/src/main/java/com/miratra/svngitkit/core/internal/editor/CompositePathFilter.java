/*
 * Matches a branch path when any of its filters matches, checking the filters in insertion order
 * and stopping at the first match.
 */
package com.miratra.svngitkit.core.internal.editor;

import com.miratra.svngitkit.core.commit.Branch;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CompositePathFilter extends DispatchState {

	private final List filters;

	public CompositePathFilter() {
		filters = new ArrayList();
	}

	@Override
	protected boolean matchesDir(Branch branch, String path, boolean insideExcludedPath) {
		for (Iterator it = filters.iterator(); it.hasNext();) {
			DispatchState filter = (DispatchState) it.next();
			if (filter.matchesDir(branch, path, insideExcludedPath)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean containsPath(Branch branch, String path, boolean potentiallyExcludedPath) {
		for (Iterator it = filters.iterator(); it.hasNext();) {
			DispatchState filter = (DispatchState) it.next();
			if (filter.containsPath(branch, path, potentiallyExcludedPath)) {
				return true;
			}
		}
		return false;
	}

	public boolean addFilter(DispatchState filter) {
		return filters.add(filter);
	}

	/**
	 * Same as addFilter, kept under a second name.
	 */
	public boolean add(DispatchState filter) {
		return addFilter(filter);
	}

	public void clearFilters() {
		filters.clear();
	}

	public int filterCount() {
		return filters.size();
	}
}
