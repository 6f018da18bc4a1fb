/*
 * Package-private holder pairing a Branch with a NamePrefix, both fixed at construction.
 */
package com.miratra.svngitkit.core.commit;

class RefUpdatePair {

	final Branch from;
	final NamePrefix to;

	RefUpdatePair(Branch from, NamePrefix to) {

		this.from = from;
		this.to = to;
	}
}
