/*
 * Callback for reading properties: accepts decides whether a name is wanted, and store receives a
 * name with its value.
 */
package com.miratra.svngitkit.core.internal.eol;

import org.tmatesoft.svn.core.SVNPropertyValue;

public interface PropertySink {
	boolean accepts(String name);

	void store(String name, SVNPropertyValue value);
}
