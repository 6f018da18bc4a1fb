/*
 * Immutable pair of two strings, key and value, read directly by same-package code.
 */
package com.miratra.svngitkit.core.fetch;

class BranchPair {

	final String key, value;

	public BranchPair(String key, String value) {
		this.key = key;
		this.value = value;
	}
}
