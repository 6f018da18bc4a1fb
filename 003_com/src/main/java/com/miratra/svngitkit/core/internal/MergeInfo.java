/*
 * Wraps Subversion merge info: a map from path to revision range list, kept sorted by path in a
 * TreeMap so format and equality are stable. parse and the combining operations delegate to
 * SVNKit's merge-info utilities. Null stands for "no merge info" in parse, merge, mergeWith and
 * subtract.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.error.PatternException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import lombok.SneakyThrows;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNMergeRangeList;
import org.tmatesoft.svn.core.internal.util.SVNMergeInfoUtil;

@SuppressWarnings({"unchecked", "rawtypes"})
public class MergeInfo {
	private final Map ranges;

	public static MergeInfo parse(String value) {
		// Null input and unparseable text both give null rather than an exception.
		if (value == null) {
			return null;
		}
		try {
			final Map map = new HashMap();
			SVNMergeInfoUtil.parseMergeInfo(new StringBuffer(value), map);

			return new MergeInfo(map);
		} catch (SVNException e) {
			return null;
		}
	}

	// Either side may be null; a null first argument returns the second unchanged.
	public static MergeInfo merge(MergeInfo a, MergeInfo b) {
		if (a == null) {
			return b;
		}
		return a.mergeWith(b);
	}

	public MergeInfo(Map ranges) {
		// Copies into a TreeMap so iteration order is by path, whatever map the caller passed.
		this.ranges = new TreeMap(ranges);
	}

	@Override
	public String toString() {
		return format();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		final MergeInfo that = (MergeInfo) o;
		// Equality compares the formatted text, so two instances that format identically are
		// equal.
		if (!format().equals(that.format())) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		return ranges.hashCode();
	}

	public Map getRanges() {
		return Collections.unmodifiableMap(ranges);
	}

	public String format() {
		final StringBuilder b = new StringBuilder();
		for (final String dir : (Set<String>) ranges.keySet()) {
			b.append(dir);
			b.append(":");
			b.append(((SVNMergeRangeList) ranges.get(dir)).toString());
			b.append('\n');
		}
		return b.toString().trim();
	}

	@SneakyThrows
	public MergeInfo mergeWith(MergeInfo toMerge) {
		if (toMerge == null) {
			return this;
		}
		try {
			// The utility receives a fresh copy of this object's ranges, so whatever it does with
			// its first map does not reach this instance.
			final Map merged = SVNMergeInfoUtil.mergeMergeInfos(new TreeMap(ranges), toMerge.ranges);
			return new MergeInfo(merged);
		} catch (SVNException e) {
			throw new PatternException(e);
		}
	}

	public MergeInfo subtract(MergeInfo to) {
		if (to == null) {
			return this;
		}

		// The result is this merge info minus the ranges in the argument; if nothing remains, null
		// is returned instead of an empty instance.
		final Map diff = SVNMergeInfoUtil.removeMergeInfo(to.ranges, ranges);
		if (diff.size() == 0) {
			return null;
		}

		return new MergeInfo(diff);
	}
}
