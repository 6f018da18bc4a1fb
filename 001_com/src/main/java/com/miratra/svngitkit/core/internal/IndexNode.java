/*
 * Trie node for RefSpecIndex: literal and glob segment children, the stored binding position and
 * wildcard count, and on a root the segment count of the longest key. The value -1 means unset.
 */
package com.miratra.svngitkit.core.internal;

import java.util.HashMap;
import java.util.Map;

class IndexNode {
	final Map<String, IndexNode> literalChildren = new HashMap<String, IndexNode>();
	final Map<String, IndexNode> patternChildren = new HashMap<String, IndexNode>();

	int index = -1;
	int depth = -1;
	int maxDepth = -1;
}
