/*
 * Exposes a map from Subversion property names to values, declared never to be null.
 */
package com.miratra.svngitkit.core.internal.eol;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.SVNPropertyValue;

public interface PropertyStore
{
	@NotNull
	Map<String, SVNPropertyValue> getProperties();
}
