/*
 * Gives the property map for a node at a path; DEFAULT returns the node's own attributes.
 */
package com.miratra.svngitkit.core.internal.properties;

import com.miratra.svngitkit.core.commit.SvnNode;
import com.miratra.svngitkit.core.internal.GitContext;

import java.util.Map;

public interface PropertyProvider {
    PropertyProvider DEFAULT = new DefaultPropertyProvider();

    Map getProperties(final GitContext context, final String path, final SvnNode node);
}
